/*
 * Singleton holding the turn-based match in play and whether the game is online, and turning
 * participant ids into seat indices. Offline play, or an online match set to null, reports index 0
 * for both the local player and the current turn.
 */
package app.game;

import android.util.Log;

import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

public class MatchInfoProvider {

    public static final MatchInfoProvider INSTANCE = new MatchInfoProvider();

    private boolean online = false;
    private TurnBasedMatch match;

    public TurnBasedMatch getMatch() {
        return match;
    }

    public boolean isOnline() {
        return online;
    }
    public void setOfflineMatch() {
        Log.d("MatchInfoProvider", "setting offline match");
        online = false;
        match = null;
    }
    public void setOnlineMatch(TurnBasedMatch match) {
        Log.d("MatchInfoProvider", "setting online match : " + (match != null ? "not null" : "null"));
        // Passing null is the same as setOfflineMatch.
        this.online = match != null;
        this.match = match;
    }
    public int getMyIndex() {
        if( online ) {
            // find our own participant in the match
            String playerId = match.getParticipantId(GoogleSignInHelper.instance.playerId);
            // Position of our participant id in the match's participant list, or -1 when it isn't
            // listed.
            int res = match.getParticipantIds().indexOf(playerId);
            Log.d("MatchInfoProvider", "getting my index for online : " + res);
            return res;
        }
        else {
            Log.d("MatchInfoProvider", "getting my index for offline (0)");
            return 0;
        }
    }
    public int getCurrentPlayerIndex() {
        if( online ) {
            String playerId = this.match.getPendingParticipantId();
            // Seat of the participant whose turn is pending, or -1 when that id isn't in the list.
            int index = this.match.getParticipantIds().indexOf(playerId);
            Log.d("MatchInfoProvider", "getting current player index for online : " + index);
            return index;
        }
        else {
            Log.d("MatchInfoProvider", "getting current player index for offline (0)");
            return 0;
        }
    }
}
