/*
 * Robolectric tests drive the gameplay screen end to end through the shared GameStateManager
 * singleton. Most tests build a MatchData deal and store it. They then open the launcher, answer
 * its game browser with a continue result and start the gameplay activity from the launcher's next
 * intent. Moves are made by clicking bid buttons or by replaying a card's drag events onto a
 * target, and the main looper is idled afterwards so posted engine and UI work runs. Assertions
 * read the singleton's match, the fragments in the panel containers, hint texts, stored player
 * values and the recorded media players. Activities are destroyed and the static flag is reset
 * after each test, because the engine outlives it.
 */
package ru.bravevan.preference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.game.ConventionRules;
import app.game.FeatureFlags;
import app.game.GameStateManager;
import app.game.PlayerStorage;
import app.game.TakeRuleLoader;
import ru.bravevan.preference.R;
import ru.bravevan.preference.component.CardHolderView;
import ru.bravevan.preference.component.CardView;
import ru.bravevan.preference.model.CardSetInfo;
import ru.bravevan.preference.model.MatchData;
import ru.bravevan.preference.model.OpponentForceResult;
import ru.bravevan.preference.model.PlayerData;

@RunWith(RobolectricTestRunner.class)
public class GameplayActivityTest {
    /**
     * Filled by the create listener with every media player made during the test; played() counts
     * these by data source.
     */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    /**
     * Every activity built through start(), so that closeGame can destroy them all.
     */
    private final List<ActivityController<GameplayActivity>> games = new ArrayList<>();

    @Before
    public void turnSoundsOn() {
        // Sounds are switched on so that the activity creates players for played() to count.
        PlayerStorage.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("sounds_on", true).apply();
        // Gives every data source media info with a duration of 100 and no preparation delay, so
        // that players can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    @After
    public void closeGame() {
        // Static, and turned on by parkedComputerBidWaitsForTheScreen, so it must be reset for the
        // tests that follow.
        FeatureFlags.enabled = false;
        for (ActivityController<GameplayActivity> game : games) {
            game.destroy(); // its receiver would hear the next test's engine
        }
    }

    private static void idle() {
        // Runs all tasks due now on the main looper; delayed tasks stay queued, which
        // parkedComputerBidWaitsForTheScreen relies on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GameStateManager engine() {
        return GameStateManager.getInstance();
    }

    private GameplayActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, and the idle lets work
        // posted during startup finish before the test reads the screen.
        games.add(Robolectric.buildActivity(GameplayActivity.class, intent).setup());
        idle();
        return games.get(games.size() - 1).get();
    }

    private GameplayActivity newGameFromSettings() {
        Robolectric.buildActivity(LauncherMenuActivity.class).setup();
        NewMatchSettingsActivity settings = Robolectric.buildActivity(NewMatchSettingsActivity.class).setup().get();
        settings.findViewById(R.id.new_match_settings_proceed).performClick();
        // The intent the settings screen fired on proceed is replayed to build the gameplay
        // activity.
        return start(shadowOf(settings).getNextStartedActivity());
    }

    // "Продолжить офлайн игру" in the game browser, answered to the launcher
    private GameplayActivity continueFromLauncher() {
        LauncherMenuActivity launcher = Robolectric.buildActivity(LauncherMenuActivity.class).setup().get();
        // The start button opens the game browser for a result. The browser itself never runs: its
        // answer is injected, and the launcher's following plain start is taken as the gameplay
        // intent.
        launcher.findViewById(R.id.launcher_menu_btnStart).performClick();
        Intent browser = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(browser, Activity.RESULT_OK, new Intent().putExtra("match_kind", "mk_continue_offline"));
        return start(shadowOf(launcher).getNextStartedActivity());
    }

    /** A deal of the given hands (seats 0..2, then the prikup) at the given state of the round. */
    private static MatchData deal(MatchData.GameMode mode, int dealer, int turn, String... hands) {
        MatchData match = MatchData.initNewGame("test", 10, 10);
        // Default conventions are applied before dealing, and registerRoundStart comes last, after
        // dealer and turn are set, so the round opens in the given state.
        match.applyConventionSettings(ConventionRules.defaultSettings());
        match.applyDealingData(new ArrayList<>(Arrays.asList(hands)));
        match.namedParams.put("AIHappiness", "0");
        match.dealerIndex = dealer;
        match.turnIndex = turn;
        match.registerRoundStart(mode);
        return match;
    }

    private static void setMode(MatchData match, int seat, PlayerData.PLayerMode mode, int bid) {
        // Sets a seat's role and bid directly, so that tests can start after the bidding.
        match.players.get(seat).mode = mode;
        match.players.get(seat).gameBid = bid;
    }

    private GameplayActivity continueWith(MatchData match) {
        // storeGame takes no match, so the engine's match is set first. The continue path then
        // loads exactly this deal from storage.
        engine().setMatch(match);
        GameStateManager.storeGame(RuntimeEnvironment.getApplication());
        return continueFromLauncher();
    }

    private static CardView handCard(GameplayActivity game, String id) {
        CardHolderView hand = game.findViewById(R.id.gameplay_my_cards);
        // Linear search by card id; null means the hand no longer holds the card, for example
        // after it was played.
        for (int i = 0; i < hand.getCardsCount(); i++) {
            if (id.equals(hand.getCard(i).getCardId())) {
                return hand.getCard(i);
            }
        }
        return null;
    }

    private static DragEvent dragEvent(int action, View card, String id, boolean result) {
        // The card view travels as local state and the id as plain-text clip data; only the result
        // flag differs between events.
        return DragEvent.obtain(action, 0, 0, 0, 0, 0, card, null, ClipData.newPlainText("card", id), null, null, result);
    }

    // what CardView's drag does: the card leaves the hand and is dropped on the target
    private static boolean drag(GameplayActivity game, String id, View target) {
        CardView card = handCard(game, id);
        // Hiding the card first lets visibility checks show whether the target gave it back. The
        // drop's return value becomes the end event's result and the method's answer.
        card.setVisibility(View.INVISIBLE);
        target.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, card, id, false));
        boolean taken = target.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, card, id, false));
        target.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED, card, id, taken));
        return taken;
    }

    private int played(int... raws) {
        int count = 0;
        for (ShadowMediaPlayer sound : sounds) {
            for (int raw : raws) {
                // Matches players by the android.resource URI of each raw id; a player counts once
                // per listed id it matches, so one card sound among five variants counts 1.
                if (DataSource.toDataSource("android.resource://ru.bravevan.preference/" + raw).equals(sound.getDataSource())) {
                    count++;
                }
            }
        }
        return count;
    }

    private static Fragment panel(GameplayActivity game, int id) {
        return game.getSupportFragmentManager().findFragmentById(id);
    }

    private static CharSequence text(GameplayActivity game, int id) {
        return ((TextView) game.findViewById(id)).getText();
    }

    @Test
    public void newGameDealsAndShowsTheHands() {
        GameplayActivity game = newGameFromSettings();

        MatchData match = engine().match;
        assertEquals(MatchData.GameMode.GameModePickAGame, match.gameMode);
        assertEquals(0, match.turnIndex);
        CardHolderView hand = game.findViewById(R.id.gameplay_my_cards);
        assertEquals(10, hand.getCardsCount());
        assertEquals(match.players.get(0).cards.get(0), hand.getCard(0).getCardId());
        // The opponents' holders show ten cards with null ids, so their hands are not revealed to
        // seat 0.
        for (int id : new int[] { R.id.gameplay_left_cards, R.id.gameplay_right_cards }) {
            CardHolderView opponent = game.findViewById(id);
            assertEquals(10, opponent.getCardsCount());
            assertNull(opponent.getCard(0).getCardId());
        }
        assertTrue(text(game, R.id.gameplay_left_name).toString().startsWith("Игрок слева"));
        assertTrue(text(game, R.id.gameplay_right_stats).length() > 0);
        assertTrue(panel(game, R.id.gameplay_panel) instanceof BidFragment);
        // The expected energy follows the match's vist price, so a change in that price moves the
        // expected value.
        assertEquals(1000 - 2 * match.vistPrice, PlayerStorage.getEnergy(game));
    }

    @Test
    public void shownCardsCloseTheirImageFiles() {
        newGameFromSettings();
        // Any close-guard error whose stack passes through CardView means a resource opened for a
        // card was left unclosed.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(Arrays.toString(open.getStackTrace()).contains(CardView.class.getName()));
        }
    }

    // what showPlayer does with an open hand, in the given row mode
    private static void show(CardHolderView hand, boolean singleRow, String... cards) {
        hand.setup(new ArrayList<>(Arrays.asList(cards)));
        hand.updateState(false, singleRow, true);
    }

    @Test
    public void handShowsOnlyItsOwnCardsInEveryLayout() {
        // A standalone holder outside any activity; its child 1 is the second row that the
        // single-row checks count.
        CardHolderView hand = new CardHolderView(RuntimeEnvironment.getApplication());
        ViewGroup bottomRow = (ViewGroup) hand.getChildAt(1);
        show(hand, true, "00", "08", "16", "24");
        assertEquals(2, bottomRow.getChildCount()); // the last two suits below
        show(hand, false, "00", "08", "16", "24");
        assertEquals(0, bottomRow.getChildCount()); // every suit on top
        // rebuild between layouts must leave no views of the last layout, so four cards afterwards
        // means nothing stale remains.
        hand.rebuild();
        show(hand, false, "00", "08", "16", "24");
        assertEquals(4, hand.getCardsCount());

        hand.setup(new ArrayList<>(Arrays.asList("08", "16", "24"))); // played a card, now face down
        hand.resetLayout();
        assertEquals(3, hand.getCardsCount());
        hand.rebuild();
        hand.setup(new ArrayList<>(Arrays.asList("01", "09", "17"))); // the next deal
        hand.resetLayout();
        assertNull(hand.getCard(2).getCardId()); // not the last deal's open card
    }

    /**
     * Hands for seats 0..2 and then the prikup. With dealer 2 and turn 0, seat 0 bids first and
     * seat 1 is expected to take the contract.
     */
    private static final String[] STRONG_SECOND_SEAT = {
            "08;09;10;16;17;18;24;25;26;27", "03;04;05;06;07;14;15;22;23;31", "00;01;02;11;12;13;19;20;21;28", "29;30" };

    @Test
    public void bidsAreTakenAndTheContractIsAnsweredWithVist() {
        GameplayActivity game = continueWith(deal(MatchData.GameMode.GameModePickAGame, 2, 0, STRONG_SECOND_SEAT));
        assertTrue(panel(game, R.id.gameplay_panel) instanceof BidFragment);

        ((ViewGroup) game.findViewById(R.id.bid_buttons_row1)).getChildAt(0).performClick(); // Пас
        // The idle lets the computer seats bid after the human pass.
        idle();

        MatchData match = engine().match;
        assertEquals(PlayerData.PLayerMode.PLAYER_MODE_GAME, match.players.get(1).mode);
        assertEquals(MatchData.GameMode.GameModeRefine, match.gameMode);
        // The turn has come back to seat 0 to answer the contract in the refine stage.
        assertEquals(0, match.turnIndex);
        ViewGroup refineButtons = game.findViewById(R.id.bid_buttons_row1);
        assertEquals("Вист", ((TextView) refineButtons.getChildAt(1)).getText().toString());
        refineButtons.getChildAt(1).performClick();
        idle();

        assertEquals(PlayerData.PLayerMode.PLAYER_MODE_VIST, engine().match.players.get(0).mode);
        // The ordinal check accepts any stage after GameModeGame, so the test holds whether or not
        // play went further during the idle.
        assertTrue(engine().match.gameMode.ordinal() >= MatchData.GameMode.GameModeGame.ordinal());
    }

    @Test
    public void vistAfterAHalfVistLeavesTheLeadToTheSeatAfterTheDealer() {
        // Refine stage with dealer 1: seat 0 passed, seat 1 half-vists, seat 2 declared with bid
        // 1, and the human at seat 0 answers Вист.
        MatchData match = deal(MatchData.GameMode.GameModeRefine, 1, 0, "08;09", "14;15", "16;17", "11;12");
        setMode(match, 0, PlayerData.PLayerMode.PLAYER_MODE_SKIP, 0);
        setMode(match, 1, PlayerData.PLayerMode.PLAYER_MODE_HALF_VIST, 0);
        setMode(match, 2, PlayerData.PLayerMode.PLAYER_MODE_GAME, 1);
        GameplayActivity game = continueWith(match);
        ((ViewGroup) game.findViewById(R.id.bid_buttons_row1)).getChildAt(1).performClick(); // Вист
        idle();

        // the declarer sits after the dealer and leads the first trick
        assertEquals(MatchData.GameMode.GameModeGame, engine().match.gameMode);
        // One card left of seat 2's two and one on the table show that the lead already happened
        // during the idle.
        assertEquals(1, engine().match.players.get(2).cards.size());
        assertEquals(1, engine().match.table.cardsPlay.size());
    }

    @Test
    public void parkedComputerBidWaitsForTheScreen() {
        // With the flag on, the computer's bid is delayed. A plain idle leaves the turn at seat 1
        // with a bid hint, and only advancing the clock by a second lets that bid run.
        FeatureFlags.enabled = true;
        GameplayActivity game = continueWith(deal(MatchData.GameMode.GameModePickAGame, 2, 0, STRONG_SECOND_SEAT));
        ((ViewGroup) game.findViewById(R.id.bid_buttons_row1)).getChildAt(0).performClick();
        idle();

        assertEquals(1, engine().match.turnIndex);
        assertTrue(text(game, R.id.gameplay_hint).toString().startsWith("Ставка: "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, engine().match.turnIndex);
        assertEquals(PlayerData.PLayerMode.PLAYER_MODE_GAME, engine().match.players.get(1).mode);
    }

    @Test
    public void declarerDiscardsTwoCards() {
        MatchData match = deal(MatchData.GameMode.GameModeGameDrop, 2, 0,
                "00;01;02;03;04;05;06;07;08;09", "12;13;14;15;16;17;18;19;20;21", "22;23;24;25;26;27;28;29;30;31", "10;11");
        // Seat 0 gets the prikup as the declarer in the discard stage, and the panel's view serves
        // as the drop target.
        match.addPrikupToPlayer(0);
        setMode(match, 0, PlayerData.PLayerMode.PLAYER_MODE_GAME, 1);
        setMode(match, 1, PlayerData.PLayerMode.PLAYER_MODE_SKIP, 0);
        setMode(match, 2, PlayerData.PLayerMode.PLAYER_MODE_SKIP, 0);
        GameplayActivity game = continueWith(match);
        View drop = panel(game, R.id.gameplay_panel).getView();

        assertTrue(drag(game, "10", drop));
        assertTrue(drag(game, "10", drop)); // the same card again goes back to the hand
        idle();
        // After the idle, the card that went back is visible in the hand again.
        assertEquals(View.VISIBLE, handCard(game, "10").getVisibility());
        assertTrue(drag(game, "10", drop));
        assertTrue(drag(game, "11", drop));
        // Proceed asks for confirmation, and the latest dialog's positive button commits the
        // discards.
        game.findViewById(R.id.drop_proceed).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Discards are recorded in drop order, and the hand is back to ten cards.
        assertEquals(Arrays.asList("10", "11"), engine().match.droppedCards());
        assertEquals(MatchData.GameMode.GameModeRefine, engine().match.gameMode);
        assertEquals(10, engine().match.players.get(0).cards.size());
        assertTrue(panel(game, R.id.gameplay_panel) instanceof BidFragment);
    }

    @Test
    public void prikupBonusGivesThePrikupBackWhole() {
        MatchData match = deal(MatchData.GameMode.GameModeGameDrop, 2, 0,
                "00;01;02;03;04;05;06;07;08;09", "12;13;14;15;16;17;18;19;20;21", "22;23;24;25;26;27;28;29;30;31", "10;11");
        // With convention system 1 and PrikupBonus on, no card is dragged: confirming the prompt
        // alone gives the two prikup cards back as the discard.
        match.namedParams.put("ConventionSystem", "1");
        match.namedParams.put("PrikupBonus", "1");
        match.addPrikupToPlayer(0);
        setMode(match, 0, PlayerData.PLayerMode.PLAYER_MODE_GAME, 1);
        continueWith(match);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Arrays.asList("10", "11"), engine().match.droppedCards());
        assertEquals(5, engine().match.players.get(0).vistsLeft);
        assertEquals(MatchData.GameMode.GameModeRefine, engine().match.gameMode);
    }

    @Test
    public void cardsArePlayedByTheRules() {
        // Game stage with dealer 1 and turn 1. A card is already on the table when the screen
        // opens, and it is announced by one attention sound.
        MatchData match = deal(MatchData.GameMode.GameModeGame, 1, 1, "00;15", "08;16", "09;10", "11;12");
        match.table.roundStarterIndex = 2; // the vister plays the passed seat's hand
        setMode(match, 0, PlayerData.PLayerMode.PLAYER_MODE_GAME, 1);
        setMode(match, 1, PlayerData.PLayerMode.PLAYER_MODE_VIST, 0);
        setMode(match, 2, PlayerData.PLayerMode.PLAYER_MODE_SKIP, 0);
        GameplayActivity game = continueWith(match);
        View table = game.findViewById(R.id.gameplay_table);
        assertEquals(1, engine().match.table.cardsPlay.size());
        assertEquals(1, played(R.raw.attention));

        assertFalse(drag(game, "00", table)); // a spade while holding hearts
        assertEquals("Допустимая масть для хода: ♥", text(game, R.id.gameplay_hint).toString());
        // A refused drop shows the card again and leaves the hand unchanged.
        assertEquals(View.VISIBLE, handCard(game, "00").getVisibility());
        assertEquals(2, engine().match.players.get(0).cards.size());

        assertTrue(drag(game, "15", table));
        // The accepted move plays exactly one card sound, whichever of the five variants it is.
        assertEquals(1, played(R.raw.cards_0, R.raw.cards_1, R.raw.cards_2, R.raw.cards_3, R.raw.cards_4));
        idle();
        // roundStarterIndex 0 after the trick shows that seat 0 took it and now leads the last
        // card.
        assertEquals(0, engine().match.table.roundStarterIndex);
        assertTrue(drag(game, "00", table));
        idle();

        // Ending the deal opens the score sheet.
        assertNotNull(panel(game, R.id.gameplay_pulya));
        assertEquals("0", engine().match.players.get(0).pulyaWithHistory());
    }

    // the last trick: seat 0 leads the ace of hearts and takes it
    private void playLastTrick(MatchData match) {
        GameplayActivity game = continueWith(match);
        // Every hand holds one card, so this drag and the idle finish the deal, including the
        // other seats' cards and the scoring.
        assertTrue(drag(game, "15", game.findViewById(R.id.gameplay_table)));
        idle();
    }

    @Test
    public void vistersWithoutATrickOnAnEightPayTheMissedTrick() {
        MatchData match = deal(MatchData.GameMode.GameModeGame, 2, 0, "15", "08", "09", "11;12");
        setMode(match, 0, PlayerData.PLayerMode.PLAYER_MODE_GAME, 11); // eight
        setMode(match, 1, PlayerData.PLayerMode.PLAYER_MODE_VIST, 0);
        setMode(match, 2, PlayerData.PLayerMode.PLAYER_MODE_VIST, 0);
        // Score counts tricks, so seat 0 ends with 10 and the visters with none.
        match.players.get(0).score = 9;
        playLastTrick(match);

        // one trick missed at base 6, charged to the vister two seats after the declarer
        assertEquals(0, engine().match.players.get(1).gora);
        assertEquals(6, engine().match.players.get(2).gora);
    }

    @Test
    public void declinedOutcomeIsTold() {
        MatchData match = deal(MatchData.GameMode.GameModeGame, 2, 0, "08;09", "14;15", "16;17", "11;12");
        setMode(match, 0, PlayerData.PLayerMode.PLAYER_MODE_GAME, 1);
        setMode(match, 1, PlayerData.PLayerMode.PLAYER_MODE_VIST, 0);
        setMode(match, 2, PlayerData.PLayerMode.PLAYER_MODE_SKIP, 0);
        GameplayActivity game = continueWith(match);

        // Opening the outcome options and choosing all tricks for seat 0 is declined by the
        // vister. The options close, and play goes on with the turn and both of seat 0's cards
        // unchanged.
        game.findViewById(R.id.gameplay_btnOutcome).performClick();
        assertTrue(panel(game, R.id.gameplay_outcome) instanceof OutcomeOptionsFragment);
        game.findViewById(R.id.outcome_options_btnAllMine).performClick();
        idle();

        assertEquals("Вистующий отказался от предложения", text(game, R.id.gameplay_hint).toString());
        assertNull(panel(game, R.id.gameplay_outcome));
        assertEquals(0, engine().match.turnIndex);
        assertEquals(2, engine().match.players.get(0).cards.size());
    }

    @Test
    public void passesDealEndsOnTheScoreSheet() {
        GameplayActivity game = continueWith(deal(MatchData.GameMode.GameModePasses, 2, 0, "15", "08", "09", "11;12"));
        assertTrue(drag(game, "15", game.findViewById(R.id.gameplay_table)));
        idle();

        PulyaScoreFragment pulya = (PulyaScoreFragment) panel(game, R.id.gameplay_pulya);
        // Seat 0's last card ends the passes deal, and the sheet opens with a pulya size of 10.
        assertEquals("10", text(game, R.id.pulya_pulya_size).toString());
        assertTrue(PlayerStorage.getGold(game) < 3000);
        assertEquals(1000 - 20, PlayerStorage.getEnergy(game)); // the next deal is under way
        // Calculate opens a dialog; a click on the sheet itself then removes the panel.
        game.findViewById(R.id.pulya_btnCalculate).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        pulya.getView().performClick();
        idle();
        assertNull(panel(game, R.id.gameplay_pulya));
    }

    @Test
    public void rostovPassesCreditTheLowestScorerOncePerLoser() {
        MatchData match = deal(MatchData.GameMode.GameModePasses, 2, 0, "15", "08", "09", "11;12");
        match.namedParams.put("ConventionSystem", "1"); // Rostov
        // After seat 0 takes the last trick the scores are 4, 4 and 2, so seat 2 is the lowest
        // scorer.
        match.players.get(0).score = 3;
        match.players.get(1).score = 4;
        match.players.get(2).score = 2;
        playLastTrick(match); // 4, 4 and 2 tricks

        // five vists per trick of each of the two others
        assertEquals(20, engine().match.players.get(2).vistsLeft);
        // Each of the two others took 4 tricks, so 5 × 4 = 20 on each side; once per loser means
        // neither side is counted twice.
        assertEquals(20, engine().match.players.get(2).vistsRight);
    }

    @Test
    public void misereWithoutTricksWritesTenToThePulya() {
        MatchData match = deal(MatchData.GameMode.GameModeMiser, 2, 0, "00;08", "01;09", "02;10", "11;12");
        setMode(match, 0, PlayerData.PLayerMode.PLAYER_MODE_MISER, 16);
        setMode(match, 1, PlayerData.PLayerMode.PLAYER_MODE_SKIP, 0);
        setMode(match, 2, PlayerData.PLayerMode.PLAYER_MODE_SKIP, 0);
        GameplayActivity game = continueWith(match);

        // Each card is followed by an idle so that the computer seats answer before the next card.
        assertTrue(drag(game, "00", game.findViewById(R.id.gameplay_table)));
        idle();
        assertTrue(drag(game, "08", game.findViewById(R.id.gameplay_table)));
        idle();

        assertEquals(10, engine().match.players.get(0).pulya);
        assertNotNull(panel(game, R.id.gameplay_pulya));
    }

    @Test
    public void savedGameContinuesAndAFinishedOneIsCleared() {
        GameplayActivity game = newGameFromSettings();
        ArrayList<String> hand = new ArrayList<>(engine().match.players.get(0).cards);
        // Back goes to the launcher and finishes the game, leaving it saved. Clearing the engine's
        // match then proves that the continue path reads the stored copy.
        game.onBackPressed();
        assertEquals(LauncherMenuActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());

        engine().setMatch(null);
        game = continueFromLauncher();
        assertEquals(hand, engine().match.players.get(0).cards);
        assertEquals(10, ((CardHolderView) game.findViewById(R.id.gameplay_my_cards)).getCardsCount());

        // A finished deal with empty hands opens on the score sheet in quit mode. Closing the
        // sheet deletes the saved game and returns to the launcher.
        game = continueWith(deal(MatchData.GameMode.GameModeGameFinished, 2, 0, "", "", "", "11;12"));
        assertEquals(MatchData.GameMode.GameModeQuit, engine().match.gameMode);
        panel(game, R.id.gameplay_pulya).getView().performClick();
        idle();
        assertFalse(GameStateManager.hasSavedGame(game));
        assertEquals(LauncherMenuActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void copiesOfAMatchAreWholeAndApart() {
        MatchData match = deal(MatchData.GameMode.GameModeGame, 2, 0, "08;09", "14;15", "16;17", "11;12");
        engine().setMatch(match);
        match.storeDroppedCards(new ArrayList<>(Arrays.asList("11", "12")));
        // Discards stored on the local object don't show in the engine's match, so setMatch is
        // expected to keep a separate copy.
        assertTrue(engine().match.droppedCards().isEmpty());

        // Parcel round trip: write, rewind to 0 and read back; the copy must carry the prikup, the
        // hands and the discards.
        Parcel parcel = Parcel.obtain();
        match.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MatchData read = MatchData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(Arrays.asList("11", "12"), read.table.cardsPrikup);
        assertEquals(Arrays.asList("16", "17"), read.players.get(2).cards);
        assertEquals(match.droppedCards(), read.droppedCards());
    }

    @Test
    public void ruleTableAnswersForAHolding() {
        // The rule table is loaded before any force is computed.
        TakeRuleLoader.INSTANCE.load(RuntimeEnvironment.getApplication());
        // spades A K 8 7 against Q J 10 on one side and 9 on the other: A K, then one more
        ArrayList<CardSetInfo> mine = CardSetInfo.readCardSets(new ArrayList<>(Arrays.asList("07", "06", "01", "00", "14", "08")), null);
        ArrayList<CardSetInfo> next = CardSetInfo.readCardSets(new ArrayList<>(Arrays.asList("05", "04", "03", "15")), null);
        ArrayList<CardSetInfo> previous = CardSetInfo.readCardSets(new ArrayList<>(Arrays.asList("02", "09")), null);

        // Opponents are passed as next, then previous, each with the same suit index as the
        // player's set.
        OpponentForceResult spades = mine.get(0).calcForceWithOpponents(Arrays.asList(next.get(0), previous.get(0)));
        assertEquals(3, spades.force);
        assertEquals(100, spades.happiness);
        // hearts K 7 with the ace out: the king is a chance
        OpponentForceResult hearts = mine.get(1).calcForceWithOpponents(Arrays.asList(next.get(1), previous.get(1)));
        assertEquals(1, hearts.force);
        assertEquals(50, hearts.happiness);
        assertEquals(0, mine.get(2).calcForceWithOpponents(Arrays.asList(next.get(2), previous.get(2))).force);
    }

    @Test
    public void lowestCardStillOutIsFoundInEverySuit() {
        // the others hold the sevens of the first and the last suit, so our eights are the lowest left
        ArrayList<CardSetInfo> mine = CardSetInfo.readCardSets(new ArrayList<>(Arrays.asList("01", "25")), new ArrayList<>(Arrays.asList("00", "24")));
        assertTrue(mine.get(0).gotMinimalAlive);
        assertTrue(mine.get(3).gotMinimalAlive);
    }
}
