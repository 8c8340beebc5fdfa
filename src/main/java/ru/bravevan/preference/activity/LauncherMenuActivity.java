/*
 * Main menu screen that routes button taps to the settings, store, rules and game-browser screens
 * and handles Google Play Games sign-in and turn-based matches. Each resume starts a silent
 * sign-in; success and failure come back through the listener callbacks, and results of screens
 * opened for a result are dispatched in onActivityResult by request code. The waiter view is shown
 * during async work and doubles as a busy flag that most buttons check before acting. Match setup
 * outcomes arrive as local broadcasts to matchInitReceiver, which is registered only between
 * onStart and onStop. The fields signInAccount, pendingMatch, paused and signInCancelled carry
 * state between these callbacks.
 */
package ru.bravevan.preference.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import app.game.AnalyticsLogger;
import app.game.CardText;
import app.game.CommonDialogView;
import app.game.GoogleLoginHelper;
import app.game.GoogleSignInHelper;
import app.game.MatchReceiverRegistrar;
import app.game.MultiplayerHelper;
import app.game.PlayerStorage;
import app.gameutils.ResultErrorDialog;

import java.util.ArrayList;
import java.util.Date;

import ru.bravevan.preference.R;
import ru.bravevan.preference.model.MatchData;

public class LauncherMenuActivity extends AppCompatActivity
        implements GoogleLoginHelper.LoginListener, GoogleSignInHelper.SignInListener {

    /**
     * Request codes that tell onActivityResult which launched screen is answering. They must
     * differ from each other and from GoogleLoginHelper.RC_SIGN_IN, since all of them are tested
     * in one if-else chain where the first match wins.
     */
    private static final int REQ_SELECT_OPPONENTS = 9002;
    private static final int REQ_SIGN_IN = 9003;
    private static final int REQ_INVITATIONS = 9996;
    private static final int REQ_ALTERNATIVE_SETTINGS = 9997;
    private static final int REQ_INBOX = 9998;
    private static final int REQ_BROWSE_GAMES = 9999;

    /**
     * Account used for the turn-based client. It is set by onSignInSuccess and handleSignInResult
     * and cleared on sign-out and sign-in errors; openInbox and selectOpponents fill it from the
     * last signed-in account when it is null.
     */
    private GoogleSignInAccount signInAccount;

    /**
     * Reacts to match setup broadcasts: "match_failed" hides the waiter and reports failure, and
     * "match_inited" either opens game settings or switches to gameplay.
     */
    private BroadcastReceiver matchInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("LauncherMenu", "match_init : " + intent.getAction());
            if (intent.getAction().contentEquals("match_failed")) {
                hideWaiter();
                showCannotStartDialog();
            }
            else if (intent.getAction().contentEquals("match_inited")) {
                TurnBasedMatch match = intent.getParcelableExtra("match");
                // A match with no data has not been set up yet, so it is parked in pendingMatch
                // and the settings screen is opened; the REQ_ALTERNATIVE_SETTINGS result later
                // starts or cancels it.
                if (match.getData() == null) {
                    Log.d("LauncherMenu", "match not initialized");
                    pendingMatch = match;
                    openReturnMatchSettings();
                }
                else {
                    Log.d("LauncherMenu", "match initialized, switching");
                    startOnlineMatch(match);
                }
            }
        }
    };

    // This receiver is created but never registered.
    {
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().contentEquals("mh_match_loaded")) {
                    MultiplayerHelper.instance.getMatch().getStatus();
                    openHandshake();
                }
            }
        };
    }

    /**
     * Becomes true when the interactive sign-in returns RESULT_CANCELED. After that onResume stops
     * starting silent sign-in for the life of this instance, because nothing in this class resets
     * it.
     */
    private boolean signInCancelled = false;
    /**
     * Starts true and is false only between onResume and onPause; onSignInSuccess ignores
     * callbacks that arrive while it is true.
     */
    private boolean paused = true;

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void openStore() {
        Intent intent = new Intent(this, StoreActivity.class);
        startActivity(intent);
    }

    /**
     * Posts to the UI thread because callers include Task listeners and sign-in callbacks. The
     * visible waiter also blocks most button taps through isWaiterShown.
     */
    private void showWaiter() {
        Log.d("LauncherMenu", "showing waiter");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.launcher_menu_waiter).setVisibility(View.VISIBLE);
            }
        });
    }

    private void openNewMatchSettings() {
        Intent intent = new Intent(this, NewMatchSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Shows either the sign-in button or the sign-out group, depending on the helper's current
     * sign-in state. When signed in, it stores "WasSignedIn" as true; only the sign-out handler
     * stores false.
     */
    private void updateSignInUi() {
        boolean signedIn = GoogleSignInHelper.instance.isSignedIn(this);
        Log.d("LauncherMenu", "updating ui, " + (signedIn ? "signed in" : "not signed in"));

        findViewById(R.id.launcher_menu_signin).setVisibility(
                signedIn ? View.GONE : View.VISIBLE);

        findViewById(R.id.launcher_menu_signout_group).setVisibility(
                signedIn ? View.VISIBLE : View.GONE);

        if (signedIn) {
            SharedPreferences prefs = PlayerStorage.getPrefs(this);
            prefs.edit().putBoolean("WasSignedIn", true).apply();

            // playerName may still be null until loadPlayer finishes; the label is then left
            // empty, and onPlayerLoaded calls this method again to fill it.
            String name = GoogleSignInHelper.instance.playerName;
            TextView nameView = (TextView) findViewById(R.id.launcher_menu_signin_name);
            nameView.setText(name != null ? String.format("Вы вошли как '%s'", name) : "");
        }
    }

    /**
     * Prompts for Google Play Games login. The positive button starts the interactive sign-in,
     * whose result comes back through onActivityResult; the negative button only closes the
     * dialog.
     */
    private void showSignInDialog() {
        Builder dialogBuilder = new Builder(this, R.style.MyDialogTheme);
        View dialogView = CommonDialogView.createDialogView(getLayoutInflater(),
                "",
                "Для участия в онлайн играх необходимо войти в учётную запись в Google Play Games");
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton("Логин", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GoogleSignInHelper.instance.startSignIn(LauncherMenuActivity.this);
            }
        });
        dialogBuilder.setNegativeButton("Позже", null);

        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Returns false when Google Play Services is not usable on the device, and onResume then skips
     * silent sign-in. The library's error dialog is shown only when it supplies one; its cancel
     * listener does nothing.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability gms = GoogleApiAvailability.getInstance();
        int errCode = gms.isGooglePlayServicesAvailable(this);
        if (errCode != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, errCode, 0, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });

            if (errorDialog != null) {
                errorDialog.show();
            }

            return false;
        }

        return true;
    }

    /**
     * start_new_game set to false asks GameplayActivity to resume the saved offline game. The
     * flags clear the task, so gameplay becomes the root and this menu is removed from the back
     * stack.
     */
    private void continueOfflineGame() {
        Intent intent = new Intent(this, GameplayActivity.class);
        intent.putExtra("start_new_game", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void hideWaiter() {
        Log.d("LauncherMenu", "hiding waiter");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.launcher_menu_waiter).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Read by the button handlers to ignore taps while async work is in progress; it reads view
     * state, so it must run on the UI thread.
     */
    private boolean isWaiterShown() {
        return findViewById(R.id.launcher_menu_waiter).getVisibility() == View.VISIBLE;
    }

    /**
     * Resolves the account lazily and also starts loadPlayer so the name label can be filled.
     * Without an account it asks the user to sign in. Otherwise it fetches the inbox intent; a
     * failed or cancelled fetch is only logged, with no message to the user.
     */
    private void openInbox() {
        if (signInAccount == null) {
            signInAccount = GoogleSignInHelper.instance.lastSignedInAccount(this);
            GoogleSignInHelper.instance.loadPlayer(this, this);
        }
        if (signInAccount == null) {
            showSignInDialog();
            return;
        }
        Games.getTurnBasedMultiplayerClient(this, signInAccount)
                .getInboxIntent()
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(@NonNull Task<Intent> task) {
                        try {
                            Exception e;
                            // The exception is rethrown only to reach the shared log-and-return
                            // path, so task.getResult below runs only when the task has no
                            // exception.
                            if ((e = task.getException()) != null) {
                                throw e;
                            }
                        }
                        catch (Exception e) {
                            Log.d("LauncherMenu", "got an exception : " + e.getLocalizedMessage());
                            return;
                        }
                        Intent intent = task.getResult();
                        startActivityForResult(intent, REQ_INBOX);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("LauncherMenu", "could not get inbox, got an exception : " + e.getLocalizedMessage());
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        Log.d("LauncherMenu", "could not get inbox, cancelled ");
                    }
                });
    }

    private void openCheatPanel() {
        Intent intent = new Intent(this, CheatPanel.class);
        startActivity(intent);
    }

    private void openGameBrowser() {
        Intent intent = new Intent(this, GameBrowserActivity.class);
        startActivityForResult(intent, REQ_BROWSE_GAMES);
    }

    /**
     * Reads the account straight from GoogleSignIn instead of signInAccount. The waiter covers the
     * async fetch and is hidden on both outcomes; the chosen invitation comes back under
     * REQ_INVITATIONS.
     */
    private void showInvitations() {
        Log.d("LauncherMenu", "will show invitations");
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signedInAccount != null) {
            showWaiter();
            Games.getInvitationsClient(this, signedInAccount)
                    .getInvitationInboxIntent()
                    .addOnCompleteListener(new OnCompleteListener<Intent>() {
                        @Override
                        public void onComplete(@NonNull Task<Intent> task) {
                            if (task.isSuccessful()) {
                                hideWaiter();
                                Intent intent = task.getResult();
                                Log.d("LauncherMenu","will show invitations - task success, intent " + (intent != null ? "ok" : "null"));
                                startActivityForResult(intent, REQ_INVITATIONS);
                            }
                            else {
                                hideWaiter();
                                Log.d("LauncherMenu", "will show invitations - task failed");
                            }
                        }
                    });
        }
        else {
            Log.d("LauncherMenu", "tried to show invitations but gsia == null");
        }
    }

    /**
     * "return_to_sender" is passed to the settings screen, and it is opened for a result so that
     * the chosen settings come back in data. The REQ_ALTERNATIVE_SETTINGS branch applies them to
     * pendingMatch.
     */
    private void openReturnMatchSettings() {
        Intent intent = new Intent(this, NewMatchSettingsActivity.class);
        intent.putExtra("return_to_sender", true);
        startActivityForResult(intent, REQ_ALTERNATIVE_SETTINGS);
    }

    private void openHandshake() {
        Intent intent = new Intent(this, HandshakeActivity.class);
        startActivity(intent);
    }

    /**
     * Same lazy account resolution as openInbox. The arguments to getSelectOpponentsIntent ask for
     * one to two opponents with auto-matching allowed; the chosen players come back under
     * REQ_SELECT_OPPONENTS.
     */
    private void selectOpponents() {
        if (signInAccount == null) {
            signInAccount = GoogleSignInHelper.instance.lastSignedInAccount(this);
            GoogleSignInHelper.instance.loadPlayer(this, this);
        }
        if (signInAccount == null) {
            showSignInDialog();
            return;
        }
        Games.getTurnBasedMultiplayerClient(this, signInAccount)
                .getSelectOpponentsIntent(1, 2, true)
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(@NonNull Task<Intent> task) {
                        try {
                            Exception e;
                            if ((e = task.getException()) != null) {
                                throw e;
                            }
                        }
                        catch (Exception e) {
                            Log.d("LauncherMenu", "got an exception : " + e.getLocalizedMessage());
                            return;
                        }
                        Intent intent = task.getResult();
                        startActivityForResult(intent, REQ_SELECT_OPPONENTS);
                    }
                });
    }

    /**
     * Opens the rules page in an external viewer. When no app can handle ACTION_VIEW, a non-fatal
     * error is logged to Crashlytics and a toast is shown instead of crashing.
     */
    private void openRules() {
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://ru.wikipedia.org/wiki/%D0%9F%D1%80%D0%B5%D1%84%D0%B5%D1%80%D0%B0%D0%BD%D1%81"));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Throwable t = new Throwable("no browser to show rules");
            Crashlytics.logException(t);
            Toast.makeText(this,
                    "Не обнаружено браузера для просмотра страницы с правилами!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int code, int resultCode, Intent data) {
        super.onActivityResult(code, resultCode, data);

        // Branches are tested in order and the first request code that matches wins; unknown codes
        // fall through with only the superclass handling.
        if (code == REQ_SIGN_IN) {
            handleSignInResult(resultCode, data);
        }
        else if (code == GoogleLoginHelper.RC_SIGN_IN) {
            // The helper's flags are reset on every result before the outcome is checked. Only
            // RESULT_OK reconnects, a cancel is just logged, and any other code shows an error
            // dialog.
            GoogleLoginHelper.INSTANCE.resetFlags();
            if (resultCode == RESULT_OK) {
                GoogleLoginHelper.INSTANCE.connect();
            }
            else if (resultCode == RESULT_CANCELED) {
                Log.d("LauncherMenu", "google sign-in cancelled by user");
            }
            else {
                ResultErrorDialog.show(this, code, resultCode, R.string.sign_in_failed);
            }
        }
        else if (code == REQ_SELECT_OPPONENTS) {
            if (resultCode != RESULT_OK) {
                return;
            }
            // The waiter stays up while the match is created asynchronously. The outcome arrives
            // as a "match_inited" or "match_failed" broadcast to matchInitReceiver.
            showWaiter();

            MultiplayerHelper.instance.setStartIntent(data);
            Log.d("LauncherMenu", "players selected, instantiating a match");
            if (GoogleSignInHelper.instance.isSignedIn(this)) {
                MultiplayerHelper.instance.createMatch2(this, null);
            }
            else {
                Log.d("LauncherMenu", "tried to instantiate a match while not signed in");
            }
        }

        else if (code == REQ_INVITATIONS) {
            Log.d("LauncherMenu", "returned from invitation inbox, result " + resultCode);
            if (resultCode == RESULT_OK) {
                // data is read only under RESULT_OK, and a missing match extra is ignored.
                TurnBasedMatch match = data.getParcelableExtra("turn_based_match");
                Log.d("LauncherMenu", "got match : " + (match != null ? "ok" : null));
                if (match != null) {
                    AnalyticsLogger.logInviteAccepted(this);
                    startOnlineMatch(match);
                }
            }
        }
        else if (code == REQ_INBOX) {
            Log.d("LauncherMenu", "games inbox response");
            if (resultCode != RESULT_OK) {
                Log.d("LauncherMenu", "user canceled");
                return;
            }
            // Once multiplayer is disabled, the selected match is left as it is and only the
            // notice is shown.
            if (isMultiplayerDisabled()) {
                Log.d("LauncherMenu", "ForbidGoogleMultiplayer is on");
                showForbiddenDialog();
                return;
            }

            TurnBasedMatch match = data.getParcelableExtra("turn_based_match");
            int matchStatus = match.getStatus();
            Log.d("LauncherMenu", "match state : " + matchStatus);
            // Active or auto-matching matches are handled here. If it is this player's turn and
            // the match has no data, it was never set up and is cancelled. Otherwise the player
            // leaves and the locked stake is refunded.
            if (matchStatus == TurnBasedMatch.MATCH_STATUS_ACTIVE
                    || matchStatus == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING) {
                Log.d("LauncherMenu", "match state active");
                if (MultiplayerHelper.isLocalTurn(match) && !MultiplayerHelper.hasMatchData(match)) {
                    MultiplayerHelper.cancelMatch2(this, match);
                    showForbiddenDialog();
                }
                else {
                    // The helper's result is negated, so a value of -50 becomes a refund of 50
                    // gold that is added and shown in the dialog. A value of 0 or more adds
                    // nothing, and the dialog shows no amount.
                    long returnSum = -MultiplayerHelper.leaveAndGetLockedSum(this, match);
                    if (returnSum > 0) {
                        PlayerStorage.addGold(this, returnSum);
                        showDebtDialog(" Отмена долга по этой игре : " + returnSum + " монет.");
                    }
                    else {
                        showDebtDialog("");
                    }
                }
            }
            else {
                // Any other status, such as a finished match, goes to showUnableToCommitDialog,
                // which may dismiss the match and report a refund.
                Log.d("LauncherMenu", "match state " + matchStatus + " not handled (ignoring)");
                showUnableToCommitDialog(match);
            }
        }
        else if (code == REQ_ALTERNATIVE_SETTINGS) {
            // When settings are backed out of, the parked match is cancelled and cleared, so a
            // later result cannot start it.
            if (resultCode != RESULT_OK) {
                if (pendingMatch != null) {
                    MultiplayerHelper.cancelMatch2(this, pendingMatch);
                }
                pendingMatch = null;
                return;
            }
            if (pendingMatch != null) {
                // The chosen settings in data are written into the match before gameplay starts;
                // pendingMatch is cleared only afterwards because startOnlineMatch still needs it.
                MultiplayerHelper.startNewGame(this, pendingMatch, data);
                AnalyticsLogger.logOnlineStarted(this);
                startOnlineMatch(pendingMatch);
                pendingMatch = null;
            }
        }
        else if (code == REQ_BROWSE_GAMES) {
            if (resultCode != RESULT_OK) {
                return;
            }

            // match_kind chosen in GameBrowserActivity selects one of four flows; any other value
            // does nothing.
            String matchKind = data.getStringExtra("match_kind");
            if (matchKind.contentEquals("mk_continue_offline")) {
                continueOfflineGame();
            }
            else if (matchKind.contentEquals("mk_new_offline")) {
                // A new game needs a positive gold balance, so a balance of 0 or less opens the
                // not-enough-coins dialog instead.
                if (PlayerStorage.getGold(this) > 0) {
                    openNewMatchSettings();
                }
                else {
                    showNotEnoughCoinsDialog();
                }
            }
            else if (matchKind.contentEquals("mk_new_online")) {
                // A new online game needs sign-in first and then gold above 0; the sign-in prompt
                // takes precedence over the coins check.
                if (GoogleSignInHelper.instance.isSignedIn(this)) {
                    if (PlayerStorage.getGold(this) > 0) {
                        selectOpponents();
                    }
                    else {
                        showNotEnoughCoinsDialog();
                    }
                }
                else {
                    showSignInDialog();
                }
            }
            else if (matchKind.contentEquals("mk_continue_online")) {
                if (GoogleSignInHelper.instance.isSignedIn(this)) {
                    openInbox();
                }
                else {
                    showSignInDialog();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("LauncherMenu", "back pressed");
        super.onBackPressed();
    }

    /**
     * PlayerStorage defaults and card suit symbols are set up before any later screen uses them.
     * The window is laid out in-screen from KitKat on, and the status bar color is set from
     * Lollipop on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcher_menu);
        PlayerStorage.checkInitialValues(this);
        CardText.initSuitSymbols(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                w.setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.main_back, null));
            }
        }

        Button playButton = (Button) findViewById(R.id.launcher_menu_btnStart);
        playButton.setText("Игра");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each menu button returns early while the waiter is visible, so no new screen can
                // open over an operation in progress. The cheat button has no such check but is
                // hidden below.
                if (isWaiterShown()) {
                    return;
                }
                openGameBrowser();
            }
        });

        Button rulesButton = (Button) findViewById(R.id.launcher_menu_btnRules);
        rulesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isWaiterShown()) {
                    return;
                }
                openRules();
            }
        });

        Button settings = (Button) findViewById(R.id.launcher_menu_btnSettings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isWaiterShown()) {
                    return;
                }
                openSettings();
            }
        });

        Button store = (Button) findViewById(R.id.launcher_menu_btnStore);
        store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isWaiterShown()) {
                    return;
                }
                openStore();
            }
        });

        Button cheat = (Button) findViewById(R.id.launcher_menu_btnCheat);
        cheat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCheatPanel();
            }
        });

        cheat.setVisibility(View.GONE);

        findViewById(R.id.launcher_menu_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isWaiterShown()) {
                    return;
                }
                GoogleSignInHelper.instance.startSignIn(LauncherMenuActivity.this);
            }
        });

        findViewById(R.id.launcher_menu_signout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isWaiterShown()) {
                    return;
                }
                // Signs out, drops the cached account and stores "WasSignedIn" as false, then
                // refreshes the buttons to the signed-out state.
                GoogleSignInHelper.instance.signOut2(LauncherMenuActivity.this);
                signInAccount = null;
                PlayerStorage.getPrefs(LauncherMenuActivity.this).edit().putBoolean("WasSignedIn", false).apply();
                updateSignInUi();
            }
        });

        updateSignInUi();
    }

    @Override
    protected void onPause() {
        Log.d("LauncherMenu", "onPause");
        // paused is set before the waiter is hidden, so a sign-in success that arrives after this
        // point is ignored and cannot show the waiter again.
        paused = true;
        hideWaiter();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d("LauncherMenu", "onResume");

        super.onResume();

        paused = false;

        // A silent sign-in with the waiter shown starts on every resume unless Play Services is
        // unusable or the user cancelled sign-in earlier. Its outcome arrives in onSignInSuccess
        // or onSignInError.
        if (checkPlayServices()) {
            if (!signInCancelled) {
                showWaiter();
                GoogleSignInHelper.instance.silentSignIn2(this, this);
            }
        }
    }

    @Override
    protected void onStart() {
        Log.d("LauncherMenu", "onStart");

        super.onStart();
        // Pairs with the unregister in onStop, so match broadcasts are handled only while the
        // activity is started.
        MatchReceiverRegistrar.registerMatchReceiver(this, matchInitReceiver);
    }

    @Override
    protected void onStop() {
        Log.d("LauncherMenu", "onStop");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(matchInitReceiver);
        super.onStop();
    }

    /**
     * Match waiting for settings between a "match_inited" broadcast and the
     * REQ_ALTERNATIVE_SETTINGS result; null when none is pending.
     */
    private TurnBasedMatch pendingMatch;

    /**
     * The match is stored in the MultiplayerHelper singleton before GameplayActivity starts, with
     * is_online set to true. The flags clear the task, so this menu leaves the back stack.
     */
    private void startOnlineMatch(TurnBasedMatch match) {
        MultiplayerHelper.instance.setMatch(this, match);

        Intent intent = new Intent(this, GameplayActivity.class);
        intent.putExtra("is_online", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void showInvitationDialog() {
        // Skips the dialog while the activity is finishing, so it is not attached to a window that
        // is being torn down.
        if (isFinishing()) {
            return;
        }

        Builder dialogBuilder = new Builder(this, R.style.MyDialogTheme);
        final View dialogView = CommonDialogView.createDialogView(getLayoutInflater(),
                "",
                "Новое приглашение!");

        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton("Посмотреть", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showInvitations();
            }
        });
        dialogBuilder.setNegativeButton("Позже", null);

        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Shown from matchInitReceiver when match creation reports "match_failed".
     */
    private void showCannotStartDialog() {
        Builder dialogBuilder = new Builder(this, R.style.MyDialogTheme);

        final View dialogView = CommonDialogView.createDialogView(getLayoutInflater(),
                "",
                "Не удалось начать игру, попробуйте позже");

        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton("OK", null);

        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showForbiddenDialog() {
        Builder dialogBuilder = new Builder(this, R.style.MyDialogTheme);

        final View dialogView = CommonDialogView.createDialogView(getLayoutInflater(),
                "Уважаемый игрок!",
                "К сожалению, онлайн-игры временно недоступны. Приносим извинения за доставленные неудобства. Следите за обновлениями!");

        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton("OK", null);

        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * The positive button opens the store where coins can be obtained; the negative button only
     * closes the dialog.
     */
    private void showNotEnoughCoinsDialog() {
        Builder dialogBuilder = new Builder(this, R.style.MyDialogTheme);
        View dialogView = CommonDialogView.createDialogView(getLayoutInflater(),
                "",
                "Недостаточно монет для начала новой игры! Получить монеты можно в магазине.");
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton("В магазин", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openStore();
            }
        });
        dialogBuilder.setNegativeButton("OK", null);

        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Handles the interactive sign-in result. In order, it shows the invitation dialog, clears the
     * helper's sign-in-in-progress state, parses the result, hides the waiter and shows the
     * collected log lines. On success it keeps the account. A user cancel sets signInCancelled,
     * and any other failure shows the status message. The UI is refreshed on every path.
     */
    private void handleSignInResult(int resultCode, Intent data) {
        ArrayList<String> log = new ArrayList<>();
        Log.d("LauncherMenu", "google sign-in result received, code = " + resultCode);
        log.add("google sign-in result received, code = " + resultCode);

        showInvitationDialog();

        GoogleSignInHelper.instance.cancelSignIn();

        GoogleSignInResult res = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        Log.d("LauncherMenu", "result is " + (res == null ? "null" : (res.isSuccess() ? "success" : "no success")));
        log.add("result is " + (res == null ? "null" : (res.isSuccess() ? "success" : "no success")));
        hideWaiter();
        showLogDialog(log);
        if (res != null && res.isSuccess()) {
            signInAccount = res.getSignInAccount();
            Log.d("LauncherMenu", "google sign-in succeeded, account is " + (signInAccount != null ? "ok" : "null"));
        }
        else {
            signInAccount = null;
            if (resultCode == RESULT_CANCELED) {
                signInCancelled = true;
            }
            else {
                String msg = null;
                if (res != null) {
                    msg = res.getStatus().getStatusMessage();
                }
                // Falls back to a fixed message when the result is null or carries no status text.
                if (msg == null || msg.isEmpty()) {
                    msg = "Не удалось войти!";
                }

                Builder alertDialogBuilder = new Builder(this, R.style.MyDialogTheme);
                alertDialogBuilder.setMessage(msg);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                Dialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
        updateSignInUi();
    }

    /**
     * Joins the messages with newlines, so the two entries from handleSignInResult appear as two
     * lines in one dialog.
     */
    private void showLogDialog(ArrayList<String> messages) {
        String message = String.join("\n", messages);
        Builder dialogBuilder = new Builder(this, R.style.MyDialogTheme);

        View dialogView = CommonDialogView.createDialogView(getLayoutInflater(), "", message);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton("\u041e\u041a", null);

        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onMatchReceived(TurnBasedMatch match) {
        // Incoming matches are only logged; this screen does not switch to them automatically.
        Log.d("LauncherMenu", "not auto-switching to online match");
    }

    private boolean isMultiplayerDisabled() {
        // Compares the current time in epoch milliseconds with a fixed constant, so the result
        // depends on the device clock and becomes true once the clock passes that value.
        return new Date().getTime() > 1585612799000l;
    }

    @Override
    public void onPlayerLoaded() {
        updateSignInUi();
    }

    @Override
    public void onSignInError(int errorCode) {
        Log.d("LauncherMenu", "on google api sign-in failed, error " + errorCode);
        signInAccount = null;
        updateSignInUi();

        if (errorCode == ConnectionResult.SIGN_IN_REQUIRED) {
            GoogleSignInHelper.instance.startSignIn(this);
        }
        else {
            hideWaiter();
        }
    }

    @Override
    public void onSignInSuccess(GoogleSignInAccount account) {
        if (paused) {
            return;
        }

        signInAccount = account;
        Log.d("LauncherMenu", "on google api sign-in succeeded, account is " + (signInAccount != null ? "ok" : "null"));
        GoogleSignInHelper.instance.loadPlayer(this, this);

        Log.d("LauncherMenu", "requesting activation hint");

        showWaiter();

        if (isMultiplayerDisabled()) {
            hideWaiter();
            return;
        }

        GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(this);
        if (acc != null) {
            Games.getTurnBasedMultiplayerClient(this, acc).loadMatchesByStatus(new int[] {
                    TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN,
                    TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN,
                    TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE
            })
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LoadMatchesResponse>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<LoadMatchesResponse>> task) {
                            hideWaiter();
                            if (!task.isSuccessful()) {
                                return;
                            }

                            AnnotatedData<LoadMatchesResponse> result = task.getResult();
                            if (result == null) {
                                return;
                            }
                            LoadMatchesResponse res = result.get();
                            if (res == null) {
                                return;
                            }

                            // totalCount counts matches across the three buffers, and total sums
                            // the negated locked amounts. For example, stakes of -30 and -20 give
                            // a total of 50, which is added as gold and shown. Matches with
                            // nothing locked show the dialog without an amount, and no matches
                            // means no dialog. addGold runs even when total is 0.
                            long totalCount = 0, total = 0;

                            TurnBasedMatchBuffer myTurnMatches = res.getMyTurnMatches();
                            totalCount += myTurnMatches.getCount();
                            for (TurnBasedMatch myTurnMatch : myTurnMatches) {
                                total += -MultiplayerHelper.leaveAndGetLockedSum(LauncherMenuActivity.this, myTurnMatch);
                            }

                            TurnBasedMatchBuffer theirTurnMatches = res.getTheirTurnMatches();
                            totalCount += theirTurnMatches.getCount();
                            for (TurnBasedMatch theirTurnMatch : theirTurnMatches) {
                                total += -MultiplayerHelper.leaveAndGetLockedSum(LauncherMenuActivity.this, theirTurnMatch);
                            }

                            TurnBasedMatchBuffer completedMatches = res.getCompletedMatches();
                            totalCount += completedMatches.getCount();
                            for (TurnBasedMatch completedMatch : completedMatches) {
                                total += -MultiplayerHelper.leaveAndGetLockedSum(LauncherMenuActivity.this, completedMatch);
                            }
                            PlayerStorage.addGold(LauncherMenuActivity.this, total);

                            if (totalCount <= 0) {
                                return;
                            }

                            if (total > 0) {
                                showDebtDialog(" Суммарный возврат по играм : " + total + " монет.");
                            }
                            else {
                                showDebtDialog("");
                            }
                        }
                    });
        }

        // Runs right away, before the match load completes, so the buttons reflect the sign-in
        // state without waiting for it.
        updateSignInUi();
    }

    /**
     * The suffix is appended to the fixed notice; an empty suffix shows the notice alone.
     */
    private void showDebtDialog(String suffix) {
        Builder dialogBuilder = new Builder(this, R.style.MyDialogTheme);
        View dialogView = CommonDialogView.createDialogView(getLayoutInflater(),
                "Уважаемый игрок!",
                "К сожалению, онлайн-игры временно недоступны. Приносим извинения за доставленные неудобства. Следите за обновлениями!" + suffix);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton("OK", null);
        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showUnableToCommitDialog(TurnBasedMatch match) {
        Log.d("LauncherMenu", "alert unable to commit");
        Builder dialogBuilder = new Builder(this, R.style.MyDialogTheme);

        long returnSum = 0;
        MatchData matchData = MultiplayerHelper.parseMatchData(match);
        int ti = MultiplayerHelper.getTurnIndex(match);
        // The refund is the negated locked sum of the player at the current turn index in the
        // parsed match data. For example, a locked sum of -40 gives 40.
        returnSum -= matchData.players.get(ti).lockedSum();

        // The match is dismissed only when signed in; otherwise the amount is zeroed, and the
        // message mentions an amount only when it is above 0.
        if (GoogleSignInHelper.instance.isSignedIn(this)) {
            MultiplayerHelper.dismissMatch2(this, match);
        }
        else {
            returnSum = 0;
        }
        View dialogView = CommonDialogView.createDialogView(getLayoutInflater(),
                "",
                "Этот матч завершён." + (returnSum > 0 ? "Возврат долга : " + returnSum + " монет." : ""));

        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton("\u041e\u041a", null);

        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onSignInFinished() {
        // Posted to the UI thread because this listener callback may arrive off the main thread
        // and updateSignInUi touches views.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSignInUi();
            }
        });
    }
}
