/*
 * Runs a three-seat card match as a state machine over MatchData. A "data_updated" local broadcast
 * stores a clone of the incoming match and calls processMatchData, which uses gameMode and whose
 * turn it is to decide whether to act for the local human or for an AI seat this player controls.
 * Each action clones the held match, changes the clone and passes it to publishData, which sends
 * it online or rebroadcasts it locally, so the cycle runs again. register must supply a Context
 * before any broadcast, PlayerStorage call or save, since they all use the stored context. Offline
 * games are saved to and restored from a private "lastGame" file as a serialized map.
 */
package app.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import ru.bravevan.preference.model.CanVist;
import ru.bravevan.preference.model.CardSetInfo;
import ru.bravevan.preference.model.MatchData;
import ru.bravevan.preference.model.OutcomeType;
import ru.bravevan.preference.model.PlayerBidResult;
import ru.bravevan.preference.model.PlayerData;
import ru.bravevan.preference.model.PlayerMoveValidityResult;

public class GameStateManager {

    /**
     * Set while a delayed task from scheduleRefreshAfterOom is pending, so calls made during the
     * wait return at once.
     */
    private boolean refreshScheduled = false;
    /**
     * Created on the first getInstance call and reused afterwards; the static helpers reach the
     * held match through it.
     */
    private static GameStateManager sharedManager = null;
    /**
     * When FeatureFlags.enabled is set, AI choices in the bidding and refine phases are computed
     * on one pass and stored here instead of being applied. They are applied on a later pass only
     * if hasPendingBid is true. applyBid and applyRefineBid clear these fields.
     */
    public boolean hasPendingBid = false;
    public PlayerBidResult pendingBidResult = null;
    public PlayerData.PLayerMode pendingMode = PlayerData.PLayerMode.PLAYER_MODE_NONE;
    /**
     * Holds match.turnIndex from the pass on which the pending AI choice was computed; -1 means
     * none has been recorded yet.
     */
    public int pendingBidTurn = -1;

    // human index: this player's index in the match info; player index: its index in the match data
    public int humanIndex;
    /**
     * Set on each processMatchData pass. It is compared with match.turnIndex to decide whether
     * this is the local turn and whether publishData asks for the match to be stored.
     */
    public int playerIndex;

    /**
     * The current state. setMatch replaces it with a clone. Action methods clone it before
     * changing it, so the held copy keeps the pre-action state until the published result comes
     * back through dataReceiver or publishData.
     */
    public MatchData match = null;

    /**
     * Returns null in every case; no key is built here.
     */
    public static String getDefaultKey() {

        return null;
    }

    // finished states of the turn-based match
    public static boolean isMatchOver() {
        // With no turn-based match (offline play), the game is reported as not over; only the
        // canceled, complete and expired statuses count as over.
        TurnBasedMatch onlineMatch = MatchInfoProvider.INSTANCE.getMatch();
        if (onlineMatch == null) {
            return false;
        }
        int status = onlineMatch.getStatus();
        Log.d("GameStateManager", "match status : " + status);
        return status == TurnBasedMatch.MATCH_STATUS_CANCELED || status == TurnBasedMatch.MATCH_STATUS_COMPLETE || status == TurnBasedMatch.MATCH_STATUS_EXPIRED;
    }

    /**
     * Keeps c so that later broadcasts and storage calls have a Context. Each receiver is
     * unregistered before it is registered again, so calling this again with the same receiver, or
     * for the single dataReceiver field, does not add a second registration.
     */
    public void register(final Context c, final BroadcastReceiver receiver) {

        context = c;

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(c);

        lbm.unregisterReceiver(receiver);

        // The UI receiver gets the refresh, pulya, declined-outcome and pending-data actions. It
        // does not get match updates; dataReceiver handles those.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh_ui");
        intentFilter.addAction("show_pulya");
        intentFilter.addAction("outcome_declined");
        intentFilter.addAction("data_pending");

        lbm.registerReceiver(receiver, intentFilter);

        // A separate filter, so "data_updated" reaches only dataReceiver, which feeds the state
        // machine.
        intentFilter = new IntentFilter();
        intentFilter.addAction("data_updated");

        lbm.unregisterReceiver(dataReceiver);
        lbm.registerReceiver(dataReceiver, intentFilter);
    }

    private Context context;

    /**
     * Entry point of the processing loop: both paths of publishData end in this receiver, which
     * sets the match, may save it, and then runs processMatchData on it.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().contentEquals("data_updated")) {
                MatchData newMatch = intent.getParcelableExtra("match_data");
                // A missing extra reads as false, so broadcasts without the flag never trigger a
                // save.
                boolean mustStore = intent.getBooleanExtra("need_to_store_match_data", false);
                // The held match is replaced before saving, because storeGame reads it through
                // getInstance().match.
                setMatch(newMatch);
                // Saving needs a stored context, so it is skipped if register has not run yet.
                if(mustStore && newMatch != null) {
                    if(GameStateManager.this.context != null) {
                        Log.d("GameStateManager", "storing from data updated receiver");
                        GameStateManager.storeGame(GameStateManager.this.context);
                    }
                }
                // Runs even when newMatch is null; processMatchData then returns straight away.
                processMatchData();
            }
        }
    };

    /**
     * Lazily creates the single instance; every caller, static helpers included, shares its match
     * and pending fields.
     */
    public static GameStateManager getInstance() {
        if(sharedManager == null) {
            sharedManager = new GameStateManager();
        }
        return sharedManager;
    }

    /**
     * null clears the match; anything else is stored as a clone, so later changes to m do not
     * reach the held state. If cloning throws, the previous match stays in place.
     */
    public void setMatch(MatchData m) {
        if(m == null) {
            match = null;
        } else {
            try {
                match = m.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The card is legal unless it leaves a candidate suit the current player still holds.
     * Candidates are the lead (or restricted) set, then the alpha set. Example: lead set 1, alpha
     * set 3, card of set 2. The card differs from set 1, so if the player holds set 1 the hint
     * names set 1. Otherwise, since 2 differs from 3, the hint names set 3 if the player holds it.
     * A card of set 3 played while lacking set 1 gets no hint and is legal.
     */
    public PlayerMoveValidityResult validateMove(String moveCardSymbol) {
        if(moveCardSymbol == null) {
            return new PlayerMoveValidityResult(false, null);
        }
        // null when nothing has been led and no restricted set applies; any card is then legal.
        ArrayList<Integer> cardSets = findCardSetCandidates(match);

        int suitIndex = CardText.suitIndex(moveCardSymbol);
        SpannableString hintPrefix = null;
        if(cardSets != null) {
            Integer cardSet1 = cardSets.get(0);
            Integer cardSet2 = cardSets.get(1);

            // A card matching the first candidate is accepted without checking the second.
            if (suitIndex != cardSet1) {
                if (match.currentPlayerHasCardSet(cardSet1)) {
                    hintPrefix = CardText.suitSymbol(cardSet1);
                } else if (suitIndex != cardSet2 && match.currentPlayerHasCardSet(cardSet2)) {
                    hintPrefix = CardText.suitSymbol(cardSet2);
                }
            }
        }
        // With no hint, the move is legal.
        if(hintPrefix == null) {
            return new PlayerMoveValidityResult(true, null);
        }

        String hintString = "Допустимая масть для хода: ";
        // TextUtils.concat keeps the spans of the suit symbol, so the styled symbol follows the
        // fixed hint text.
        return new PlayerMoveValidityResult(false, TextUtils.concat(hintString, hintPrefix));
    }

    /**
     * Plays a card for the seat whose turn it is and works out who acts next. Only the three
     * card-play modes are accepted; any other mode is logged and nothing is published.
     */
    public void makeMove(String moveCardSymbol) {
        MatchData nextMatch = null;
        try {
            nextMatch = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        if(nextMatch.gameMode != MatchData.GameMode.GameModeGame && nextMatch.gameMode != MatchData.GameMode.GameModePasses && nextMatch.gameMode != MatchData.GameMode.GameModeMiser) {
            Log.e("GameStateManager", "unexpected game state!");
            return;
        }
        // The next seat is computed before registerMove changes the table, because the skip check
        // below uses the number of cards already on the table.
        int nextTurnIndex = TurnMath.nextIndex(nextMatch.turnIndex);
        if(nextMatch.gameMode == MatchData.GameMode.GameModeGame) {
            int skipPlayer = nextMatch.getSkipPlayerIndex();
            if(nextMatch.players.get(nextMatch.turnIndex).mode == PlayerData.PLayerMode.PLAYER_MODE_VIST)
            {
                if(skipPlayer >= 0) {
                    // (roundStarterIndex + cards already played) % 3 is the seat due to play in
                    // table order. Example: starter 2 with one card down gives seat 0. If the
                    // vister is acting and seat 0 is the skipping seat, the turn moves to the seat
                    // after seat 0.
                    if(skipPlayer == (nextMatch.table.roundStarterIndex + nextMatch.table.cardsPlay.size()) % 3)
                        nextTurnIndex = TurnMath.nextIndex(skipPlayer);
                }
            }
            // In a played game a skipping seat does not receive the turn; it goes to the seat in
            // vist mode instead.
            if(nextMatch.players.get(nextTurnIndex).mode == PlayerData.PLayerMode.PLAYER_MODE_SKIP) {
                nextTurnIndex = nextMatch.getPlayerWithMode(PlayerData.PLayerMode.PLAYER_MODE_VIST);
            }
        }
        // The card is recorded on the clone before the new turn index is set, and the whole result
        // goes out in one publish.
        nextMatch.registerMove(moveCardSymbol);
        nextMatch.turnIndex = nextTurnIndex;
        publishData(nextMatch);
    }



    /**
     * Called for every received state. It works out the local player's seat, whether this is its
     * own turn or the turn of an AI seat it controls, and whether the online turn agrees. It then
     * performs at most one phase step through the switch below. Each step publishes a new state,
     * which comes back here, so the match advances one step per pass.
     */
    public void processMatchData() {

        // No match has been received or restored yet, so there is nothing to act on.
        if(match == null)
            return;

        MatchData.GameMode gameMode = match.gameMode;

        Log.d("GameStateManager", "processing data, turn " + match.turnIndex + ", mode " + match.gameMode.name() + ", round started by " + match.table.roundStarterIndex + ", dealer : " + match.dealerIndex);

        MatchInfoProvider matchInfo = MatchInfoProvider.INSTANCE;

        if(matchInfo.isOnline()) {
            Log.d("GameStateManager", "online matchId : " + matchInfo.getMatch().getMatchId());
        }

        // Run only offline; online matches skip checkHumanPresent.
        if(!matchInfo.isOnline()) {
            match.checkHumanPresent();
        }

        humanIndex = matchInfo.getMyIndex();

        // During the handshake the seat equals the human index; later phases map the human index
        // to a seat through the match.
        int playerIndex = (gameMode == MatchData.GameMode.GameModeHandshake) ? humanIndex : match.getPlayerIndexByHumanIndex(humanIndex);

        this.playerIndex = playerIndex;

        boolean isMyTurn = (match.turnIndex == this.playerIndex);

        // The match data says it is our turn but the online match does not. The pass stops here
        // without acting or refreshing the UI.
        if(isMyTurn && matchInfo.getCurrentPlayerIndex() != humanIndex) {
            Log.d("GameStateManager", String.format("turn mismatch : %d != %d", matchInfo.getCurrentPlayerIndex(), humanIndex));
            return;
        }

        // An AI seat is handled on this device only when the match marks it as controlled by this
        // player's seat.
        boolean aiTakingOver = match.isAIPlayer(match.turnIndex) && match.isAIPlayerControlledByPlayer(match.turnIndex, this.playerIndex);

        // Diagnostic only; no action depends on this check.
        if((isMyTurn || aiTakingOver) && matchInfo.getCurrentPlayerIndex() != humanIndex) {
            Log.d("GameStateManager", "turn mismatch!");
        }

        // After the handshake, if the online turn is this human's but the match data gives the
        // turn to a seat we neither hold nor control, this device takes that turn as an AI turn
        // and plays for the seat.
        if(!isMyTurn && !aiTakingOver && match.gameMode.ordinal() > MatchData.GameMode.GameModeHandshake.ordinal() && matchInfo.getCurrentPlayerIndex() == humanIndex) {
            if(!match.isAIPlayer(match.turnIndex)) {
                Log.d("GameStateManager", "dodged automove stuff");
            }
            aiTakingOver = true;
            Log.d("GameStateManager", "recaptured a turn from " + match.turnIndex);
        }
        Log.d("GameStateManager", String.format("\nturn index: %d, my human index: %d, move number: %d", match.turnIndex, humanIndex, match.moveNumber));
        Log.d("GameStateManager", String.format("isMyTurn : %s", isMyTurn ? "yes" : "no"));
        Log.d("GameStateManager", String.format("isMyAITurn : %s", aiTakingOver ? "yes" : "no"));
        if(MatchInfoProvider.INSTANCE.isOnline()) {
            Log.d("GameStateManager", String.format("matchInfo current player : %d", MatchInfoProvider.INSTANCE.getCurrentPlayerIndex()));
        }

        // The own-turn mismatch has already returned above, so this catches an AI seat acting
        // while the online turn sits with someone else. The UI is refreshed and nothing else
        // happens.
        if((isMyTurn || aiTakingOver) && match.gameMode.ordinal() > MatchData.GameMode.GameModeHandshake.ordinal() && matchInfo.getCurrentPlayerIndex() != humanIndex) {
            Log.d("GameStateManager", "turn is recaptured by another player");
            sendRefreshUi();
            return;
        }

        // Local profile data is copied into the match only on this player's own turn.
        if(isMyTurn) {
            PlayerStorage.fillPlayerData(context, match);
        }

        switch (gameMode) {
            // A fresh match starts its dealer flow from the dealer it already carries, whoever's
            // turn it is.
            case GameModeNone:
                assignDealer(match.dealerIndex);
                break;
            case GameModeHandshake: {
                sendRefreshUi();
                Log.d("GameStateManager", "handshake, " + (isMyTurn ? "my turn" : "not my turn"));
                if (isMyTurn) {
                    // The handshake moves on only from seat 0's own turn, so exactly one device
                    // starts the dealer assignment.
                    if(playerIndex == 0) {
                        Log.d("GameStateManager", "handshake done, sending to pre-dealer");
                        assignDealer(match.dealerIndex);
                    }
                }
                break;
            }
            case GameModeSendToPreDealer: {
                sendRefreshUi();
                if(aiTakingOver || isMyTurn) {
                    // A random value is picked and the match moves from the pre-dealer step to the
                    // dealer step.
                    int preDealerIndex = TurnMath.randomIndex(31);
                    sendToDealer(preDealerIndex);
                }
                break;
            }
            case GameModeSendToDealer: {
                sendRefreshUi();
                if(aiTakingOver || isMyTurn) {
                    // The acting dealer deals fresh hands and starts the dealing phase.
                    ArrayList<String> hands = createDealtHands();
                    startDealing(hands, isMyTurn, aiTakingOver);
                }
                break;
            }
            case GameModeDealing: {
                sendRefreshUi();
                if (isMyTurn || aiTakingOver) {
                    // Each seat takes a dealing pass with no new hands until the turn is back at
                    // the dealer. Then applyBid with mode NONE and bid 0 moves the seat after the
                    // dealer into bidding and makes it the round starter.
                    if(match.turnIndex == match.dealerIndex)
                    {
                        applyBid(PlayerData.PLayerMode.PLAYER_MODE_NONE, 0); // move to pick a game
                    } else {
                        startDealing(null, isMyTurn, aiTakingOver);
                    }
                }
                break;
            }
            case GameModePickAGame: {
                // Human bids come from the UI through placeBid; only AI seats bid here. With the
                // feature flag on, the first pass only parks the decision and leaves hasPendingBid
                // false.
                if(aiTakingOver) {
                    if (FeatureFlags.enabled) {
                        if (hasPendingBid && pendingBidResult != null) {
                            applyBid(pendingBidResult.mode, pendingBidResult.bid);
                        } else {
                            PlayerBidResult bidResult = AiHelper.decideBid(match, false);
                            pendingBidResult = bidResult;
                            hasPendingBid = false;
                            pendingBidTurn = match.turnIndex;
                        }
                    } else {
                        PlayerBidResult bidResult = AiHelper.decideBid(match, false);
                        applyBid(bidResult.mode, bidResult.bid);
                    }
                }
                sendRefreshUi();
                break;
            }
            case GameModePrikupDisplay: {
                Log.d("GameStateManager", "not sending ui refresh before dataUpdated, turn " + match.turnIndex);
                sendRefreshUi();
                // The acting seat, human or AI, moves the prikup display one seat on, or finishes
                // it at the game player.
                if (isMyTurn || aiTakingOver) {
                    finishPrikupDisplay();
                }
                break;
            }
            case GameModeGameDrop: {
                sendRefreshUi();
                // A human discard comes from the UI through dropCards2; an AI seat discards the
                // suggested cards.
                if(aiTakingOver) {
                    ArrayList<String> cards = AiHelper.suggestDiscards(match);
                    dropCards2(cards);
                }
                break;
            }
            case GameModeMiserDrop: {
                sendRefreshUi();
                if(aiTakingOver) {
                    ArrayList<String> cards = AiHelper.suggestDiscards(match);
                    dropCards2(cards);
                }
                break;
            }
            case GameModeRefine: {
                if (aiTakingOver) {
                    // A nonzero gameBid marks the game player, who refines its bid. A defender's
                    // gameBid is reset to 0 when its mode is chosen.
                    if (match.players.get(match.turnIndex).gameBid != 0) {
                        PlayerBidResult bidResult = AiHelper.decideBid(match, true);
                        applyRefineBid(bidResult.bid);
                    } else {
                        // The AI defender starts from VIST. If another seat already holds VIST or
                        // HALF_VIST, it drops to SKIP.
                        PlayerData.PLayerMode playerMode = PlayerData.PLayerMode.PLAYER_MODE_VIST;
                        if (match.getPlayerWithMode(PlayerData.PLayerMode.PLAYER_MODE_VIST) >= 0) {
                            playerMode = PlayerData.PLayerMode.PLAYER_MODE_SKIP;
                        }

                        if (match.getPlayerWithMode(PlayerData.PLayerMode.PLAYER_MODE_HALF_VIST) >= 0) {
                            playerMode = PlayerData.PLayerMode.PLAYER_MODE_SKIP;
                        }

                        // decideVist settles the choice. No gives SKIP. HalfVistOnly gives
                        // HALF_VIST only for seat (gamePlayer+2)%3 with a target below 8. Example:
                        // game player 1 and seat 0 with target 7 gives HALF_VIST; target 8 gives
                        // SKIP.
                        if(playerMode == PlayerData.PLayerMode.PLAYER_MODE_VIST) {
                            CanVist canVist = AiHelper.decideVist(match);
                            if(canVist == CanVist.No) {
                                playerMode = PlayerData.PLayerMode.PLAYER_MODE_SKIP;
                            } else if(canVist == CanVist.HalfVistOnly) {
                                int gamePlayerIndex = match.getGamePlayerIndex();
                                if(match.turnIndex == (gamePlayerIndex + 2) % 3) {
                                    if(match.currentGameTargetTakes() < 8) {
                                        playerMode = PlayerData.PLayerMode.PLAYER_MODE_HALF_VIST;
                                    } else {
                                        playerMode = PlayerData.PLayerMode.PLAYER_MODE_SKIP;
                                    }
                                } else {
                                    playerMode = PlayerData.PLayerMode.PLAYER_MODE_SKIP;
                                }
                            } else if(canVist == CanVist.Yes) {
                                playerMode = PlayerData.PLayerMode.PLAYER_MODE_VIST;
                            }
                        }


                        // With the flag on, a freshly chosen mode is parked unless a pending mode
                        // is already flagged. In that case the parked mode is applied, not the one
                        // just computed.
                        if (FeatureFlags.enabled) {
                            if (pendingMode == PlayerData.PLayerMode.PLAYER_MODE_NONE || !hasPendingBid) {
                                pendingMode = playerMode;
                                hasPendingBid = false;
                                pendingBidTurn = match.turnIndex;
                            } else {
                                applyRefineBid(pendingMode.ordinal());
                            }
                        } else {
                            // The mode is passed as its ordinal and applyRefineBid reads it back
                            // with values()[index], so reordering PLayerMode changes which mode is
                            // applied.
                            applyRefineBid(playerMode.ordinal());
                        }
                    }
                }
                sendRefreshUi();

                break;
            }
            case GameModeGame: {
                sendRefreshUi();

                // A full trick ends the step: the round is evaluated and published before any
                // outcome offer or AI move is looked at.
                if ((isMyTurn || aiTakingOver) && isRoundComplete(match)) {
                    publishSnapshot();
                    break;
                }

                if((isMyTurn || aiTakingOver) && match.proposedOutcome() != OutcomeType.OutcomeNone) {
                    // At the game player's turn a pending offer is settled. If it was not
                    // declined, it is applied and the round is evaluated and published. If it was
                    // declined, the offer is cleared only on the held match, "outcome_declined" is
                    // broadcast, and an AI game player goes on to play a card below.
                    if (match.turnIndex == match.getGamePlayerIndex()) {
                        if (!match.isProposedOutcomeDeclined()) {
                            match.applyProposedOutcome();
                            publishData(EvalHelper.evaluateRound(match));
                            break;
                        } else {
                            // reset and show refresh ui
                            match.setProposedOutcome(OutcomeType.OutcomeNone);
                            sendOutcomeDeclined();
                        }
                    }
                    else if (match.turnIndex == match.getPlayerWithMode(PlayerData.PLayerMode.PLAYER_MODE_VIST)) {
                        if(aiTakingOver) {
                            OutcomeType proposedOutcome = match.proposedOutcome();
                            if(proposedOutcome == OutcomeType.OutcomeAllToVister) {
                                giveTurnToPlayer();
                            } else if(proposedOutcome == OutcomeType.OutcomeAllToPlayer) {
                                if(canMakeMove()) {
                                    giveTurnToPlayer();
                                } else {
                                    declineOutcome();
                                }
                            }
                        }
                        break;
                    }
                }
                if(aiTakingOver) {
                    // Reached with no open offer, or after a declined offer has been cleared at
                    // the game player's turn.
                    makeMove(AiHelper.chooseGameMove(match));
                }
                break;
            }
            case GameModePasses: {
                sendRefreshUi();

                // Passes and miser follow the same order as a played game: a complete trick is
                // evaluated first, and only otherwise does an AI seat play a card.
                if ((isMyTurn || aiTakingOver) && isRoundComplete(match)) {
                    publishSnapshot();
                    break;
                }
                if(aiTakingOver) {
                    makeMove(AiHelper.choosePassCard(match));
                }
                break;
            }
            case GameModeMiser: {
                sendRefreshUi();

                if ((isMyTurn || aiTakingOver) && isRoundComplete(match)) {
                    publishSnapshot();
                    break;
                }

                if(aiTakingOver) {
                    makeMove(AiHelper.chooseMisereMove(match));
                }
                break;
            }
            case GameModeRoundFinished: {
                // Only the local player's own turn refreshes the UI here; AI seats move the round
                // on without a refresh.
                if(isMyTurn) {
                    sendRefreshUi();
                }
                if(isMyTurn || aiTakingOver) {
                    // Every seat, human or AI, gets one finishRound pass as the turn goes round.
                    finishRound(isMyTurn, aiTakingOver);
                }
                break;
            }
            case GameModeGameFinished: {
                if(isMyTurn) {
                    sendRefreshUi();
                }
                if(isMyTurn || aiTakingOver) {
                    // Like the round end; finishGame ends in the quit state once the turn is back
                    // at the round starter.
                    finishGame(isMyTurn);
                }
                break;
            }
            case GameModeQuit: {
                // Nothing more to act on; the UI is only brought up to date.
                sendRefreshUi();
                break;
            }
            default:
                break;
        }
    }

    private void sendOutcomeDeclined() {
        // Carries no match data; the receiver has to read the state it needs elsewhere.
        Intent intent = new Intent("outcome_declined");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * True once three or more cards are on the table and the player given by getActingPlayer is
     * the round starter again, meaning the trick has gone all the way round.
     */
    public boolean isRoundComplete(MatchData _match) {
        PlayerData currentPlayer = _match.getActingPlayer();
        return currentPlayer.turnIndex == _match.table.roundStarterIndex && _match.table.cardsPlay.size() >= 3;
    }

    /**
     * Runs once per seat after a round. Ratings are collected once. The local player's gold is
     * adjusted so that only its current loss stays locked: score times vistPrice, clamped to 0
     * when not negative. Example: score -4 at price 10 gives -40. With -20 locked before, +20 is
     * returned and -40 taken, a net change of -20. A positive score locks 0 and releases
     * everything. The turn then passes on, or, back at the starter, the next deal begins.
     */
    private void finishRound(boolean isMyTurn, boolean isMyAITurn) {
        MatchData newMatch = null;
        try {
            newMatch = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        MatchData.GameMode gameMode = newMatch.gameMode;
        // RoundFinished is accepted along with the play modes; anything else is logged and nothing
        // is published.
        if(gameMode != MatchData.GameMode.GameModeGame && gameMode != MatchData.GameMode.GameModePasses && gameMode != MatchData.GameMode.GameModeMiser && gameMode != MatchData.GameMode.GameModeRoundFinished) {
            Log.e("GameStateManager", "unexpected game state!");
            return;
        }

        // Checked first, so collection happens on the first pass only and the rating each seat
        // adds comes from that one collection.
        if(!newMatch.ratingsCollected()) {
            newMatch.collectRatings();
        }
        // Only the local human's own pass changes its rating and gold; AI passes skip
        // PlayerStorage entirely.
        if(isMyTurn) {
            Log.d("GameStateManager", String.format("adding rating: %.1f", newMatch.players.get(playerIndex).energyMult));
            PlayerStorage.addRating(context, newMatch.players.get(playerIndex).energyMult);
            ArrayList<Integer> scores = ScoreCalculator.calcRoundScores(newMatch, true);
            int newLocked = ( scores.get(playerIndex) * newMatch.vistPrice );
            int previouslyLocked = newMatch.players.get(playerIndex).lockedSum();
            Log.d("GameStateManager", String.format("releasing locked %d, locking %d for player at index %d", previouslyLocked, newLocked, playerIndex));
            newLocked = newLocked >= 0 ? 0 : newLocked; // only losses stay locked
            PlayerStorage.addGold(context, -previouslyLocked);
            PlayerStorage.addGold(context, newLocked);
            newMatch.players.get(playerIndex).setLockedSum(newLocked);
        }
        // The turn is back at the starter, so the next deal is set up: the dealer moves on one
        // seat, the turn goes to the seat before the new dealer, and energy multipliers are reset
        // for the fresh rating cycle.
        if(newMatch.turnIndex == newMatch.table.roundStarterIndex) {
            if(isMyTurn) {
                sendShowPulya(newMatch);
            }
            newMatch.dealerIndex = TurnMath.nextIndex(newMatch.dealerIndex);
            newMatch.turnIndex = TurnMath.previousIndex(newMatch.dealerIndex);
            newMatch.registerRoundStart(MatchData.GameMode.GameModeSendToPreDealer);
            newMatch.table.resetLastRound();
            newMatch.table.resetLastRoundHistory();
            for(int ix = 0; ix < newMatch.players.size(); ix++) {
                newMatch.players.get(ix).energyMult = 0.0f;
            }
        } else {
            if(isMyTurn) {
                sendShowPulya(newMatch);
            }
            // Not back at the starter yet, so the next seat gets its own finishRound pass.
            newMatch.turnIndex = TurnMath.nextIndex(newMatch.turnIndex);
            newMatch.table.resetLastRound();
            newMatch.table.resetLastRoundHistory();
        }
        publishData(newMatch);
    }
    /**
     * Like finishRound, but scores are computed with false and not clamped, so a positive result
     * is also stored as the locked sum. When the turn is back at the starter, only the local
     * player's own pass publishes, switching to GameModeQuit with turn 0. An AI pass at that point
     * publishes nothing.
     */
    private void finishGame(boolean isMyTurn) {
        MatchData newMatch = null;
        try {
            newMatch = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        MatchData.GameMode gameMode = newMatch.gameMode;
        if(gameMode != MatchData.GameMode.GameModeGame && gameMode != MatchData.GameMode.GameModePasses && gameMode != MatchData.GameMode.GameModeMiser && gameMode != MatchData.GameMode.GameModeGameFinished) {
            Log.e("GameStateManager", "unexpected game state!");
            return;
        }

        if(!newMatch.ratingsCollected()) {
            newMatch.collectRatings();
        }
        if(isMyTurn) {

            Log.d("GameStateManager", String.format("adding rating: %.1f", newMatch.players.get(playerIndex).energyMult));
            PlayerStorage.addRating(context, newMatch.players.get(playerIndex).energyMult);
            ArrayList<Integer> scores = ScoreCalculator.calcRoundScores(newMatch, false);
            int newLocked = (scores.get(playerIndex) * newMatch.vistPrice );
            int previouslyLocked = newMatch.players.get(playerIndex).lockedSum();
            Log.d("GameStateManager", String.format("releasing locked %d, locking %d for player at index %d", previouslyLocked, newLocked, playerIndex));
            PlayerStorage.addGold(context, -previouslyLocked);
            PlayerStorage.addGold(context, newLocked);
            newMatch.players.get(playerIndex).setLockedSum(newLocked);

        }
        if(newMatch.turnIndex == newMatch.table.roundStarterIndex) {
            if(isMyTurn) {
                sendShowPulya(newMatch);
            }
            newMatch.table.resetLastRound();
            newMatch.table.resetLastRoundHistory();
            if(isMyTurn) {
                newMatch.gameMode = MatchData.GameMode.GameModeQuit;
                newMatch.turnIndex = 0;
                publishData(newMatch);
            }
        } else {
            if(isMyTurn) {
                sendShowPulya(newMatch);
            }
            newMatch.turnIndex = TurnMath.nextIndex(newMatch.turnIndex);
            newMatch.table.resetLastRound();
            newMatch.table.resetLastRoundHistory();
            publishData(newMatch);
        }
    }

    /**
     * Starts a deal sequence: the given dealer is set, the turn goes to the seat before it for the
     * pre-dealer step, and energy multipliers are reset to 0 so startDealing will charge energy
     * again.
     */
    private void assignDealer(int dealerIndex) {
        MatchData newMatch = null;
        try {
            newMatch = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        newMatch.dealerIndex = dealerIndex;
        newMatch.turnIndex = TurnMath.previousIndex(dealerIndex);
        newMatch.gameMode = MatchData.GameMode.GameModeSendToPreDealer;
        for(int ix = 0; ix < newMatch.players.size(); ix++) {
            newMatch.players.get(ix).energyMult = 0.0f;
        }

        publishData(newMatch);
    }

    // three hands of ten cards plus the remaining two, each sorted by card number
    private ArrayList<String> createDealtHands() {
        // The deck is the 32 two-digit strings "00" to "31".
        ArrayList<String> handDatas = new ArrayList<>();
        ArrayList<String> cards = new ArrayList<>();
        for(int ix = 0; ix < 32; ix++) {
            cards.add(String.format("%02d", ix));
        }
        for(int playerIndex = 0; playerIndex < 3; playerIndex++) {
            String handData = "";
            for (int cardIndex = 0; cardIndex < 10; cardIndex++) {

                // Each drawn card is removed from the pool, so a card cannot be dealt twice; three
                // hands of ten leave two cards for the last entry.
                int rnd = TurnMath.randomIndex(cards.size() - 1);
                String s = cards.get(rnd);
                // remove(Object) removes by value, and the strings are unique, so exactly the
                // drawn card leaves the pool.
                cards.remove(s);
                handData += s;
                // Cards are separated by ";" with no trailing separator.
                if(cardIndex < 9) {
                    handData += ";";
                }
            }
            handDatas.add(handData);
        }
        handDatas.add(TextUtils.join(";", cards));
        for(int ix = 0; ix < handDatas.size(); ix++) {
            String handData = handDatas.get(ix);
            String[] cardsArray = handData.split(";");

            // Cards are compared as numbers. Example: "17;03;09" becomes "03;09;17".
            Arrays.sort(cardsArray, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    Integer lhs_number = Integer.valueOf(lhs);
                    Integer rhs_number = Integer.valueOf(rhs);
                    return lhs_number.compareTo(rhs_number);
                }
            });

            String sortedHandData = TextUtils.join(";", cardsArray);
            handDatas.set(ix, sortedHandData);
        }
        return handDatas;
    }

    /**
     * A UI-triggered deal, handled as the local player's own turn, with freshly shuffled hands.
     */
    public void startDealRound() {
        ArrayList<String> handDatas = createDealtHands();
        startDealing(handDatas, true, false);
    }

    /**
     * Handles the refine step for the seat to move, according to its position relative to the game
     * player: the game player sets its bid, the seat after it picks a mode, and the seat before it
     * picks a mode and may start play. Pending AI fields are cleared whichever branch runs.
     */
    public void applyRefineBid(int index) // bid of the game player, otherwise a player mode ordinal
    {
        MatchData nextMatch = null;
        try {
            nextMatch = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        if(nextMatch.gameMode != MatchData.GameMode.GameModeRefine) {
            Log.e("GameStateManager", "unexpected game state!");
            return;
        }
        pendingMode = PlayerData.PLayerMode.PLAYER_MODE_NONE;
        hasPendingBid = false;

        int gamePlayerIndex = nextMatch.getGamePlayerIndex();
        int playerIndex = nextMatch.turnIndex;
        // The game player's refined bid is stored, the turn moves to the next seat, and
        // half-vister marks are reset.
        if(playerIndex == gamePlayerIndex) {
            nextMatch.players.get(playerIndex).gameBid = index;
            nextMatch.turnIndex = TurnMath.nextIndex(nextMatch.turnIndex);
            nextMatch.resetHalfVisters();
        } else if(TurnMath.previousIndex(playerIndex) == gamePlayerIndex) {
            // index must be a valid PLayerMode ordinal; any other value makes values()[index]
            // throw.
            PlayerData.PLayerMode mode = PlayerData.PLayerMode.values()[index];
            nextMatch.players.get(nextMatch.turnIndex).mode = mode;
            nextMatch.players.get(nextMatch.turnIndex).gameBid = 0;
            int nextPlayerIndex = TurnMath.nextIndex(nextMatch.turnIndex);
            PlayerData nextPlayer = nextMatch.players.get(nextPlayerIndex);
            if(nextPlayer.mode == PlayerData.PLayerMode.PLAYER_MODE_HALF_VIST)
            {
                if(mode != PlayerData.PLayerMode.PLAYER_MODE_VIST) {
                    publishSnapshot();
                    return;
                }
                // When VIST meets a half-vister, that seat is flagged and set to SKIP. Play starts
                // from the seat after the dealer, or from the vister if that seat skips.
                nextPlayer.setHalfVisterFlag(true);
                nextPlayer.mode = PlayerData.PLayerMode.PLAYER_MODE_SKIP; // mark half vister players as skipped;
                nextMatch.turnIndex = TurnMath.nextIndex(nextMatch.dealerIndex);
                nextMatch.registerRoundStart(MatchData.GameMode.GameModeGame);
                if(nextMatch.players.get(nextMatch.turnIndex).mode == PlayerData.PLayerMode.PLAYER_MODE_SKIP) {
                    int vister = nextMatch.getPlayerWithMode(PlayerData.PLayerMode.PLAYER_MODE_VIST);
                    nextMatch.turnIndex = vister;
                }
            } else {
                nextMatch.turnIndex = nextPlayerIndex;
            }
        } else if(TurnMath.nextIndex(nextMatch.turnIndex) == gamePlayerIndex) {
            PlayerData.PLayerMode mode = PlayerData.PLayerMode.values()[index];
            nextMatch.players.get(nextMatch.turnIndex).mode = mode;
            nextMatch.players.get(nextMatch.turnIndex).gameBid = 0;
            if(nextMatch.players.get(nextMatch.turnIndex).mode == PlayerData.PLayerMode.PLAYER_MODE_SKIP && nextMatch.players.get(TurnMath.nextIndex(gamePlayerIndex)).mode == PlayerData.PLayerMode.PLAYER_MODE_SKIP)
            {
                publishSnapshot();
                return;
            }
            if(mode == PlayerData.PLayerMode.PLAYER_MODE_HALF_VIST) {
                nextMatch.turnIndex = TurnMath.nextIndex(gamePlayerIndex);
            } else {
                nextMatch.turnIndex = TurnMath.nextIndex(nextMatch.dealerIndex);
                nextMatch.registerRoundStart(MatchData.GameMode.GameModeGame);

                if(nextMatch.players.get(nextMatch.turnIndex).mode == PlayerData.PLayerMode.PLAYER_MODE_SKIP) {
                    int vister = nextMatch.getPlayerWithMode(PlayerData.PLayerMode.PLAYER_MODE_VIST);
                    nextMatch.turnIndex = vister;
                }
            }
        }
        publishData(nextMatch);
    }

    /**
     * Marks the prikup bonus as applied. If takeAll is true, the turn seat gets 5 added to both
     * vist counters and the prikup cards are dropped through applyDrop, which publishes only in a
     * drop mode; the publish at the end is then skipped. Otherwise a bonus from the two prikup
     * cards is added for each neighbour against the turn seat.
     */
    public void applyPrikupResult(boolean takeAll) {

        MatchData nextMatch = null;
        try {
            nextMatch = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        nextMatch.setPrikupBonusApplied(true);

        if(takeAll) {
            nextMatch.players.get(nextMatch.turnIndex).vistsLeft += 5;
            nextMatch.players.get(nextMatch.turnIndex).vistsRight += 5;
            applyDrop(nextMatch, new ArrayList<String>(nextMatch.table.cardsPrikup));
            return;
        } else {
            ArrayList<String> talonCards = new ArrayList<>(nextMatch.table.cardsPrikup);
            int talonCard0 = CardText.rankIndex(talonCards.get(0));
            int talonSuit0 = CardText.suitIndex(talonCards.get(0));
            int talonCard1 = CardText.rankIndex(talonCards.get(1));
            int talonSuit1 = CardText.suitIndex(talonCards.get(1));
            int bonus = 0;
            // Bonus by rank index: both 7 gives 15; same suit with 7 and 6 gives 10; same suit
            // with 6 and 5 gives 5; any single 7 gives 5; anything else gives 0. Example: ranks 7
            // and 3 in different suits give 5.
            if(talonCard0 == 7 && talonCard1 == 7) {
                bonus = 15;
            } else if((talonSuit0 == talonSuit1) && ((talonCard0 == 7 && talonCard1 == 6) || (talonCard0 == 6 && talonCard1 == 7))) {
                bonus = 10;
            } else if((talonSuit0 == talonSuit1) && ((talonCard0 == 6 && talonCard1 == 5) || (talonCard0 == 5 && talonCard1 == 6))) {
                bonus = 5;
            } else if(talonCard0 == 7 || talonCard1 == 7) {
                bonus = 5;
            }
            int leftPlayerIndex = TurnMath.nextIndex(nextMatch.turnIndex);
            int rightPlayerIndex = TurnMath.previousIndex(nextMatch.turnIndex);
            nextMatch.addVists(leftPlayerIndex, nextMatch.turnIndex, bonus);
            nextMatch.addVists(rightPlayerIndex, nextMatch.turnIndex, bonus);
        }
        publishData(nextMatch);
    }

    /**
     * The offer is set on the held match as well as the clone, so the refresh sent straight away
     * shows it. The turn then goes to the vister to answer.
     */
    public void proposeAllToVister() {
        MatchData nextMatch = null;
        try {
            nextMatch = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        match.setProposedOutcome(OutcomeType.OutcomeAllToVister);
        nextMatch.setProposedOutcome(OutcomeType.OutcomeAllToVister);
        int vister = nextMatch.getPlayerWithMode(PlayerData.PLayerMode.PLAYER_MODE_VIST);
        nextMatch.turnIndex = vister;
        sendRefreshUi();
        publishData(nextMatch);
    }

    /**
     * Same flow as the all-to-vister offer, with the all-to-player outcome.
     */
    public void proposeAllToPlayer() {
        MatchData nextMatch = null;
        try {
            nextMatch = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        match.setProposedOutcome(OutcomeType.OutcomeAllToPlayer);
        nextMatch.setProposedOutcome(OutcomeType.OutcomeAllToPlayer);
        int vister = nextMatch.getPlayerWithMode(PlayerData.PLayerMode.PLAYER_MODE_VIST);
        nextMatch.turnIndex = vister;
        sendRefreshUi();
        publishData(nextMatch);
    }

    /**
     * Accepts an offer by returning the turn to the game player, whose pass applies the outcome.
     * Online, publishData has already replaced match, so the refresh shows the new turn. Offline,
     * match changes only when the queued "data_updated" broadcast is delivered.
     */
    public void giveTurnToPlayer() {
        MatchData nextMatch = null;
        try {
            nextMatch = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        nextMatch.turnIndex = nextMatch.getGamePlayerIndex();
        publishData(nextMatch);
        sendRefreshUi();
    }

    /**
     * Flags the offer as declined and returns the turn to the game player. That seat's
     * processMatchData pass then clears the offer and broadcasts "outcome_declined".
     */
    public void declineOutcome() {
        MatchData nextMatch = null;
        try {
            nextMatch = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        nextMatch.setProposedOutcomeDeclined();
        int gamePlayerIndex = nextMatch.getGamePlayerIndex();
        nextMatch.turnIndex = gamePlayerIndex;
        publishData(nextMatch);
        sendRefreshUi();
    }

    /**
     * Maps the bid value to a mode: 0 is skip, 16 is miser, and 1 to 26 apart from 16 is a game.
     * Any other value is logged and ignored. Example: 7 gives GAME with bid 7.
     */
    public void placeBid(int value) {
        PlayerData.PLayerMode mode = null;
        if(value == 0) {
            mode = PlayerData.PLayerMode.PLAYER_MODE_SKIP;
        } else if(value == 16) {
            mode = PlayerData.PLayerMode.PLAYER_MODE_MISER;
        } else if(value >= 1 && value <= 26) {
            mode = PlayerData.PLayerMode.PLAYER_MODE_GAME;
        } else {
            Log.e("GameStateManager", "unexpected bid!");
            return;
        }
        applyBid(mode, value);
    }

    private void applyPassesGame(MatchData nextMatch) {
        // Play in passes opens from the seat after the dealer, and the passes-game counter is
        // increased.
        nextMatch.turnIndex = TurnMath.nextIndex(match.dealerIndex);
        nextMatch.registerRoundStart(MatchData.GameMode.GameModePasses);
        nextMatch.addPassesGamesNum();
        publishData(nextMatch);
    }

    /**
     * Records the mode and bid for the turn seat and asks the match which game has been settled.
     * Game or miser moves the turn to the seat after the game player and shows the prikup. Passes
     * starts a passes game. Otherwise bidding goes on.
     */
    private void applyBid(PlayerData.PLayerMode mode, int bid) {
        MatchData nextMatch = null;
        try {
            nextMatch = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        if(nextMatch.gameMode != MatchData.GameMode.GameModePickAGame && nextMatch.gameMode != MatchData.GameMode.GameModeDealing) {
            Log.e("GameStateManager", "unexpected game state!");
            return;
        }
        pendingBidResult = null;
        hasPendingBid = false;
        nextMatch.players.get(nextMatch.turnIndex).mode = mode;
        nextMatch.players.get(nextMatch.turnIndex).gameBid = bid;
        MatchData.GameMode gameMode = nextMatch.checkSelectedGame();
        int topBid = nextMatch.checkTopBid();
        if(gameMode == MatchData.GameMode.GameModeGame || gameMode == MatchData.GameMode.GameModeMiser) {
            nextMatch.turnIndex = TurnMath.nextIndex(nextMatch.getGamePlayerIndex());
            nextMatch.registerRoundStart(MatchData.GameMode.GameModePrikupDisplay);
        } else if(gameMode == MatchData.GameMode.GameModePasses) {
            applyPassesGame(nextMatch);
            return;
        } else {
            // On the first bid after dealing, the round starter becomes the seat after the bidder.
            // Later, a starter who has skipped hands that role to the current bidder.
            if (nextMatch.gameMode == MatchData.GameMode.GameModeDealing) {
                nextMatch.table.roundStarterIndex = TurnMath.nextIndex(nextMatch.turnIndex);
            } else if(nextMatch.players.get(nextMatch.table.roundStarterIndex).mode == PlayerData.PLayerMode.PLAYER_MODE_SKIP){
                nextMatch.table.roundStarterIndex = nextMatch.turnIndex;
            }
            nextMatch.turnIndex = TurnMath.nextIndex(nextMatch.turnIndex);
            PlayerData nextPlayer = nextMatch.players.get(nextMatch.turnIndex);
            // One skipping seat is stepped over unless it is the round starter, who still gets the
            // turn.
            if(nextPlayer.mode == PlayerData.PLayerMode.PLAYER_MODE_SKIP && nextPlayer.turnIndex != nextMatch.table.roundStarterIndex) {
                nextMatch.turnIndex = TurnMath.nextIndex(nextMatch.turnIndex);
            }
            nextMatch.gameMode = MatchData.GameMode.GameModePickAGame;

            // A bid above 16 outranks miser, so a seat holding miser is set to SKIP. Example: top
            // bid 17 with miser at seat 2 sets seat 2 to SKIP.
            if (topBid > 16) {
                if (nextMatch.getMiserPlayerIndex() >= 0) {
                    int miserIndex = nextMatch.getMiserPlayerIndex();
                    nextMatch.players.get(miserIndex).mode = PlayerData.PLayerMode.PLAYER_MODE_SKIP;
                }
            }
        }
        publishData(nextMatch);
    }

    /**
     * Works on a clone, so the held match is unchanged until the published result comes back.
     */
    public void dropCards2(ArrayList<String> cards) {

        MatchData nextMatch = null;
        try {
            nextMatch = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        applyDrop(nextMatch, cards);
    }

    /**
     * Valid only in the two drop modes; otherwise it logs and publishes nothing. The cards leave
     * the turn seat's hand and are recorded as dropped. A miser drop starts play from the seat
     * after the dealer. A game drop moves to refine without changing turnIndex here, so the game
     * player, whose gameBid is nonzero, refines first.
     */
    public void applyDrop(MatchData nextMatch, ArrayList<String> cards) {
        if(nextMatch.gameMode != MatchData.GameMode.GameModeGameDrop && nextMatch.gameMode != MatchData.GameMode.GameModeMiserDrop) {
            Log.e("GameStateManager", "unexpected game state!");
            return;
        }
        nextMatch.players.get(nextMatch.turnIndex).dropCards(cards);
        nextMatch.storeDroppedCards(cards);
        if(nextMatch.gameMode == MatchData.GameMode.GameModeMiserDrop) {
            nextMatch.turnIndex = TurnMath.nextIndex(nextMatch.dealerIndex);
            nextMatch.registerRoundStart(MatchData.GameMode.GameModeMiser);
        } else {
            nextMatch.registerRoundStart(MatchData.GameMode.GameModeRefine);
        }
        publishData(nextMatch);
    }

    /**
     * Each seat passes through once per deal, in the pre-dealer and dealer steps, to have its
     * energy and stake settled. The turn then moves on and the mode becomes Dealing. Hands are
     * applied only when handDatas is non-null, which happens at the dealer's pass.
     */
    private void startDealing(final ArrayList<String> handDatas, boolean isMyTurn, boolean isMyAITurn) {
        MatchData nextMatch = null;
        try {
            nextMatch = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        MatchData.GameMode gameMode = nextMatch.gameMode;
        if(gameMode != MatchData.GameMode.GameModeDealing && gameMode != MatchData.GameMode.GameModeSendToDealer) {
            Log.e("GameStateManager", "unexpected game state!");
            return;
        }

        PlayerData player = nextMatch.players.get(nextMatch.turnIndex);
        if(isMyTurn) {
            // Energy is charged once per deal, while the multiplier is still 0. The withdrawal is
            // the doubled vist price or, if less, all remaining energy. Example: energy 30 against
            // a doubled price of 40 withdraws 30 and sets the multiplier to 2.
            if (player.energyMult <= 0.0f) {
                long energy = PlayerStorage.getEnergy(context);
                int doubledVistPrice = BetValues.doubled(nextMatch.vistPrice);
                if (energy > 0) {
                    player.energyMult = 2.0f;
                    long toWithdraw = energy >= doubledVistPrice ? -doubledVistPrice : -energy;
                    PlayerStorage.addEnergy(context, toWithdraw);
                } else {
                    player.energyMult = 0.0f;
                }
                player.energy = PlayerStorage.getEnergy(context);

                int curr = nextMatch.vistPrice;

                long gold = PlayerStorage.getGold(context);
                ArrayList<Integer> newAmounts = BetValues.betAmounts(context, false, false);
                int newMax = -1;
                if(newAmounts.size() > 0) {
                    newMax = newAmounts.get(newAmounts.size() - 1);
                }

                int consts_limit = 150;
                // With gold below 150 times the price, the loop walks the allowed amounts from
                // largest to smallest. It takes each amount at or below the current price and
                // stops at the first that gold covers at BetValues.maxStake(). If none is covered,
                // the smallest amount visited remains. With enough gold, the price is only capped
                // at the largest allowed amount.
                if( gold < curr * consts_limit) {
                    for (int ix = newAmounts.size() - 1; ix >= 0; ix--) {
                        if (newAmounts.get(ix) <= curr) {
                            curr = newAmounts.get(ix);
                            if( gold >= curr * BetValues.maxStake()) {
                                break;
                            }
                        }
                    }
                    nextMatch.vistPrice = curr;
                } else if(curr > newMax) {
                    nextMatch.vistPrice = newMax;
                }
            }
        } else if (isMyAITurn) {
            // AI seats are charged the doubled price on their in-match energy field, not from
            // PlayerStorage.
            player.energyMult = 2.0f;
            player.energy = player.energy - BetValues.doubled(nextMatch.vistPrice);

        }
        player.setResultsString(null);
        nextMatch.turnIndex = TurnMath.nextIndex(nextMatch.turnIndex);
        nextMatch.gameMode = MatchData.GameMode.GameModeDealing;
        if (handDatas != null) {
            nextMatch.applyDealingData(handDatas);
        }

        publishData(nextMatch);

    }

    /**
     * Each seat in turn passes the prikup display on. At the game player, the prikup is added to
     * its hand, and it enters the miser drop if it is the miser player, otherwise the game drop.
     */
    private void finishPrikupDisplay() {
        MatchData nextMatch = null;
        try {
            nextMatch = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        if(nextMatch.gameMode != MatchData.GameMode.GameModePrikupDisplay) {
            Log.e("GameStateManager", "unexpected game state!");
            return;
        }

        if(nextMatch.turnIndex == nextMatch.getGamePlayerIndex()) {
            Log.d("GameStateManager", "prikup display done, turn " + nextMatch.turnIndex);
            nextMatch.addPrikupToPlayer(nextMatch.turnIndex);
            nextMatch.registerRoundStart(nextMatch.turnIndex == nextMatch.getMiserPlayerIndex() ? MatchData.GameMode.GameModeMiserDrop : MatchData.GameMode.GameModeGameDrop);
        } else {
            nextMatch.turnIndex = TurnMath.nextIndex(nextMatch.turnIndex);
        }
        publishData(nextMatch);
    }

    /**
     * Broadcasts a clone, so UI receivers cannot change the held match. It needs a non-null match
     * and a stored context.
     */
    private void sendRefreshUi() {

        MatchData matchCopy = null;
        try {
            matchCopy = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("refresh_ui");
        intent.putExtra("match_data", matchCopy);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The parameter hides the field; the given match object is attached as it is, without a clone.
     */
    private void sendShowPulya(MatchData match) {
        Log.d("GameStateManager", "sending need_to_show_pulya");

        Intent intent = new Intent("show_pulya");

        intent.putExtra("match_data", match);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The no-argument Handler posts to the calling thread's Looper. Calls made within the 3000 ms
     * window return at once, and the flag is cleared when the task runs.
     */
    public void scheduleRefreshAfterOom() {
        if(refreshScheduled) {
            return;
        }
        refreshScheduled = true;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("GameStateManager", "not sending ui refresh after oom");
                refreshScheduled = false;
            }
        }, 3000);
    }

    /**
     * Moves from the pre-dealer step to the dealer's step by giving the turn to the dealer.
     */
    public void sendToDealer(int preDealerIndex) {
        MatchData nextMatch = null;
        try {
            nextMatch = match.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        if(nextMatch.gameMode != MatchData.GameMode.GameModeSendToPreDealer) {
            Log.e("GameStateManager", "unexpected game state!");
            return;
        }
        nextMatch.turnIndex = nextMatch.dealerIndex;
        nextMatch.gameMode = MatchData.GameMode.GameModeSendToDealer;
        publishData(nextMatch);
    }

    /**
     * The declarer may offer the rest of the tricks on its own turn in a played game with a
     * vister, while no offer is pending.
     */
    public boolean canProposeOutcome() {
        // isMyTurn returns false for a null match before any match field is read, because && stops
        // at the first false term.
        return isMyTurn() && match.gameMode == MatchData.GameMode.GameModeGame
                && match.getGamePlayerIndex() == playerIndex
                && match.getPlayerWithMode(PlayerData.PLayerMode.PLAYER_MODE_VIST) >= 0
                && match.proposedOutcome() == OutcomeType.OutcomeNone;
    }

    public boolean isMyTurn() {
        // false until a match has been set or restored.
        return match != null && match.turnIndex == playerIndex;
    }


    public static boolean hasSavedGame(Context context) {
        // openFileInput and openFileOutput work in the same getFilesDir directory, so this checks
        // for the file storeGame writes.
        return new File(context.getFilesDir(), "lastGame").exists();

    }

    public static void clearSavedGame(Context c) {
        // Clears the held match as well as deleting the file.
        GameStateManager.getInstance().setMatch(null);
        new File(c.getFilesDir(), "lastGame").delete();
    }

    /**
     * Online matches are not restored from the file. Offline, the provider is switched to offline
     * before reading, and stays offline even if reading fails. A missing file raises an
     * IOException, so the method returns false.
     */
    public static boolean restoreGame(Context c) {
        if (MatchInfoProvider.INSTANCE.isOnline()) {
            return false;
        }
        try (FileInputStream fis = c.openFileInput("lastGame");
             ObjectInputStream is = new ObjectInputStream(fis)) {

            MatchInfoProvider.INSTANCE.setOfflineMatch();
            MatchData m = MatchData.fromMap((HashMap<String, Serializable>) is.readObject());
            GameStateManager.getInstance().setMatch(m);
            return true;
        } catch (IOException | ClassNotFoundException e) {
            Log.d("GameStateManager", "game not restored");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An action-only broadcast, with no match attached, to the UI receiver.
     */
    public void sendDataPending() {
        Log.d("GameStateManager",
                "sending data_pending");

        Intent intent = new Intent("data_pending");

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Counts the move and sends the new state out. Online, the turn is sent with the previous
     * match alongside, newMatch is held at once and the UI refreshed. If the send succeeded, the
     * same state is broadcast back to this device a second later so processMatchData runs on it.
     * Offline, it is broadcast at once, and the save flag compares this player's seat with the
     * turn of the match held before the move.
     */
    private void publishData(MatchData newMatch) {

        // The count goes up on every publish, before the online and offline paths split.
        newMatch.moveNumber += 1;
        MatchInfoProvider matchInfo = MatchInfoProvider.INSTANCE;

        if(matchInfo.isOnline()) {
            boolean sent = MultiplayerHelper.sendTurn(context, matchInfo.getMatch(), newMatch, match);
            setMatch(newMatch);
            Log.d("GameStateManager", "sending ui refresh after dataUpdated, turn " + newMatch.turnIndex + " mode " + newMatch.gameMode.toString());
            sendRefreshUi();
            if (sent) {
                // Read after setMatch, so online the save flag refers to the turn in the new
                // state.
                final boolean needToStore = match.turnIndex == playerIndex;
                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                       Log.d("GameStateManager", "passing online turn to myself => manual ACTION_DATA_UPDATED");
                       Intent intent = new Intent("data_updated");
                       intent.putExtra("match_data", newMatch);
                       // The flag was read from the match and playerIndex fields when the task
                       // was scheduled, on this thread, from the copy of newMatch set above; the
                       // task runs one second later on the Timer's own thread.
                       intent.putExtra("need_to_store_match_data", needToStore);
                       LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }, 1 * 1000);
            }
        } else {
            Intent intent = new Intent("data_updated");
            intent.putExtra("match_data", newMatch);
            intent.putExtra("need_to_store_match_data", match.turnIndex == playerIndex);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Online, only the match id is saved. Offline, a null match deletes the save file; otherwise
     * the match's map form is written to "lastGame", and any exception is logged and leaves the
     * game unsaved.
     */
    public static void storeGame(Context context) {
        if (MatchInfoProvider.INSTANCE.isOnline()) {
            Log.d("GameStateManager", "storing online");

            PlayerStorage.setLastOnlineGameId(context, MatchInfoProvider.INSTANCE.getMatch().getMatchId());
            return;
        } else if(GameStateManager.getInstance().match == null) {
            GameStateManager.clearSavedGame(context);
            return;
        }
        Log.d("GameStateManager", "storing offline");

        try (FileOutputStream fos = context.openFileOutput("lastGame", Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(GameStateManager.getInstance().match.toMap());
        } catch (Exception e) {
            Log.d("GameStateManager", "game not stored");
            e.printStackTrace();
        }

    }

    // true if the card was played in the last round or dropped
    public boolean isCardUsed(String card) {
        // Checks the history first and falls back to the dropped cards; contentEquals compares the
        // characters, not object identity.
        Iterator<String> iterator = match.table.lastRoundHistoryArray().iterator();
        while (iterator.hasNext()) {
            if (card.contentEquals(iterator.next())) {
                return true;
            }
        }
        return isCardDropped(card);
    }

    public boolean isCardDropped(String card) {
        // Looks at the match's dropped cards only, not its history.
        ArrayList<String> droppedCards = match.droppedCards();
        return droppedCards.contains(card);
    }

    /**
     * Decides whether the game player can claim the rest. If a trick is open and the game player
     * led it, the answer is false. Otherwise copies of the defenders' hands get the cards back
     * that they played to the open trick: the first card goes to the defender who led, the second
     * to the other. Card sets are then read against the history. Any of the four sets where the
     * game player's lowest card is below a defender's highest fails the claim, and so does holding
     * fewer alpha-set cards than a defender.
     */
    private boolean canMakeMove() {
        int gamePlayerIndex = match.getGamePlayerIndex();
        int nextPlayerIndex = TurnMath.nextIndex(gamePlayerIndex);
        int prevPlayerIndex = TurnMath.previousIndex(gamePlayerIndex);

        ArrayList<String> nextHand = new ArrayList<>(match.players.get(nextPlayerIndex).cards);
        ArrayList<String> prevHand = new ArrayList<>(match.players.get(prevPlayerIndex).cards);

        int roundStarterIndex = match.table.roundStarterIndex;
        if (match.table.cardsPlay.size() > 0 && gamePlayerIndex == roundStarterIndex) {
            return false;
        }

        // hand1 is the leading defender's copy. These lists alias nextHand and prevHand, so the
        // cards added back are seen by readCardSets below.
        ArrayList<String> hand1 = (roundStarterIndex == TurnMath.nextIndex(gamePlayerIndex)) ? nextHand : prevHand;
        ArrayList<String> hand2 = (roundStarterIndex == TurnMath.nextIndex(gamePlayerIndex)) ? prevHand : nextHand;

        // whether the second card on the table is of the trump suit
        boolean allSame = false;
        int fsuit = -1;
        // At most two cards can be on the table here; one led by the game player has already
        // returned false.
        for(int ix = 0; ix < match.table.cardsPlay.size(); ix++) {

            ArrayList<String> source = (ix == 0) ? hand1 : hand2;

            String card = match.table.cardsPlay.get(ix);
            source.add(card);
            if(ix == 0) {
                fsuit = CardText.suitIndex(card);
            }
            if(ix == 1) {
                allSame = CardText.suitIndex(card) == match.currentAlphaSet();
            }
        }

        ArrayList<String> history = match.table.lastRoundHistoryArray();


        ArrayList<CardSetInfo> currCS = CardSetInfo.readCardSets(match.players.get(gamePlayerIndex).cards, history);
        ArrayList<CardSetInfo> nextCS = CardSetInfo.readCardSets(nextHand, history);
        ArrayList<CardSetInfo> prevCS = CardSetInfo.readCardSets(prevHand, history);

        for(int ix = 0; ix < 4; ix++) {
            CardSetInfo csCurr = currCS.get(ix);

            CardSetInfo csPrev = prevCS.get(ix);
            CardSetInfo csNext = nextCS.get(ix);

            // Fails at once for the led set when that set is not the alpha set and the second card
            // on the table belongs to the alpha set. A set the game player does not hold is not
            // checked further.
            if(!(ix == fsuit) || fsuit == match.currentAlphaSet() || (!(csCurr.cardsNum >= 0) || !allSame)) {
                if (!(csCurr.cardsNum > 0)) {

                } else if (ix == match.currentAlphaSet() && (csCurr.cardsNum < csPrev.cardsNum || csCurr.cardsNum < csNext.cardsNum) ||
                        ((csNext.cardsNum > 0 && csCurr.minimalValue < csNext.maximalValue) || (csPrev.cardsNum > 0 && csCurr.minimalValue < csPrev.maximalValue))) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the set the move must follow, then the alpha set. In passes under the non-Rostov
     * convention, the restricted set takes the place of the lead card's set when it is not
     * negative. Without either, it returns null and validateMove allows any card.
     */
    private ArrayList<Integer> findCardSetCandidates(MatchData match) {
        int alphaSet = match.currentAlphaSet();
        int noMobilniyCardSet = -1;
        if(match.gameMode == MatchData.GameMode.GameModePasses && ConventionRules.isNotRostov(match)) {
            noMobilniyCardSet = match.passesRestrictedSet();
        }
        int firstMoveCardSet = noMobilniyCardSet;
        if(firstMoveCardSet < 0) {
            ArrayList<String> cardsPlay = match.table.cardsPlay;
            if(cardsPlay != null && cardsPlay.size() > 0) {
                String firstMoveCard = cardsPlay.get(0);
                firstMoveCardSet = CardText.suitIndex(firstMoveCard);
            }
            if(firstMoveCardSet < 0) {
                return null;
            }
        }
        ArrayList<Integer> candidates = new ArrayList<>();
        candidates.add(firstMoveCardSet);
        candidates.add(alphaSet);
        return candidates;
    }

    private void publishSnapshot() {
        // Evaluates the held match itself, not a clone taken here, and publishes the result, which
        // then goes round the loop like any other action.
        MatchData evaluatedRound = EvalHelper.evaluateRound(match);
        publishData(evaluatedRound);
    }

}
