/*
 * Singleton that serves as the connection callbacks and failure listener of a GoogleApiClient and
 * reports results to one LoginListener. A successful connection always notifies the listener of
 * sign-in, then passes on any turn-based match found in the connection bundle. A failed connection
 * starts at most one resolution at a time, gated by the resolving, shouldResolve and
 * explicitSignIn flags, and then notifies the listener as well. isSignedIn combines the client's
 * connection state with a pending sign-out flag.
 */
package app.game;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.example.games.basegameutils.BaseGameUtils;

import ru.bravevan.preference.R;

public class GoogleLoginHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public interface LoginListener {
        void onSignInFinished();
        void onMatchReceived(TurnBasedMatch match);
    };

    private AppCompatActivity activity;
    /**
     * Set while a resolution is under way, so a further failure returns early instead of starting
     * a second one.
     */
    private boolean resolving = false;
    /**
     * True at start, so the first failure is resolved without an explicit request; it is cleared
     * on that attempt and not set again here.
     */
    private boolean shouldResolve = true;
    private boolean explicitSignIn = false;
    private boolean signOutPending = false;

    public static int RC_SIGN_IN = 9001;
    private GoogleApiClient client;
    public LoginListener listener;

    public static final GoogleLoginHelper INSTANCE = new GoogleLoginHelper();

    public boolean isSignedIn() {
        return client != null && client.isConnected() && ! signOutPending;
    }

    public void connect() {
        if( client != null ) {
            client.connect();
        }
    }

    /**
     * Leaves shouldResolve untouched, so after the first automatic attempt a failure is resolved
     * only when explicitSignIn is true.
     */
    public void resetFlags() {
        explicitSignIn = false;
        signOutPending = false;
        resolving = false;
    }

    public boolean isSignedInNow() {
        return isSignedIn();
    }
    public boolean isConnecting() {
        return client != null && client.isConnecting();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        Log.d("LoginHelper", "google sign-in done");

        if(listener != null)
            listener.onSignInFinished();

        TurnBasedMatch match = null;
        if( bundle != null
                && ( match = bundle.getParcelable("turn_based_match") ) != null ) {

            if( client == null || ! client.isConnected() )
                Log.d("LoginHelper", "Warning: accessing TurnBasedMatch when not connected");
            Log.d("LoginHelper", "connected, got a match");

            if( listener != null ) {
                if (match != null) {
                    listener.onMatchReceived(match);
                }
            }

        }
        else if( bundle != null )
            Log.d("LoginHelper", "connected, no match");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("LoginHelper", "google sign-in reconnecting");
        client.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        Log.d("LoginHelper", "google sign-in connection failed");

        if( resolving ) {

            Log.d("LoginHelper", "google sign-in already resolving");

            return;
        }

        if( explicitSignIn || shouldResolve ) {

            shouldResolve = false;
            explicitSignIn = false;
            resolving = true;

            if( ! BaseGameUtils.resolveConnectionFailure(activity,
                    client, connectionResult, RC_SIGN_IN, R.string.sign_in_other_error) ) {
                // Resolution could not start; clearing resolving lets the next failure through,
                // though both request flags are already false by then.
                resolving = false;
            }
        }

        if(listener != null)
            listener.onSignInFinished();
    }
}
