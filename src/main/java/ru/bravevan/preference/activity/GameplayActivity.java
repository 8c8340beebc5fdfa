/*
 * Runs the card table screen for one match. onCreate loads an online, new or saved match,
 * registers gameReceiver with the engine and the fragments, then starts the engine or this
 * device's handshake turn. Each refresh_ui broadcast redraws all three seats and the table from
 * the MatchData it carries. The moveNumber fields keep the attention sound, panel replacement,
 * prikup offer and parked-bid release to once per engine state. Card drops, the bid and discard
 * fragments and dialogs send the player's choices straight to GameStateManager; leaving stores an
 * offline game or leaves an online one.
 */
package ru.bravevan.preference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.game.CardText;
import app.game.CommonDialogView;
import app.game.ConventionRules;
import app.game.FeatureFlags;
import app.game.GameStateManager;
import app.game.MatchInfoProvider;
import app.game.MultiplayerHelper;
import app.game.SoundPlayer;
import app.game.TakeRuleLoader;
import app.game.TurnMath;

import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.util.ArrayList;
import java.util.HashMap;

import ru.bravevan.preference.R;
import ru.bravevan.preference.component.CardHolderView;
import ru.bravevan.preference.component.CardView;
import ru.bravevan.preference.model.MatchData;
import ru.bravevan.preference.model.PlayerData;
import ru.bravevan.preference.model.PlayerMoveValidityResult;

/**
 * The game table. The engine (GameStateManager) drives the match and reports each state through
 * local broadcasts; this screen shows the state and hands the player's choices back to the engine.
 */
public class GameplayActivity extends AppCompatActivity {

    private final SoundPlayer soundPlayer = new SoundPlayer();
    /**
     * Runs the delayed parked-bid release on the main thread; onDestroy clears it so no release
     * fires after the screen is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // moveNumber of the state that last got a panel, the attention sound and a parked-bid release
    private int panelMove = -1;
    private int attentionMove = -1;
    private int releaseMove = -1;
    /**
     * moveNumber of the state that last offered the prikup bonus dialog, -1 before any. Redrawing
     * the same state never opens a second dialog.
     */
    private int prikupMove = -1;

    private final BroadcastReceiver gameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.contentEquals("refresh_ui")) {
                // refresh_ui and show_pulya carry the whole MatchData as a parcel; the screen
                // draws from that copy, not from the engine's field.
                refreshUi((MatchData) intent.getParcelableExtra("match_data"));
            } else if (action.contentEquals("show_pulya")) {
                showPulya((MatchData) intent.getParcelableExtra("match_data"));
            } else if (action.contentEquals("outcome_declined")) {
                ((TextView) findViewById(R.id.gameplay_hint)).setText("Вистующий отказался от предложения");
            } else if (action.contentEquals("drop_rollback")) {
                // drop_rollback names the card taken back from the discard, whose hidden view in
                // the hand is shown again.
                showCardInHand(intent.getStringExtra("card_id"));
            } else if (action.contentEquals("pulya_close")) {
                closePulya();
            }
        }
    };

    // an online match reloaded after this device's handshake turn; while the others' names are
    // still missing, the handshake screen shows who has answered
    private final BroadcastReceiver matchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().contentEquals("mh_match_loaded")) {
                return;
            }
            // A lost or finished match sends the player back to the menu before anything else is
            // drawn.
            if (!loadOnlineMatch()) {
                returnToMenu();
                return;
            }
            // While the handshake runs and another device holds the turn, HandshakeActivity opens
            // over this screen.
            if (GameStateManager.getInstance().match.gameMode == MatchData.GameMode.GameModeHandshake && !MultiplayerHelper.isLocalTurn(MultiplayerHelper.instance.getMatch())) {
                startActivity(new Intent(GameplayActivity.this, HandshakeActivity.class));
            }
            // On this device's turn this plays the handshake turn or starts the engine; otherwise
            // the engine processes the reloaded data.
            playOnlineTurn();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gameplay);
        // The rule table is loaded before any match, so findRule has data once play starts. Later
        // screens skip the reading.
        TakeRuleLoader.INSTANCE.load(this);

        // Nothing is registered when loading fails; the screen finishes straight away.
        if (!loadMatch(getIntent())) {
            returnToMenu();
            return;
        }
        GameStateManager manager = GameStateManager.getInstance();
        // register first: it unregisters the receiver, which would drop the two filters below
        manager.register(this, gameReceiver);
        DropCardFragment.registerRollbackReceiver(this, gameReceiver);
        PulyaScoreFragment.registerCloseReceiver(this, gameReceiver);

        // The table row is the drop target for cards dragged from the acting hand.
        findViewById(R.id.gameplay_table).setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    CharSequence cardId = event.getClipData().getItemAt(0).getText();
                    // The drop succeeds only if playCard accepts the card. A refused card makes
                    // ACTION_DRAG_ENDED report false, and the branch below shows the hidden card
                    // view again.
                    return cardId != null && playCard(cardId.toString());
                }
                // a card that found no taker goes back into the hand
                if (event.getAction() == DragEvent.ACTION_DRAG_ENDED && !event.getResult() && event.getLocalState() instanceof View) {
                    ((View) event.getLocalState()).setVisibility(View.VISIBLE);
                }
                // Answering true to the other events, ACTION_DRAG_STARTED among them, keeps the
                // table receiving the later events of the drag, including the drop.
                return true;
            }
        });
        findViewById(R.id.gameplay_btnOutcome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome options open on demand; refreshUi removes them again once an outcome
                // can no longer be proposed.
                getSupportFragmentManager().beginTransaction().replace(R.id.gameplay_outcome, new OutcomeOptionsFragment()).commitNowAllowingStateLoss();
            }
        });
        if (MatchInfoProvider.INSTANCE.isOnline()) {
            // matchReceiver is registered before the first turn, so the reload that a handshake
            // turn starts is heard.
            MultiplayerHelper.registerReceiver(this, matchReceiver);
            playOnlineTurn();
        } else {
            // Offline, the engine starts at once and answers with its first refresh_ui broadcast.
            manager.processMatchData();
        }
    }

    /**
     * The online match MultiplayerHelper holds (LauncherMenuActivity.startOnlineMatch hands it
     * over); false while it has no data yet or once it is over.
     */
    private boolean loadOnlineMatch() {
        TurnBasedMatch match = MultiplayerHelper.instance.getMatch();
        MatchInfoProvider.INSTANCE.setOnlineMatch(match);
        GameStateManager.getInstance().setMatch(MultiplayerHelper.instance.getMatchData());
        // The provider and the engine get the match before the check, so both hold it even when
        // false is returned.
        return MultiplayerHelper.hasMatchData(match) && !GameStateManager.isMatchOver();
    }

    /**
     * On this device's handshake turn its name goes into the seat and the turn passes on, then the
     * match is reloaded; seat 0 ends the handshake in the engine. Sent states go out through
     * GameStateManager's MultiplayerHelper.sendTurn.
     */
    private void playOnlineTurn() {
        TurnBasedMatch match = MultiplayerHelper.instance.getMatch();
        // Short-circuit order means takeHandshakeTurn runs only on this device's handshake turn.
        // Its true result leads to a reload, answered by matchReceiver.
        if (GameStateManager.getInstance().match.gameMode == MatchData.GameMode.GameModeHandshake
                && MultiplayerHelper.isLocalTurn(match) && MultiplayerHelper.takeHandshakeTurn(this, match)) {
            MultiplayerHelper.instance.loadMatch2(this, match.getMatchId());
        } else {
            GameStateManager.getInstance().processMatchData();
        }
    }

    /**
     * The online match (is_online), a new match from NewMatchSettingsActivity's extras, otherwise
     * the saved offline match.
     */
    private boolean loadMatch(Intent intent) {
        // is_online wins over start_new_game; with neither, the saved offline game is restored.
        if (intent.getBooleanExtra("is_online", false)) {
            return loadOnlineMatch();
        }
        if (!intent.getBooleanExtra("start_new_game", false)) {
            return GameStateManager.restoreGame(this);
        }
        // A new match is always offline; vist price and pulya size default to 10 when the extras
        // are missing.
        MatchInfoProvider.INSTANCE.setOfflineMatch();
        MatchData match = MatchData.initNewGame(intent.getStringExtra("match_name"), intent.getIntExtra("vist_price", 10), intent.getIntExtra("pulya_size", 10));
        HashMap<String, Integer> convention = (HashMap<String, Integer>) intent.getSerializableExtra("convention");
        // Without a convention extra, the match keeps the settings initNewGame gave it.
        if (convention != null) {
            match.applyConventionSettings(convention);
        }
        GameStateManager.getInstance().setMatch(match);
        return true;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gameReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(matchReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // leaving the screen leaves an online match; only an offline one is kept to continue
        if (MatchInfoProvider.INSTANCE.isOnline()) {
            // The call is told whether this device holds the turn when it leaves.
            MultiplayerHelper.instance.leaveMatch2(this, MultiplayerHelper.isLocalTurn(MultiplayerHelper.instance.getMatch()));
        } else {
            GameStateManager.storeGame(this);
        }
        returnToMenu();
    }

    private void returnToMenu() {
        // the menu's games start offline, and GameStateManager.restoreGame refuses while online
        MatchInfoProvider.INSTANCE.setOfflineMatch();
        startActivity(new Intent(this, LauncherMenuActivity.class));
        // finish follows the menu start, so Back from the menu does not return to a stale table.
        finish();
    }

    /**
     * The states in which the player lays a card on the table; isDropMode covers the discard
     * states.
     */
    private static boolean isPlayMode(MatchData.GameMode mode) {
        return mode == MatchData.GameMode.GameModeGame || mode == MatchData.GameMode.GameModePasses || mode == MatchData.GameMode.GameModeMiser;
    }

    private static boolean isDropMode(MatchData.GameMode mode) {
        return mode == MatchData.GameMode.GameModeGameDrop || mode == MatchData.GameMode.GameModeMiserDrop;
    }

    private void refreshUi(MatchData match) {
        GameStateManager manager = GameStateManager.getInstance();
        int me = manager.playerIndex;
        boolean myTurn = match.turnIndex == me;
        // playing is true only on the player's own turn in a play state, so outside it the
        // player's own seat is the acting one.
        boolean playing = myTurn && isPlayMode(match.gameMode);
        // The vister also plays the hand of the passed player, so that hand is opened while it acts.
        int actingIndex = playing ? match.getActingPlayer().turnIndex : me;

        // The player's seat is drawn at the bottom, the next seat on the left and the previous
        // seat on the right.
        showPlayer(match, me, R.id.gameplay_my_stats, R.id.gameplay_my_cards, actingIndex);
        showPlayer(match, TurnMath.nextIndex(me), R.id.gameplay_left_name, R.id.gameplay_left_cards, actingIndex);
        showPlayer(match, TurnMath.previousIndex(me), R.id.gameplay_right_name, R.id.gameplay_right_cards, actingIndex);
        ((TextView) findViewById(R.id.gameplay_left_stats)).setText(match.players.get(TurnMath.nextIndex(me)).getStatsString(this, false, 0));
        ((TextView) findViewById(R.id.gameplay_right_stats)).setText(match.players.get(TurnMath.previousIndex(me)).getStatsString(this, false, 0));

        // the prikup while the engine displays it, otherwise the trick on the table or the last one
        LinearLayout table = findViewById(R.id.gameplay_table);
        // The row is rebuilt on every refresh, so cards from an earlier state never remain.
        table.removeAllViews();
        ArrayList<String> tableCards = match.gameMode == MatchData.GameMode.GameModePrikupDisplay ? match.table.cardsPrikup
                : (match.table.cardsPlay.isEmpty() ? match.table.lastRound : match.table.cardsPlay);
        for (String card : tableCards) {
            CardView cardView = new CardView(this);
            cardView.setupOpen(card);
            // Table cards are shown only; disabling them keeps them from being dragged again.
            cardView.setEnabled(false);
            table.addView(cardView, new LinearLayout.LayoutParams(CardView.getCardWidth(this), CardView.getCardHeight(this)));
        }

        // Bidding covers both choosing a game and refining it.
        boolean bidding = myTurn && (match.gameMode == MatchData.GameMode.GameModePickAGame || match.gameMode == MatchData.GameMode.GameModeRefine);
        // The sound plays once per state: two refresh_ui broadcasts for move 7 sound once, and
        // move 8 sounds again.
        if (myTurn && (bidding || playing || isDropMode(match.gameMode)) && attentionMove != match.moveNumber) {
            attentionMove = match.moveNumber;
            soundPlayer.playAttentionSound(this);
        }
        // A bid panel while bidding, the discard panel on the player's discard turn, otherwise
        // null, which removes any panel. The new fragment is dropped by showPanel when this move's
        // panel is already shown.
        showPanel(match, bidding ? new BidFragment() : (myTurn && isDropMode(match.gameMode) ? new DropCardFragment() : null));
        // The bonus is offered only on the player's own game discard, under the convention, before
        // it was applied and once per move.
        if (myTurn && match.gameMode == MatchData.GameMode.GameModeGameDrop && ConventionRules.hasPrikupBonus(match)
                && !match.isPrikupBonusApplied() && prikupMove != match.moveNumber) {
            prikupMove = match.moveNumber;
            offerPrikupBonus();
        }

        findViewById(R.id.gameplay_btnOutcome).setVisibility(manager.canProposeOutcome() ? View.VISIBLE : View.GONE);
        Fragment outcome = getSupportFragmentManager().findFragmentById(R.id.gameplay_outcome);
        // Open outcome options close as soon as proposals stop being allowed.
        if (outcome != null && !manager.canProposeOutcome()) {
            getSupportFragmentManager().beginTransaction().remove(outcome).commitNowAllowingStateLoss();
        }
        releaseParkedBid(match);
    }

    private void showPlayer(MatchData match, int index, int labelId, int cardsId, int actingIndex) {
        PlayerData player = match.players.get(index);
        GameStateManager manager = GameStateManager.getInstance();
        CharSequence name = player.displayName != null ? player.displayName
                : (index == manager.playerIndex ? "Вы" : (index == TurnMath.nextIndex(manager.playerIndex) ? "Игрок слева" : "Игрок справа"));
        if (player.mode == PlayerData.PLayerMode.PLAYER_MODE_GAME) {
            // The declarer shows the contract; any other mode except none shows its enum name.
            name = TextUtils.concat(name, ": ", CardText.contractLabel(player.gameBid));
        } else if (player.mode != PlayerData.PLayerMode.PLAYER_MODE_NONE) {
            name = TextUtils.concat(name, ": ", player.mode.toString());
        }
        if (match.turnIndex == index) {
            // The seat whose turn it is shows the action it is taking.
            name = TextUtils.concat(name, " (", match.getTurnAction(), ")");
        }
        if (index == manager.playerIndex) {
            name = TextUtils.concat(name, "  ", player.getStatsString(this, false, 0));
        }
        ((TextView) findViewById(labelId)).setText(name);

        CardHolderView holder = findViewById(cardsId);
        // The holder gets its own copy of the cards, so its changes do not reach the player's
        // list.
        holder.setup(new ArrayList<>(player.cards));
        // When the vister plays the passed player's hand, actingIndex names that seat. That holder
        // is then the only one enabled, and the player's own hand is shown but cannot be dragged.
        boolean acting = index == actingIndex;
        if (index == manager.playerIndex || acting) {
            holder.updateState(false, true, true);
        } else {
            holder.resetLayout();
        }
        // the cards of the hand that acts on the player's turn can be dragged to the table or the drop
        holder.setEnabled(acting && match.turnIndex == manager.playerIndex
                && (isPlayMode(match.gameMode) || isDropMode(match.gameMode)));
    }

    /**
     * Bidding and the discard each get a fresh fragment once per engine state.
     */
    private void showPanel(MatchData match, Fragment panel) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentById(R.id.gameplay_panel);
        // A null panel clears the slot, which is how panels close when the turn moves on.
        if (panel == null) {
            if (current != null) {
                fragmentManager.beginTransaction().remove(current).commitNowAllowingStateLoss();
            }
            return;
        }
        // A panel already shown for this move stays, and the freshly built one is never attached.
        if (current != null && panelMove == match.moveNumber) {
            return;
        }
        panelMove = match.moveNumber;
        // commitNowAllowingStateLoss runs synchronously, so the BidFragment is added before
        // bindMatch, and it also runs after the state was saved.
        fragmentManager.beginTransaction().replace(R.id.gameplay_panel, panel).commitNowAllowingStateLoss();
        if (panel instanceof BidFragment) {
            ((BidFragment) panel).bindMatch(match);
        }
    }

    /**
     * With FeatureFlags on, the engine parks each computer bid until hasPendingBid is set. The
     * parked bid is shown for a second, then let go.
     */
    private void releaseParkedBid(MatchData match) {
        final GameStateManager manager = GameStateManager.getInstance();
        // A parked bid is either a contract result or a player mode such as a pass.
        boolean parked = manager.pendingBidResult != null || manager.pendingMode != PlayerData.PLayerMode.PLAYER_MODE_NONE;
        // The release runs only with the flag on, a bid parked and not yet released, that bid
        // belonging to the seat whose turn it is, that seat not being the player's, and only once
        // per move.
        if (!FeatureFlags.enabled || !parked || manager.hasPendingBid || manager.pendingBidTurn != match.turnIndex
                || match.turnIndex == manager.playerIndex || releaseMove == match.moveNumber) {
            return;
        }
        releaseMove = match.moveNumber;
        CharSequence bid = manager.pendingBidResult != null ? CardText.contractLabel(manager.pendingBidResult.bid) : manager.pendingMode.toString();
        ((TextView) findViewById(R.id.gameplay_hint)).setText(TextUtils.concat("Ставка: ", bid));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After one second the flag lets the engine take the parked bid, and
                // processMatchData moves it on to the next state and broadcast.
                manager.hasPendingBid = true;
                manager.processMatchData();
            }
        }, 1000);
    }

    /**
     * Under the prikup bonus convention the declarer either gives the prikup back whole for 5 vists
     * on each side, or keeps it and scores its bonus.
     */
    private void offerPrikupBonus() {
        new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setView(CommonDialogView.createDialogView(getLayoutInflater(), "Премия за прикуп",
                        "Снести прикуп целиком (+5 вистов на каждого) или взять его с премией?"))
                .setPositiveButton("Снести целиком", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // true gives the prikup back whole; false keeps it with the bonus.
                        GameStateManager.getInstance().applyPrikupResult(true);
                    }
                })
                .setNegativeButton("Взять", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GameStateManager.getInstance().applyPrikupResult(false);
                    }
                })
                .setCancelable(false)
                .show();
    }

    private boolean playCard(String cardId) {
        GameStateManager manager = GameStateManager.getInstance();
        // The engine's current state is checked at drop time, not the state that was last drawn.
        if (!manager.isMyTurn() || !isPlayMode(manager.match.gameMode)) {
            return false;
        }
        PlayerMoveValidityResult validity = manager.validateMove(cardId);
        // A refused move shows the engine's reason in the hint, and the false result returns the
        // card to the hand.
        if (!validity.isValid) {
            ((TextView) findViewById(R.id.gameplay_hint)).setText(validity.message);
            return false;
        }
        ((TextView) findViewById(R.id.gameplay_hint)).setText("");
        soundPlayer.playRandomCardSound(this);
        manager.makeMove(cardId);
        return true;
    }

    // a card taken back from the drop slots shows in the hand again
    private void showCardInHand(String cardId) {
        CardHolderView holder = findViewById(R.id.gameplay_my_cards);
        for (int i = 0; i < holder.getCardsCount(); i++) {
            // Views without a card id are skipped; every view with the matching id is shown.
            if (holder.getCard(i).getCardId() != null && holder.getCard(i).getCardId().contentEquals(cardId)) {
                holder.getCard(i).setVisibility(View.VISIBLE);
            }
        }
    }

    private void showPulya(MatchData match) {
        PulyaScoreFragment pulya = new PulyaScoreFragment();
        // The synchronous commit attaches the sheet before populateTable fills it for the player's
        // seat.
        getSupportFragmentManager().beginTransaction().replace(R.id.gameplay_pulya, pulya).commitNowAllowingStateLoss();
        pulya.populateTable(match, GameStateManager.getInstance().playerIndex);
    }

    /**
     * Closing the score sheet of a finished match clears the saved game and returns to the menu.
     */
    private void closePulya() {
        Fragment pulya = getSupportFragmentManager().findFragmentById(R.id.gameplay_pulya);
        if (pulya != null) {
            getSupportFragmentManager().beginTransaction().remove(pulya).commitNowAllowingStateLoss();
        }
        MatchData match = GameStateManager.getInstance().match;
        // Only a quit or finished match ends here; otherwise the sheet just closes and play goes
        // on.
        if (match != null && (match.gameMode == MatchData.GameMode.GameModeQuit || match.gameMode == MatchData.GameMode.GameModeGameFinished)) {
            if (MatchInfoProvider.INSTANCE.isOnline()) {
                // Online, the match is finished with whether this device holds the turn; offline,
                // the saved game is removed so it cannot be continued.
                MultiplayerHelper.instance.finishMatch2(this, MultiplayerHelper.isLocalTurn(MultiplayerHelper.instance.getMatch()));
            } else {
                GameStateManager.clearSavedGame(this);
            }
            returnToMenu();
        }
    }
}
