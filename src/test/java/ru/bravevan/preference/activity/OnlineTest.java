/*
 * Robolectric checks of the online path: launcher sign-in, invitations, and turn-based matches
 * that pass through the handshake into bidding. Several devices are played in one process by
 * switching the signed-in account. A sign-in result is fed through getSignInResultFromIntent, and
 * the shared GoogleSignInHelper.instance.playerId is set by hand. inviteVanya prepares a match on
 * the inviter's side, signIn and acceptInvitation drive the invitee's launcher, and play runs a
 * game screen until the turn leaves the current player. The screen field holds the single live
 * game screen, so it can be destroyed before the next one is built and after every check.
 */
package ru.bravevan.preference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.TurnBasedMultiplayerClient;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.game.GoogleSignInHelper;
import app.game.MatchInfoProvider;
import app.game.MultiplayerHelper;
import app.game.PlayerStorage;
import ru.bravevan.preference.R;
import ru.bravevan.preference.model.MatchData;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /** What the host's sign-in screen answers for the chosen account. */
    private static Intent account(String id, String name) {
        return new Intent().putExtra("player_id", id).putExtra("display_name", name);
    }

    /** Петя's device: he creates a match inviting vanya, sets it up (his turn goes to vanya) or not, and signs out. */
    private static TurnBasedMatch inviteVanya(boolean setUp) {
        Context c = RuntimeEnvironment.getApplication();
        GoogleSignInClient signIn = GoogleSignIn.getClient(c, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        // Reading this result makes petya the last signed-in account, and the multiplayer client
        // below is created for that account.
        Auth.GoogleSignInApi.getSignInResultFromIntent(account("petya", "Петя"));
        TurnBasedMultiplayerClient client = Games.getTurnBasedMultiplayerClient(c, GoogleSignIn.getLastSignedInAccount(c));
        TurnBasedMatch match = client.createMatch(TurnBasedMatchConfig.builder()
                .addInvitedPlayers(new ArrayList<>(Collections.singletonList("vanya"))).build()).getResult();
        // The shared helper is pointed at the inviter as well, so the client account and the
        // helper name the same player while the match is set up.
        GoogleSignInHelper.instance.playerId = "petya";
        if (setUp) {
            MultiplayerHelper.startNewGame(c, match, new Intent().putExtra("match_name", "онлайн"));
        }
        // The match is reloaded so the copy returned carries what startNewGame wrote. Without
        // set-up its data stays null, which the no-data check relies on.
        match = client.loadMatch(match.getMatchId()).getResult().get();
        // Signing out leaves no account, so the next launcher built has to run its own sign-in.
        signIn.signOut();
        return match;
    }

    /** Starts the launcher, whose silent sign-in asks for the interactive one, and answers that. */
    private static ActivityController<LauncherMenuActivity> signIn(int resultCode, Intent answer) {
        // setup runs the launcher's silent sign-in. With no account it starts the interactive
        // sign-in for result under request code 9003.
        ActivityController<LauncherMenuActivity> controller = Robolectric.buildActivity(LauncherMenuActivity.class).setup();
        ShadowActivity launcher = shadowOf(controller.get());
        ShadowActivity.IntentForResult signIn = launcher.getNextStartedActivityForResult();
        assertEquals(9003, signIn.requestCode);
        // The result arrives between pause and resume, as when a started activity returns. The
        // idle afterwards lets any dialog posted in response appear.
        controller.pause();
        launcher.receiveResult(signIn.intent, resultCode, answer);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Searches every shown dialog, not just the latest, since several can be open at once. It
     * looks in the shared message view first, then in the platform alert message view, and returns
     * null when nothing matches exactly.
     */
    private static AlertDialog dialogSaying(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(R.id.common_dialog_message);
            if (text == null) {
                text = dialog.findViewById(android.R.id.message);
            }
            if (text != null && text.getText().toString().equals(message)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** "Посмотреть" in the invitation dialog, then the inbox answers with the match Ваня accepted there (joined, under his name). */
    private static void acceptInvitation(LauncherMenuActivity launcher, TurnBasedMatch invitation) {
        // Builds the match the inbox hands back. The invitee's participant becomes a joined one
        // under the vanya player; the other participants and the match fields are copied from the
        // invitation.
        ArrayList<Participant> participants = new ArrayList<>();
        for (String id : invitation.getParticipantIds()) {
            participants.add(id.equals(invitation.getParticipantId("vanya"))
                    ? new Participant(id, new Player("vanya", "Ваня"), Participant.STATUS_JOINED) : invitation.getParticipant(id));
        }
        TurnBasedMatch accepted = new TurnBasedMatch(invitation.getMatchId(), participants, invitation.getPendingParticipantId(), invitation.getStatus(),
                invitation.getData(), 0, invitation.getCreationTimestamp(), invitation.getLastUpdatedTimestamp());
        // The invitation dialog's positive button opens the inbox for result under request code
        // 9996. The accepted match comes back in its turn_based_match extra.
        dialogSaying("Новое приглашение!").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult inbox = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(9996, inbox.requestCode);
        shadowOf(launcher).receiveResult(inbox.intent, Activity.RESULT_OK, new Intent().putExtra("turn_based_match", accepted));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signInShowsThePlayerAndSignOutShowsTheSignInButtonAgain() {
        // The id is cleared first, so the check below shows that this sign-in set it.
        GoogleSignInHelper.instance.playerId = null;
        LauncherMenuActivity launcher = signIn(Activity.RESULT_OK, account("vanya", "Ваня")).get();
        assertNotNull(dialogSaying("Новое приглашение!"));
        assertEquals("Вы вошли как 'Ваня'", text(launcher, R.id.launcher_menu_signin_name));
        assertEquals(View.GONE, launcher.findViewById(R.id.launcher_menu_signin).getVisibility());
        assertEquals("vanya", GoogleSignInHelper.instance.playerId);

        // The name is cleared before a second launcher is built. The text it shows must then come
        // from the stored account, and no interactive sign-in starts while that account is still
        // signed in.
        GoogleSignInHelper.instance.playerName = null;
        LauncherMenuActivity again = Robolectric.buildActivity(LauncherMenuActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertEquals("Вы вошли как 'Ваня'", text(again, R.id.launcher_menu_signin_name));
        assertEquals(View.VISIBLE, again.findViewById(R.id.launcher_menu_signout_group).getVisibility());

        // Signing out swaps the two groups back and leaves no last signed-in account.
        again.findViewById(R.id.launcher_menu_signout).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.launcher_menu_signin).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.launcher_menu_signout_group).getVisibility());
        assertNull(GoogleSignIn.getLastSignedInAccount(again));
    }

    @Test
    public void aCancelStopsSilentSignInAndAFailureShowsItsMessage() {
        ActivityController<LauncherMenuActivity> controller = signIn(Activity.RESULT_CANCELED, new Intent());
        // After a cancel, a later pause and resume must not start sign-in again.
        controller.pause().resume();
        LauncherMenuActivity launcher = controller.get();
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());

        launcher.findViewById(R.id.launcher_menu_signin).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(launcher).getNextStartedActivityForResult();
        // A failure carrying a googleSignInStatus extra shows that status's message.
        shadowOf(launcher).receiveResult(signIn.intent, Activity.RESULT_FIRST_USER,
                new Intent().putExtra("googleSignInStatus", new Status(ConnectionResult.NETWORK_ERROR, "Нет сети")));
        assertNotNull(dialogSaying("Нет сети"));
        // A failure with no data falls back to the generic message, and the sign-in button stays
        // visible.
        shadowOf(launcher).receiveResult(signIn.intent, Activity.RESULT_FIRST_USER, null);
        assertNotNull(dialogSaying("Не удалось войти!"));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.launcher_menu_signin).getVisibility());
    }

    @Test
    public void anotherSilentSignInErrorOnlyHidesTheWaiter() {
        LauncherMenuActivity launcher = Robolectric.buildActivity(LauncherMenuActivity.class).setup().get();
        shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.launcher_menu_waiter).getVisibility());

        // Calling the error handler directly with a network error hides the waiter and starts no
        // new sign-in screen.
        launcher.onSignInError(ConnectionResult.NETWORK_ERROR);
        assertEquals(View.GONE, launcher.findViewById(R.id.launcher_menu_waiter).getVisibility());
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());
    }

    /**
     * Controller of the one live game screen. play and closeGameScreen destroy it so that only one
     * screen is listening at a time.
     */
    private ActivityController<GameplayActivity> screen;

    @After
    public void closeGameScreen() {
        if (screen != null) {
            screen.destroy(); // its receivers would hear the next test's engine
        }
        MatchInfoProvider.INSTANCE.setOfflineMatch(); // as the menu finds it after the game screen
    }

    /**
     * Reads the match as it is stored now, through whichever account is signed in at the moment of
     * the call.
     */
    private static TurnBasedMatch latest(String matchId) {
        Context c = RuntimeEnvironment.getApplication();
        return Games.getTurnBasedMultiplayerClient(c, GoogleSignIn.getLastSignedInAccount(c)).loadMatch(matchId).getResult().get();
    }

    /**
     * Maps the pending participant id back to a player id, giving the player whose turn it is.
     */
    private static String pendingPlayer(String matchId) {
        TurnBasedMatch match = latest(matchId);
        return match.getParticipant(match.getPendingParticipantId()).getPlayer().getPlayerId();
    }

    /**
     * A BidFragment in the gameplay panel is how these checks tell that the match has reached
     * bidding.
     */
    private boolean bidding() {
        return screen.get().getSupportFragmentManager().findFragmentById(R.id.gameplay_panel) instanceof BidFragment;
    }

    /** The game screen of the signed-in player, run until the turn leaves this device or asks for a bid. */
    private GameplayActivity play(Intent online, String matchId) throws InterruptedException {
        if (screen != null) {
            screen.destroy();
        }
        screen = Robolectric.buildActivity(GameplayActivity.class, online).setup();
        // Polls for up to about ten seconds. Each sleep lets background work advance, and each
        // idle runs what it posted to the main thread. The loop stops when the turn passes to
        // another player or the bid panel shows; for example, if the turn passes after three
        // rounds, it stops at i = 3.
        for (int i = 0; i < 100 && pendingPlayer(matchId).equals(GoogleSignInHelper.instance.playerId) && !bidding(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final idle runs main-thread work posted after the last check of the loop.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Ваня accepts Петя's invitation from the launcher; his game screen takes his handshake turn. */
    private GameplayActivity acceptedGame(TurnBasedMatch invitation) throws InterruptedException {
        LauncherMenuActivity launcher = signIn(Activity.RESULT_OK, account("vanya", "Ваня")).get();
        acceptInvitation(launcher, invitation);
        Intent online = shadowOf(launcher).getNextStartedActivity();
        // The launcher must mark the game intent as online. play then builds the game screen from
        // that same intent.
        assertTrue(online.getBooleanExtra("is_online", false));
        return play(online, invitation.getMatchId());
    }

    @Test
    public void theHandshakeScreenShowsTheMatchWhileTheOthersAnswer() throws InterruptedException {
        GameplayActivity game = acceptedGame(inviteVanya(true));
        // The handshake screen is built from the intent the game screen started during the
        // invitee's handshake turn.
        HandshakeActivity handshake = Robolectric.buildActivity(HandshakeActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        RecyclerView players = handshake.findViewById(R.id.handshake_players_list);
        // The players list gets its adapter only after the match loads, so the loop waits for it,
        // up to about two seconds.
        for (int i = 0; i < 100 && players.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text(handshake, R.id.handshake_match_title).startsWith("игра "));
        assertTrue(text(handshake, R.id.handshake_match_state).startsWith("active ("));
        // Nothing else lays the list out here, so measuring and laying it out at a fixed size is
        // needed before getChildAt returns rows.
        players.measure(0, 0);
        players.layout(0, 0, 480, 800);
        assertEquals("Петя (в игре)", ((TextView) players.getChildAt(0).findViewById(R.id.participant_name)).getText().toString());
        assertEquals("Ваня (в игре)", ((TextView) players.getChildAt(1).findViewById(R.id.participant_name)).getText().toString());

        handshake.findViewById(R.id.handshake_button_back).performClick();
        assertTrue(handshake.isFinishing());
    }

    @Test
    public void anInvitationPlaysThroughTheHandshakeIntoBidding() throws InterruptedException {
        TurnBasedMatch invitation = inviteVanya(true);
        String matchId = invitation.getMatchId();
        // The accepted game's intent is reused for every later turn; the match itself is chosen
        // through MultiplayerHelper.
        Intent online = acceptedGame(invitation).getIntent();
        MatchData handshake = MultiplayerHelper.parseMatchData(latest(matchId));
        assertEquals(Arrays.asList("Петя", "Ваня", "робот"), Arrays.asList(handshake.players.get(0).displayName,
                handshake.players.get(1).displayName, handshake.players.get(2).displayName));
        // After the invitee's handshake turn the data lists three players, the third a robot, and
        // the turn is back with petya.
        assertEquals("petya", pendingPlayer(matchId));

        // each device opens the match when its turn comes, as LauncherMenuActivity.startOnlineMatch hands it over
        for (int i = 0; i < 8 && !bidding(); i++) {
            // Each round signs in whoever holds the turn, points both the helper id and the
            // helper's match at it, and plays that device until the turn moves on. Eight rounds is
            // the limit before bidding must have begun.
            String next = pendingPlayer(matchId);
            Auth.GoogleSignInApi.getSignInResultFromIntent(account(next, next.equals("petya") ? "Петя" : "Ваня"));
            GoogleSignInHelper.instance.playerId = next;
            MultiplayerHelper.instance.setMatch(RuntimeEnvironment.getApplication(), latest(matchId));
            play(online, matchId);
        }
        assertTrue(bidding());
        assertEquals(MatchData.GameMode.GameModePickAGame, MultiplayerHelper.parseMatchData(latest(matchId)).gameMode);

        String bidder = pendingPlayer(matchId);
        // Backing out of the bid screen leaves the match, so the bidder's participant ends with
        // status left.
        screen.get().onBackPressed();
        TurnBasedMatch left = latest(matchId);
        assertEquals(Participant.STATUS_LEFT, left.getParticipant(left.getParticipantId(bidder)).getStatus());
    }

    @Test
    public void anInvitationWithoutMatchDataGoesBackToTheMenu() throws InterruptedException {
        TurnBasedMatch invitation = inviteVanya(false);
        GameplayActivity game = acceptedGame(invitation);
        // With no match data from the inviter, the game screen finishes at once, returns to the
        // launcher and leaves the match data null.
        assertTrue(game.isFinishing());
        assertEquals(LauncherMenuActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertNull(latest(invitation.getMatchId()).getData());
    }

    @Test
    public void continuingOnlineIsUnavailableAndSignInSettlesNoMatches() {
        TurnBasedMatch invitation = inviteVanya(true);
        LauncherMenuActivity launcher = signIn(Activity.RESULT_OK, account("vanya", "Ваня")).get();
        TurnBasedMatch kept = Games.getTurnBasedMultiplayerClient(launcher, GoogleSignIn.getLastSignedInAccount(launcher))
                .loadMatch(invitation.getMatchId()).getResult().get();
        // Signing in neither accepts nor settles pending invitations: the invitee stays invited
        // and gold stays at the starting 3000.
        assertEquals(Participant.STATUS_INVITED, kept.getParticipant(kept.getParticipantId("vanya")).getStatus());
        assertEquals(3000, PlayerStorage.getGold(launcher));

        launcher.findViewById(R.id.launcher_menu_btnStart).performClick();
        ShadowActivity.IntentForResult browse = shadowOf(launcher).getNextStartedActivityForResult();
        GameBrowserActivity browser = Robolectric.buildActivity(GameBrowserActivity.class, browse.intent).setup().get();
        RecyclerView games = browser.findViewById(R.id.game_browser_list);
        // Layout is forced so the rows exist as children. The loop then clicks the continue-online
        // row wherever it sits.
        games.measure(0, 0);
        games.layout(0, 0, 480, 800);
        for (int i = 0; i < games.getChildCount(); i++) {
            TextView item = games.getChildAt(i).findViewById(R.id.game_item_description);
            if (item.getText().toString().equals("Продолжить онлайн игру")) {
                item.performClick();
            }
        }
        // Continuing online shows the same online-unavailable dialog as the other online rows, and
        // the browser stays open.
        assertNotNull(dialogSaying("Уважаемый игрок! К сожалению, онлайн-игры временно недоступны. Приносим извинения за доставленные неудобства."));
        assertFalse(browser.isFinishing());
    }
}
