// Stand-in for Play Games' TurnBasedMultiplayer (result types of the older turn-based API).
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.common.api.Result;

/**
 * Play Games' result types also give the loaded match or matches; these declare nothing.
 */
public interface TurnBasedMultiplayer {

    interface InitiateMatchResult extends Result {
    }

    interface LoadMatchResult extends Result {
    }

    interface LoadMatchesResult extends Result {
    }
}
