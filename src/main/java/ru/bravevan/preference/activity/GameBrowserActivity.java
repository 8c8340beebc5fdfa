/*
 * Lists games the player can continue or start, and returns the choice to the calling activity
 * through a result intent keyed by extraMatchKind and extraMatchId. onCreate applies window
 * styling and builds the list with loadGameItems; clicks arrive in onGameClicked, which dispatches
 * on the item kind. Offline choices finish at once with a match-kind string. The online-continue
 * choice finishes only while isPromoExpired is false; otherwise it shows the unavailable dialog,
 * and the create-online choice always shows that dialog. In both of those cases the screen stays
 * open. A broadcast receiver is defined to call loadOnlineItems on the "mh_matches_loaded" action.
 */
package ru.bravevan.preference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.GameListAdapter;
import app.game.CommonDialogView;
import app.game.GameStateManager;
import app.game.MultiplayerHelper;

import java.util.ArrayList;
import java.util.Date;

import ru.bravevan.preference.R;
import ru.bravevan.preference.model.GameItem;

public class GameBrowserActivity extends AppCompatActivity implements GameListAdapter.OnGameClickListener {

    private GameListAdapter gameAdapter;

    /**
     * The extra keys and match-kind values are package-private static constants, visible to other
     * classes in this package.
     */
    static final String extraMatchKind = "match_kind";
    static final String extraMatchId = "match_id";

    static final String mkContinueOffline = "mk_continue_offline";
    static final String mkContinueOnline = "mk_continue_online";
    static final String mkNewOffline = "mk_new_offline";

    private BroadcastReceiver gameStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("GameBrowser", "broadcast received");
            // Only the matches-loaded action triggers a reload; any other action is just logged.
            if (intent.getAction().contentEquals("mh_matches_loaded")) {
                loadOnlineItems();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_browser);

        // Same full-screen layout and status bar colour as the convention editor.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Lay the window out over the whole screen
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.main_back, null));
            }
        }

        Button btnCancel = findViewById(R.id.game_browser_btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        loadGameItems();

    }

    private void loadGameItems() {
        Log.d("GameBrowser", "filling items");
        ArrayList < GameItem > items = new ArrayList<>();
        // The offline "continue" entry appears only when a saved game exists.
        if (GameStateManager.hasSavedGame(this)) {
            items.add(new GameItem(GameItem.ItemKind.OFFLINE_GAME, "Продолжить офлайн игру", "id_offline_continue"));
        }
        items.add(new GameItem(GameItem.ItemKind.CREATE_OFFLINE_GAME, "Новая офлайн игра", "id_offline_new"));
        items.add(new GameItem(GameItem.ItemKind.CREATE_ONLINE_GAME, "Новая онлайн игра", "id_online_new"));

        // The online "continue" entry is always added, with a fixed id that becomes the
        // extraMatchId value if it is chosen.
        items.add(new GameItem(GameItem.ItemKind.ONLINE_GAME, "Продолжить онлайн игру", "id_online_continue"));

        gameAdapter = new GameListAdapter(items);
        // Clicks on list items come back through this listener field to onGameClicked.
        gameAdapter.listener = this;

        RecyclerView rv = (RecyclerView) findViewById(R.id.game_browser_list);
        rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv.setAdapter(gameAdapter);
    }

    private void loadOnlineItems() {
        Log.d("GameBrowser", "filling online items");
        ArrayList < GameItem > items = new ArrayList<>();
        MultiplayerHelper.instance.getMatches();
        // online match listing is not supported
        throw null;
    }

    private boolean isPromoExpired() {
        long millis = new Date().getTime();
        Log.d("GameBrowser", "now " + millis + ", march 31 : 1585612799000");
        // True once the device's current epoch time in milliseconds passes the fixed cutoff, so
        // the result depends on the device clock.
        return millis > 1585612799000L;
    }

    private void finishWithOfflineContinue() {
        Intent result = new Intent();
        result.putExtra(extraMatchKind, mkContinueOffline);
        setResult(RESULT_OK, result);
        // The result is set before finish so that the caller receives it.
        finish();
    }

    private void finishWithNewOffline() {
        Intent result = new Intent();
        result.putExtra(extraMatchKind, mkNewOffline);
        setResult(RESULT_OK, result);
        finish();
    }

    private void onCreateOnlineGame() {
        showUnavailableDialog();
    }

    private void showUnavailableDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        // The dialog has an empty title and shows only the fixed message text.
        adb.setView(CommonDialogView.createDialogView(getLayoutInflater(),
                "",
                "Уважаемый игрок! К сожалению, онлайн-игры временно недоступны. Приносим извинения за доставленные неудобства."));
        // A null listener makes OK simply close the dialog.
        adb.setPositiveButton("OK", null);
        adb.create().show();
    }

    private void finishWithOnlineMatch(String matchId) {
        // After the cutoff, choosing an online match shows the dialog instead of returning a
        // result, and the activity stays open.
        if (isPromoExpired()) {
            showUnavailableDialog();
            return;
        }

        Intent result = new Intent();
        result.putExtra(extraMatchKind, mkContinueOnline);
        result.putExtra(extraMatchId, matchId);
        setResult(RESULT_OK, result);
        finish();
    }

    private void refreshState() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshState();
    }

    @Override
    public void onGameClicked(GameListAdapter adapter, GameItem game) {

        // A kind not handled by one of these cases does nothing.
        switch (game.itemKind) {
            case OFFLINE_GAME:
                finishWithOfflineContinue();
                break;

            case ONLINE_GAME:
                finishWithOnlineMatch(game.gameId);
                break;

            case CREATE_OFFLINE_GAME:
                finishWithNewOffline();
                break;

            case CREATE_ONLINE_GAME:
                onCreateOnlineGame();
                break;
        }
    }
}
