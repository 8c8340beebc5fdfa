/*
 * Receives the LoadMatchResult of a single turn-based match request through the Play Games
 * ResultCallback interface, and exposes an accessor for the loaded match.
 */
package app.game;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

public class MatchLoadCallback implements ResultCallback<TurnBasedMultiplayer.LoadMatchResult> {

    public TurnBasedMatch getMatch() {
        throw null;
    }

    @Override
    public void onResult(TurnBasedMultiplayer.LoadMatchResult result) {
    }
}
