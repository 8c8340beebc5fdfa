/*
 * Receives the LoadMatchesResult of a turn-based matches request through ResultCallback and
 * exposes an accessor for the loaded TurnBasedMatchBuffer.
 */
package app.game;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

public class MatchesLoadCallback implements ResultCallback<TurnBasedMultiplayer.LoadMatchesResult> {


    public TurnBasedMatchBuffer getMatches() {
        throw null;
    }

    @Override
    public void onResult(TurnBasedMultiplayer.LoadMatchesResult result) {
    }
}
