// Stand-in for Play Games' TurnBasedMultiplayerClient: the matches live in one in-memory store for the process.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TurnBasedMultiplayerClient {

    // Play Games status codes of the failures this store reports.
    private static final int STATUS_MULTIPLAYER_ERROR_INVALID_OPERATION = 6004;
    private static final int STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE = 6500;
    private static final int STATUS_MATCH_ERROR_INACTIVE_MATCH = 6501;
    private static final int STATUS_MATCH_NOT_FOUND = 6506;

    /**
     * One map for the whole process, shared by every account and every client; Play Games keeps
     * matches on its servers, so other devices and other processes would see them, but never see
     * these.
     */
    private static final Map<String, TurnBasedMatch> MATCHES = new LinkedHashMap<>();
    private static int createdMatchCount = 0;

    private final GoogleSignInAccount account;

    TurnBasedMultiplayerClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * The host's match inbox screen. It answers with the chosen match under "turn_based_match".
     */
    public Task<Intent> getInboxIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_MULTIPLAYER_INBOX"));
    }

    /**
     * The host's opponent picker. It answers with the invited player ids under "players" and the
     * auto-match counts under "min_automatch_players" and "max_automatch_players".
     */
    public Task<Intent> getSelectOpponentsIntent(int minPlayers, int maxPlayers, boolean allowAutomatch) {
        Intent intent = new Intent("com.google.android.gms.games.SELECT_OPPONENTS");
        intent.putExtra("com.google.android.gms.games.MIN_SELECTIONS", minPlayers);
        intent.putExtra("com.google.android.gms.games.MAX_SELECTIONS", maxPlayers);
        intent.putExtra("com.google.android.gms.games.SHOW_AUTOMATCH", allowAutomatch);
        return Tasks.forResult(intent);
    }

    /**
     * The signed-in player joins and holds the first turn; the invited players are invited and the
     * criteria's maximum gives the open auto-match slots. No data yet.
     */
    public Task<TurnBasedMatch> createMatch(TurnBasedMatchConfig config) {
        Bundle criteria = config.getAutoMatchCriteria();
        int autoMatchSlots = criteria != null ? criteria.getInt("max_automatch_players", 0) : 0;
        if (config.getInvitedPlayerIds().length == 0 && autoMatchSlots <= 0) {
            return failure(STATUS_MULTIPLAYER_ERROR_INVALID_OPERATION, "a match needs an invited or auto-matched opponent");
        }
        ArrayList<Participant> participants = new ArrayList<>();
        participants.add(new Participant("p_1", currentPlayer(), Participant.STATUS_JOINED));
        for (String playerId : config.getInvitedPlayerIds()) {
            participants.add(new Participant("p_" + (participants.size() + 1), new Player(playerId, null), Participant.STATUS_INVITED));
        }
        long now = System.currentTimeMillis();
        synchronized (MATCHES) {
            createdMatchCount++;
            // Auto-match slots never fill here: nobody is ever auto-matched, so such a match keeps
            // its auto-matching status, whereas Play Games fills the slots and makes the match
            // active.
            TurnBasedMatch match = new TurnBasedMatch("match_" + createdMatchCount, participants, "p_1",
                    autoMatchSlots > 0 ? TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING : TurnBasedMatch.MATCH_STATUS_ACTIVE,
                    null, autoMatchSlots, now, now);
            MATCHES.put(match.getMatchId(), match);
            return Tasks.forResult(match);
        }
    }

    /**
     * Only the pending participant may take a turn; an invited player who does so joins. A null
     * next participant leaves the turn to an auto-matched player, so it needs an open slot.
     */
    public Task<TurnBasedMatch> takeTurn(String matchId, byte[] matchData, String pendingParticipantId) {
        // The size of matchData is never checked here; Play Games refuses data above its maximum
        // match data size.
        synchronized (MATCHES) {
            TurnBasedMatch match = MATCHES.get(matchId);
            Task<TurnBasedMatch> refusal = refuseTurn(match, matchId, pendingParticipantId);
            if (refusal != null) {
                return refusal;
            }
            // An invited player joins just by taking the turn here; Play Games has them accept the
            // invitation first.
            String myId = match.getParticipantId(account.getId());
            return Tasks.forResult(store(match, withStatus(match, myId, Participant.STATUS_JOINED),
                    pendingParticipantId, match.getStatus(), matchData));
        }
    }

    /**
     * Leaves out of turn: the local participant is marked as left.
     */
    public Task<Void> leaveMatch(String matchId) {
        synchronized (MATCHES) {
            TurnBasedMatch match = MATCHES.get(matchId);
            Task<Void> refusal = refuseChange(match, matchId);
            if (refusal != null) {
                return refusal;
            }
            String myId = match.getParticipantId(account.getId());
            if (myId.equals(match.getPendingParticipantId())) {
                return failure(STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE, "it is this player's turn: leave during the turn");
            }
            store(match, withStatus(match, myId, Participant.STATUS_LEFT), match.getPendingParticipantId(),
                    match.getStatus(), match.getData());
            return Tasks.forResult(null);
        }
    }

    /**
     * Leaves in turn: the local participant is marked as left and the turn passes on.
     */
    public Task<Void> leaveMatchDuringTurn(String matchId, String pendingParticipantId) {
        synchronized (MATCHES) {
            TurnBasedMatch match = MATCHES.get(matchId);
            Task<Void> refusal = refuseTurn(match, matchId, pendingParticipantId);
            if (refusal != null) {
                return refusal;
            }
            String myId = match.getParticipantId(account.getId());
            store(match, withStatus(match, myId, Participant.STATUS_LEFT), pendingParticipantId,
                    match.getStatus(), match.getData());
            return Tasks.forResult(null);
        }
    }

    /**
     * Any participant still in the match may cancel it, for everyone. Answers the match id.
     */
    public Task<String> cancelMatch(String matchId) {
        synchronized (MATCHES) {
            TurnBasedMatch match = MATCHES.get(matchId);
            Task<String> refusal = refuseChange(match, matchId);
            if (refusal != null) {
                return refusal;
            }
            store(match, participantsOf(match), null, TurnBasedMatch.MATCH_STATUS_CANCELED, match.getData());
            return Tasks.forResult(matchId);
        }
    }

    public Task<Void> dismissMatch(String matchId) {
        synchronized (MATCHES) {
            TurnBasedMatch match = MATCHES.get(matchId);
            if (match == null || match.getParticipantId(account.getId()) == null) {
                return failure(STATUS_MATCH_NOT_FOUND, "no match " + matchId + " for this player");
            }
            // This removes the match for every participant, while Play Games dismisses it only
            // from the local player's list.
            MATCHES.remove(matchId);
            return Tasks.forResult(null);
        }
    }

    /**
     * Only the pending participant may finish the match; it becomes complete and nobody is pending.
     */
    public Task<TurnBasedMatch> finishMatch(String matchId) {
        synchronized (MATCHES) {
            TurnBasedMatch match = MATCHES.get(matchId);
            Task<TurnBasedMatch> refusal = refuseChange(match, matchId);
            if (refusal != null) {
                return refusal;
            }
            String myId = match.getParticipantId(account.getId());
            if (!myId.equals(match.getPendingParticipantId())) {
                return failure(STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE, "not this player's turn");
            }
            return Tasks.forResult(store(match, withStatus(match, myId, Participant.STATUS_FINISHED), null,
                    TurnBasedMatch.MATCH_STATUS_COMPLETE, match.getData()));
        }
    }

    /**
     * Holds null when the store has no such match of the local player.
     */
    public Task<AnnotatedData<TurnBasedMatch>> loadMatch(String matchId) {
        synchronized (MATCHES) {
            TurnBasedMatch match = MATCHES.get(matchId);
            if (match != null && match.getParticipantId(account.getId()) == null) {
                match = null;
            }
            return Tasks.forResult(new AnnotatedData<>(match));
        }
    }

    /**
     * The local player's matches of the given turn statuses; the lists of statuses not asked for
     * stay empty.
     */
    public Task<AnnotatedData<LoadMatchesResponse>> loadMatchesByStatus(int[] matchTurnStatuses) {
        List<TurnBasedMatch> myTurn = new ArrayList<>();
        List<TurnBasedMatch> theirTurn = new ArrayList<>();
        List<TurnBasedMatch> completed = new ArrayList<>();
        synchronized (MATCHES) {
            for (TurnBasedMatch match : MATCHES.values()) {
                String myId = match.getParticipantId(account.getId());
                if (myId == null) {
                    continue;
                }
                int turnStatus;
                List<TurnBasedMatch> list;
                // A match the local player is only invited to is filed under my turn or their turn
                // here; Play Games reports it under the invited turn status instead.
                if (!isOpen(match) || !isStillIn(match.getParticipant(myId))) {
                    turnStatus = TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE;
                    list = completed;
                } else if (myId.equals(match.getPendingParticipantId())) {
                    turnStatus = TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN;
                    list = myTurn;
                } else {
                    turnStatus = TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN;
                    list = theirTurn;
                }
                for (int wanted : matchTurnStatuses) {
                    if (wanted == turnStatus) {
                        list.add(match);
                        break;
                    }
                }
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new LoadMatchesResponse(myTurn, theirTurn, completed)));
    }

    private Player currentPlayer() {
        return new Player(account.getId(), account.getDisplayName());
    }

    private static boolean isOpen(TurnBasedMatch match) {
        return match.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE
                || match.getStatus() == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING;
    }

    private static boolean isStillIn(Participant participant) {
        return participant.getStatus() == Participant.STATUS_INVITED
                || participant.getStatus() == Participant.STATUS_JOINED;
    }

    /**
     * Why the local player may not change this match, or null when it may: the match must exist,
     * be open, and hold the local player still in it.
     */
    private <T> Task<T> refuseChange(TurnBasedMatch match, String matchId) {
        if (match == null) {
            return failure(STATUS_MATCH_NOT_FOUND, "no match " + matchId);
        }
        String myId = match.getParticipantId(account.getId());
        if (myId == null || !isStillIn(match.getParticipant(myId))) {
            return failure(STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE, "this player is not in match " + matchId);
        }
        if (!isOpen(match)) {
            return failure(STATUS_MATCH_ERROR_INACTIVE_MATCH, "match " + matchId + " is over");
        }
        return null;
    }

    /**
     * As refuseChange, and the turn must be the local player's and go to a participant of the
     * match, or to an open auto-match slot when null.
     */
    private <T> Task<T> refuseTurn(TurnBasedMatch match, String matchId, String pendingParticipantId) {
        Task<T> refusal = refuseChange(match, matchId);
        if (refusal != null) {
            return refusal;
        }
        if (!match.getParticipantId(account.getId()).equals(match.getPendingParticipantId())) {
            return failure(STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE, "not this player's turn");
        }
        if (pendingParticipantId == null ? match.getAvailableAutoMatchSlots() <= 0
                : !match.getParticipantIds().contains(pendingParticipantId)) {
            return failure(STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE, "no participant " + pendingParticipantId);
        }
        return null;
    }

    private static List<Participant> participantsOf(TurnBasedMatch match) {
        List<Participant> participants = new ArrayList<>();
        for (String id : match.getParticipantIds()) {
            participants.add(match.getParticipant(id));
        }
        return participants;
    }

    /**
     * The participants, with the local one (participantId) given the status and the signed-in
     * player's name.
     */
    private List<Participant> withStatus(TurnBasedMatch match, String participantId, int status) {
        List<Participant> participants = participantsOf(match);
        participants.set(match.getParticipantIds().indexOf(participantId), new Participant(participantId, currentPlayer(), status));
        return participants;
    }

    private static TurnBasedMatch store(TurnBasedMatch match, List<Participant> participants,
                                        String pendingParticipantId, int status, byte[] data) {
        TurnBasedMatch changed = new TurnBasedMatch(match.getMatchId(), participants, pendingParticipantId,
                status, data, match.getAvailableAutoMatchSlots(), match.getCreationTimestamp(),
                System.currentTimeMillis());
        MATCHES.put(changed.getMatchId(), changed);
        return changed;
    }

    private static <T> Task<T> failure(int statusCode, String message) {
        return Tasks.forException(new ApiException(new Status(statusCode, message)));
    }
}
