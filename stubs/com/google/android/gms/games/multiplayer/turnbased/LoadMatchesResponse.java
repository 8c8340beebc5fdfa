// Stand-in for Play Games' LoadMatchesResponse (the local player's matches, by turn status).
package com.google.android.gms.games.multiplayer.turnbased;

import java.util.List;

/**
 * Play Games' response also carries the player's invitations; this stub has no such list.
 */
public class LoadMatchesResponse {

    private final TurnBasedMatchBuffer myTurnMatches;
    private final TurnBasedMatchBuffer theirTurnMatches;
    private final TurnBasedMatchBuffer completedMatches;

    public LoadMatchesResponse(List<TurnBasedMatch> myTurnMatches, List<TurnBasedMatch> theirTurnMatches,
                               List<TurnBasedMatch> completedMatches) {
        this.myTurnMatches = new TurnBasedMatchBuffer(myTurnMatches);
        this.theirTurnMatches = new TurnBasedMatchBuffer(theirTurnMatches);
        this.completedMatches = new TurnBasedMatchBuffer(completedMatches);
    }

    public TurnBasedMatchBuffer getMyTurnMatches() {
        return myTurnMatches;
    }

    public TurnBasedMatchBuffer getTheirTurnMatches() {
        return theirTurnMatches;
    }

    public TurnBasedMatchBuffer getCompletedMatches() {
        return completedMatches;
    }
}
