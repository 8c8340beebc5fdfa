/*
 * Wraps the Google Play Games turn-based client to create, load, leave, finish and take turns in
 * matches, and reports outcomes to the rest of the app as local broadcasts. The shared instance
 * holds the current match and the last context given to createMatch2, loadMatch2 or setMatch. Its
 * broadcasts ("match_inited", "match_failed", "mh_match_loaded") go out through that context, so
 * one of those calls must come first. The static helpers work on a match passed in: they decode
 * its data into MatchData, change it, pick the next participant id and submit the bytes with
 * takeTurn. Each network call first looks up the last signed-in account and skips the call when
 * there is none.
 */
package app.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;

import ru.bravevan.preference.model.MatchData;
import ru.bravevan.preference.model.PlayerData;

public class MultiplayerHelper {

    /**
     * Shared instance; the failure path of sendTurn's completion listener calls back into it.
     */
    public static final MultiplayerHelper instance = new MultiplayerHelper();
    /**
     * Callback that getMatches asks to load the match list.
     */
    private MatchesLoadCallback matchSource = null;
    /**
     * Callback whose getMatch is invoked when the "mlc_match_loaded" broadcast arrives.
     */
    private MatchLoadCallback matchListener = null;

    /**
     * Current match, set by setMatch or by a successful loadMatch2; leaveMatch2, finishMatch2 and
     * getMatchData act on it.
     */
    private TurnBasedMatch match;
    /**
     * Holds the invited players and automatch limits that createMatch2 reads, so setStartIntent
     * must be called before createMatch2.
     */
    private Intent startIntent = null;
    /**
     * Context kept for sending broadcasts from asynchronous completion listeners.
     */
    private Context context;

    /**
     * Relays the "mlc_matches_loaded" action to listeners as "mh_matches_loaded".
     */
    private BroadcastReceiver matchesLoadedProxy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().contentEquals("mlc_matches_loaded")) {
                sendMatchesLoaded();
            }
        }
    };

    /**
     * Any exception thrown while broadcasting is swallowed. sendMatchFailed and sendMatchInited
     * check for a null context instead.
     */
    private void sendMatchesLoaded() {
        try {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("mh_matches_loaded"));
        }catch (Exception ignored){};
    }


    /**
     * When "mlc_match_loaded" arrives, asks matchListener to fetch the match.
     */
    private BroadcastReceiver matchLoadedProxy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MultiplayerHelper", "match loaded received");
            if (intent.getAction().contentEquals("mlc_match_loaded")) {
                matchListener.getMatch();
            }
        }
    };

    public MultiplayerHelper() {
        match = null;
    }

    /**
     * Copies the field to a local variable so that the null check and the broadcast use the same
     * context.
     */
    private void sendMatchFailed() {
        Context localContext = context;
        if (localContext == null) {
            Log.d("MultiplayerHelper", "null context when failed to init a match");
            return;
        }
        LocalBroadcastManager.getInstance(localContext).sendBroadcast(new Intent("match_failed"));
    }

    private void sendMatchLoaded() {
        try {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("mh_match_loaded"));
        }catch (Exception ignored){}
    }

    /**
     * Attaches the created match as the "match" extra so receivers of "match_inited" get it
     * without a reload.
     */
    private void sendMatchInited(TurnBasedMatch match) {
        Context localContext = context;
        if (localContext == null) {
            Log.d("MultiplayerHelper", "null context when initing a match");
            return;
        }
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(localContext);
        Intent i = new Intent("match_inited");
        i.putExtra("match", match);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Starts loading through matchSource and returns a newly created list that this method does
     * not fill.
     */
    public ArrayList<TurnBasedMatch> getMatches() {
        ArrayList matchList = new ArrayList();
        matchSource.getMatches();
        return matchList;
    }

    /**
     * Returns null when there is no current match or when the match carries no data.
     */
    public MatchData getMatchData() {
        return parseMatchData(match);
    }

    /**
     * Unregisters the receiver first, so calling this again with the same receiver does not
     * register it twice. Then it subscribes the receiver to both "mh_" actions.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);


        lbm.unregisterReceiver(receiver);

        IntentFilter f1 = new IntentFilter("mh_matches_loaded");
        f1.addAction("mh_match_loaded");
        lbm.registerReceiver(receiver, f1);
    }

    /**
     * Local player's index as worked out by MatchInfoProvider from the match.
     */
    public static int getTurnIndex(TurnBasedMatch m) {
        MatchInfoProvider minfo = new MatchInfoProvider();
        minfo.setOnlineMatch(m);
        return minfo.getMyIndex();
    }

    /**
     * Maps the signed-in player id to this match's participant id, then reads that participant's
     * display name.
     */
    public static String getParticipantName(TurnBasedMatch m) {
        return m.getParticipant(m.getParticipantId(GoogleSignInHelper.instance.playerId)).getDisplayName();
    }

    /**
     * Handshake round: each human writes their display name into the seat at turnIndex and passes
     * the match on. When turnIndex is 0 the handshake has come back to the first player, so it
     * returns false and sends nothing. With two humans, seat 1 also names seat 2 with the default
     * robot name and sends the turn back to seat 0. Otherwise turnIndex advances through
     * TurnMath.nextIndex. Returns true once a turn has been submitted, or attempted while signed
     * out.
     */
    public static boolean takeHandshakeTurn(Context c, TurnBasedMatch m) {
        MatchData match = MatchData.fromByteArray(m.getData());
        match.players.get(match.turnIndex).displayName = getParticipantName(m);
        if (match.turnIndex == 0) {
            Log.d("MultiplayerHelper", "handshake done, sending to pre-dealer (not)");
            return false;
        } else if (match.turnIndex == 1 && match.humanPlayersNum() == 2) {
            match.players.get(2).displayName = getDefaultPlayerName();
            match.turnIndex = 0; //predealer
        } else
            match.turnIndex = TurnMath.nextIndex(match.turnIndex);

        // The recipient comes from this device's place in the participant list, not from the new
        // turnIndex.
        String nextParticipantId = getNextParticipantId(m);

        Log.d("MultiplayerHelper", "players size on handshake: " + match.players.size());
        byte[] resultData = match.toByteArray();

        GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(c);
        if (acc != null) {
            // The submit is fire-and-forget; the listener ignores the result.
            Games.getTurnBasedMultiplayerClient(c, acc).takeTurn(m.getMatchId(), resultData, nextParticipantId)
                    .addOnCompleteListener(new OnCompleteListener<TurnBasedMatch>() {
                        @Override
                        public void onComplete(@NonNull Task<TurnBasedMatch> task) {
                        }
                    });
        } else {
            Log.d("MultiplayerHelper", "tried to take a turn on handshake while not signed in");
        }
        return true;
    }


    /**
     * Fire-and-forget cancel; the completion result is ignored.
     */
    public static void cancelMatch2(Context context, TurnBasedMatch m) {
        GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(context);
        if (acc != null) {
            Games.getTurnBasedMultiplayerClient(context, acc).cancelMatch(m.getMatchId())
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                        }
                    });
        } else {
            Log.d("MultiplayerHelper", "tried to cancel a match while not signed in");
        }
    }

    /**
     * Fire-and-forget dismiss of the match from this player's list.
     */
    public static void dismissMatch2(Context context, TurnBasedMatch m) {
        GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(context);
        if (acc != null) {
            Games.getTurnBasedMultiplayerClient(context, acc).dismissMatch(m.getMatchId())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                        }
                    });
        } else {
            Log.d("MultiplayerHelper", "tried to dismiss a match while not signed in");
        }
    }

    public void setStartIntent(Intent i) {
        startIntent = i;
    }

    /**
     * Automatch criteria are added only when a minimum is set and no players are invited, and they
     * always ask for exactly one opponent (min 1, max 1, no exclusive mask). For example, min 2
     * with no invitees gives criteria (1, 1, 0). One invitee and min 2 gives a plain invitation
     * with no automatch.
     */
    public void createMatch2(Context c, Intent i) {
        // Stored before the async call, because the completion listener broadcasts through this
        // context.
        context = c;

        ArrayList<String> players = startIntent.getStringArrayListExtra("players");
        int min = startIntent.getIntExtra("min_automatch_players", 0);
        int max = startIntent.getIntExtra("max_automatch_players", 0);

        Bundle autoMatchCriteria = null;
        if (min > 0 && (players == null || players.size() <= 0))
            autoMatchCriteria = TurnBasedMatchConfig.createAutoMatchCriteria(1, 1, 0);

        TurnBasedMatchConfig.Builder builder = TurnBasedMatchConfig.builder();
        builder.setAutoMatchCriteria(autoMatchCriteria);

        if (players != null)
            builder.addInvitedPlayers(players);

        TurnBasedMatchConfig tbmc = builder.build();

        GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(c);
        if (acc != null) {
            Games.getTurnBasedMultiplayerClient(c, acc).createMatch(tbmc)
                    .addOnCompleteListener(new OnCompleteListener<TurnBasedMatch>() {
                        @Override
                        public void onComplete(@NonNull Task<TurnBasedMatch> task) {
                            // Success broadcasts "match_inited" with the match; failure, or having
                            // no signed-in account, broadcasts "match_failed".
                            if (task.isSuccessful()) {
                                Log.d("MultiplayerHelper", "match init ok");
                                TurnBasedMatch match = task.getResult();
                                sendMatchInited(match);
                            } else {
                                Log.d("MultiplayerHelper", "match init failed : " + task.getException().getLocalizedMessage());
                                sendMatchFailed();
                            }
                        }
                    });
        } else {
            sendMatchFailed();
        }
    }





    /**
     * Leaves the current match. In turn, it passes the turn to the next participant, where null
     * lets automatch fill the seat. Out of turn, it leaves without passing.
     */
    public void leaveMatch2(Context c, boolean inTurn) {
        if (match == null) {
            Log.d("MultiplayerHelper", "tried to leave a match that is null");
            return;
        }

        if (inTurn) {
            Log.d("MultiplayerHelper", "leaving current match in turn");
            GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(c);
            if (acc != null) {
                String nextParticipantId = MultiplayerHelper.getNextParticipantId(match);
                Games.getTurnBasedMultiplayerClient(c, acc).leaveMatchDuringTurn(match.getMatchId(), nextParticipantId)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                            }
                        });
            } else {
                Log.d("MultiplayerHelper", "tried to leave a match while not signed in");
            }
        } else { //if not in turn
            Log.d("MultiplayerHelper", "leaving current match out of turn");
            GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(c);
            if (acc != null) {
                Games.getTurnBasedMultiplayerClient(c, acc).leaveMatch(match.getMatchId())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                            }
                        });
            } else {
                Log.d("MultiplayerHelper", "tried to leave a match while not signed in");
            }
        }
    }

    /**
     * Reads the local player's locked sum before leaving, so the caller still gets it after the
     * seat is given up. Canceled or completed matches cannot be left, so they are dismissed
     * instead. The sum is returned even when no one is signed in. The match must carry data,
     * because the sum comes from its parsed MatchData.
     */
    public static long leaveAndGetLockedSum(Context c, TurnBasedMatch m) {
        MatchData match = parseMatchData(m);
        boolean inTurn = isLocalTurn(m);
        int turnIndex = MultiplayerHelper.getTurnIndex(m);

        long lockedPrice = match.players.get(turnIndex).lockedSum();

        GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(c);
        if (acc != null) {
            if (m.getStatus() != TurnBasedMatch.MATCH_STATUS_CANCELED && m.getStatus() != TurnBasedMatch.MATCH_STATUS_COMPLETE) {
                if (inTurn) {
                    String nextParticipantId = MultiplayerHelper.getNextParticipantId(m);
                    Games.getTurnBasedMultiplayerClient(c, acc).leaveMatchDuringTurn(m.getMatchId(), nextParticipantId)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                }
                            });
                } else { //if not in turn
                    Games.getTurnBasedMultiplayerClient(c, acc).leaveMatch(m.getMatchId())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                }
                            });
                }
            } else {
                // This dismiss has no completion listener.
                Games.getTurnBasedMultiplayerClient(c, acc).dismissMatch(m.getMatchId());
            }
        } else {
            Log.d("MultiplayerHelper", "tried to leave a match while not signed in");
        }
        return lockedPrice;
    }


    public static boolean hasMatchData(TurnBasedMatch m) {
        return m.getData() != null;
    }

    /**
     * On failure or a null result the previous match stays in place. "mh_match_loaded" is sent in
     * both cases, so receivers must check getMatch themselves.
     */
    public void loadMatch2(Context c, String matchId) {
        context = c;
        GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(c);
        if (acc != null) {
            Games.getTurnBasedMultiplayerClient(c, acc).loadMatch(matchId)
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<TurnBasedMatch>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<TurnBasedMatch>> task) {
                            AnnotatedData<TurnBasedMatch> dataset = task.isSuccessful() ? task.getResult() : null;
                            if (dataset != null)
                                match = dataset.get();
                            else
                                Log.d("MultiplayerHelper", "got match load result = null");
                            sendMatchLoaded();
                        }
                    });
        } else {
            Log.d("MultiplayerHelper", "tried to load a match while not signed in");
        }
    }

    public TurnBasedMatch getMatch() {
        return match;
    }

    /**
     * Setting the context here lets later broadcasts from this instance work.
     */
    public void setMatch(Context c, TurnBasedMatch m) {
        context = c;
        match = m;
    }

    /**
     * Returns null for a null match or a match with no data yet, for example a freshly created
     * one.
     */
    public static MatchData parseMatchData(TurnBasedMatch m) {
        if (m != null && m.getData() != null) {
            return MatchData.fromByteArray(m.getData());
        }
        return null;
    }

    private void handleTurnResult(TurnBasedMatch m, MatchData nextMatch, MatchData oldMD) {
    }

    /**
     * Picks the human who should receive the turn. An AI seat is played by its master human, and a
     * human seat maps to its humanIndex. That index is then used directly as a position in the
     * participant id list. The turn falls back to this device's humanIndex (master) in two cases:
     * the chosen seat has automove set and three cards lie on the table, or that seat is skipping
     * during game mode. Returns true when the turn stays with this device.
     */
    public static boolean sendTurn(Context c, TurnBasedMatch m, final MatchData nextMatch, final MatchData oldMD) {
        //determine next turn go
        nextMatch.isRandomOnline();
        int master_index = GameStateManager.getInstance().humanIndex;
        final String nextParticipantId;


        int nextTurnIndex;
        if (nextMatch.isAIPlayer(nextMatch.turnIndex))
            nextTurnIndex = nextMatch.getMasterForAIPlayer(nextMatch.turnIndex);
        else
            nextTurnIndex = nextMatch.players.get(nextMatch.turnIndex).humanIndex;

        Log.d("MultiplayerHelper", "sending turn, master " + master_index + ", turn " + nextMatch.turnIndex + " is " + (nextMatch.isAIPlayer(nextMatch.turnIndex) ? "AI" : "not AI") + " next human : " + nextTurnIndex);
        // With three cards played and the chosen seat set to automove, the master keeps the turn.
        if (nextMatch.players.get(nextMatch.getPlayerIndexByHumanIndex(nextTurnIndex)).automoveFlag() && nextMatch.table.cardsPlay.size() == 3)
            nextTurnIndex = master_index;


        // если следующий игрок в игре пропускает ход, ход остаётся у мастера
        if (nextMatch.gameMode == MatchData.GameMode.GameModeGame) {
            // All of these must hold: game mode, a game player exists, a skip player exists, the
            // chosen human is not the master, and that human's seat is in skip mode.
            if (nextMatch.getGamePlayerIndex() >= 0) {
                if (nextMatch.getSkipPlayerIndex() >= 0) {
                    if (nextTurnIndex != master_index) {
                        int skipPlayerIndex = nextMatch.getPlayerIndexByHumanIndex(nextTurnIndex);
                        if (nextMatch.players.get(skipPlayerIndex).mode == PlayerData.PLayerMode.PLAYER_MODE_SKIP) {
                            Log.d("MultiplayerHelper", "recapturing skipper turn");
                            nextTurnIndex = master_index;
                        }
                    }
                }
            }
        }

        // находим participant_id очередного игрока
        nextParticipantId = m.getParticipantIds().get(nextTurnIndex);
        Log.d("MultiplayerHelper", "passing a turn to " + nextTurnIndex);


        // Clears oldMD's own history before nextMatch stores it, so only one previous state is
        // serialized and the payload does not nest.
        if (oldMD != null)
            oldMD.storePreviousData(null);
        nextMatch.storePreviousData(oldMD);

        final byte[] resultData = nextMatch.toByteArray();
        Log.d("MultiplayerHelper", "sending data - " + resultData.length + " bytes");


        GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(c);
        if (acc != null) {
            Games.getTurnBasedMultiplayerClient(c, acc).takeTurn(m.getMatchId(), resultData, nextParticipantId)
                    .addOnCompleteListener(new OnCompleteListener<TurnBasedMatch>() {
                        @Override
                        public void onComplete(@NonNull Task<TurnBasedMatch> task) {
                            // On failure the data is marked pending in GameStateManager, but only
                            // when a previous state exists.
                            if (!task.isSuccessful()) {
                                Log.d("MultiplayerHelper", "turn not sent, storing for retry");
                                if (oldMD != null) {
                                    GameStateManager.getInstance().sendDataPending(); //saving pending

                                    MultiplayerHelper.instance.handleTurnResult(m, nextMatch, oldMD);
                                }

                            }
                        }
                    });
        } else {
            Log.d("MultiplayerHelper", "tried to take a turn while not signed in");
        }

        // True means this device still holds the turn and should keep playing locally.
        return nextTurnIndex == master_index;
    }


    /**
     * Name given to the AI seat during a two-human handshake.
     */
    private static String getDefaultPlayerName() {
        return "робот";
    }

    /**
     * Compares the local player's index with the current player's index, both taken from
     * MatchInfoProvider.
     */
    public static boolean isLocalTurn(TurnBasedMatch match) {
        MatchInfoProvider localProvider = new MatchInfoProvider();
        localProvider.setOnlineMatch(match);
        return localProvider.getMyIndex() == localProvider.getCurrentPlayerIndex();
    }


    /**
     * Builds the first MatchData from the intent extras: vist price defaults to 1, pulya size to
     * 5, and the convention to ConventionRules defaults. Humans are the participants plus the open
     * automatch slots. For example, 2 ids and 1 slot make 3 humans, so seats 1 and 2 get
     * humanIndex 1 and 2. With 2 ids and 0 slots, seat 2 gets -1 and is played by AI.
     */
    public static void startNewGame(Context c, TurnBasedMatch m, Intent data) {
        int vist = data.getIntExtra("vist_price", 1);
        int pulyaSize = data.getIntExtra("pulya_size", 5);

        HashMap convention = (HashMap) data.getSerializableExtra("convention");
        if (convention == null)
            convention = ConventionRules.defaultSettings();

        MatchData match = MatchData.initNewGame(data.getStringExtra("match_name"), vist, pulyaSize);

        match.applyConventionSettings(convention);


        ArrayList<String> participantIds = m.getParticipantIds();

        int humanPlayers = participantIds != null ? participantIds.size() : 0;
        int availableAutoMatchSlots = m.getAvailableAutoMatchSlots();
        int humansIncludingMe = humanPlayers + availableAutoMatchSlots;

        match.setHumanPlayersNum(humansIncludingMe);

        Log.d("MultiplayerHelper", "initting new game, with " + (participantIds != null ? participantIds.size() : 0) +
                " participant ids and " + m.getAvailableAutoMatchSlots() + " automatch slots");
        match.setIsRandomOnline(m.getAvailableAutoMatchSlots() > 0);

        match.players.get(0).displayName = getParticipantName(m);
        match.players.get(1).humanIndex = humansIncludingMe > 1 ? 1 : -1;
        match.players.get(2).humanIndex = humansIncludingMe > 2 ? 2 : -1;

        // turnIndex is 0 while the handshake round start is registered, then set to 1 so that the
        // next participant fills seat 1.
        match.turnIndex = 0;
        match.registerRoundStart(MatchData.GameMode.GameModeHandshake);
        match.turnIndex = 1;


        byte[] resultData = match.toByteArray();
        String nextParticipantId = getNextParticipantId(m);


        GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(c);
        if (acc != null) {
            Games.getTurnBasedMultiplayerClient(c, acc).takeTurn(m.getMatchId(), resultData, nextParticipantId)
                    .addOnCompleteListener(new OnCompleteListener<TurnBasedMatch>() {
                        @Override
                        public void onComplete(@NonNull Task<TurnBasedMatch> task) {
                        }
                    });
        } else {
            Log.d("MultiplayerHelper", "tried to take a turn while not signed in");
        }
    }


    /**
     * Finishes the current match only when it is this player's turn; out of turn it only logs.
     */
    public void finishMatch2(Context c, boolean inTurn) {
        if (match == null) {
            return;
        }

        if (inTurn) {
            GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(c);
            if (acc != null) {
                Games.getTurnBasedMultiplayerClient(c, acc).finishMatch(match.getMatchId())
                        .addOnCompleteListener(new OnCompleteListener<TurnBasedMatch>() {
                            @Override
                            public void onComplete(@NonNull Task<TurnBasedMatch> task) {
                            }
                        });
            } else {
                Log.d("MultiplayerHelper", "tried to leave a match while not signed in");
            }
            Log.d("MultiplayerHelper", "leaving current match in turn");
        } else { //if not in turn
            Log.d("MultiplayerHelper", "not finishing current match - out of turn");
        }
    }


    /**
     * Returns the participant after this player in the list. For ids [A, B, C], B gives C. C gives
     * index 3, equal to the size, so it wraps to A when no automatch slots remain. Otherwise it
     * returns null so the server finds a new player.
     */
    public static String getNextParticipantId(TurnBasedMatch m) {
        String myParticipantId = m.getParticipantId(GoogleSignInHelper.instance.playerId);

        ArrayList<String> participantIds = m.getParticipantIds();

        int desiredIndex = -1;

        for (int i = 0; i < participantIds.size(); i++) {
            if (participantIds.get(i).equals(myParticipantId)) {
                desiredIndex = i + 1;
            }
        }

        if (desiredIndex < participantIds.size()) {
            return participantIds.get(desiredIndex);
        }

        if (m.getAvailableAutoMatchSlots() <= 0) {
            // You've run out of automatch slots, so we start over.
            return participantIds.get(0);
        } else {
            // You have not yet fully automatched, so null will find a new
            // person to play against.
            return null;
        }
    }


}
