/*
 * Hooks a BroadcastReceiver up to the app's LocalBroadcastManager for the match_inited and
 * match_failed actions; the class also serves as the callback for match initiation results.
 */
package app.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

public class MatchReceiverRegistrar implements ResultCallback<TurnBasedMultiplayer.InitiateMatchResult> {

    public static void registerMatchReceiver(Context context, BroadcastReceiver receiver) {
        // drop any earlier registration, then listen for match init results
        final String MatchFilter = "match_inited";
        final String FailFilter = "match_failed";
        final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        // Unregistering first means that calling this repeatedly with the same receiver leaves a
        // single registration, so each broadcast arrives once.
        bm.unregisterReceiver(receiver);
        IntentFilter filter = new IntentFilter();
        filter.addAction(MatchFilter);
        filter.addAction(FailFilter);
        bm.registerReceiver(receiver, filter);
    }

    @Override
    public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
    }
}
