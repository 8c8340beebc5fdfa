/*
 * Wraps Google sign-in and Play Games player lookup behind one shared instance. startSignIn and
 * silentSignIn2 raise signInInProgress. The silent path clears it when its task completes,
 * cancelSignIn clears it on request, and isSignInRunning reports it. Once an account exists,
 * loadPlayer fetches the current Play Games player, stores its name and id in the public fields,
 * and reports through SignInListener.
 */
package app.game;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GoogleSignInHelper {

    /**
     * This is only a flag for callers; nothing here blocks a second sign-in while it is true.
     */
    private boolean signInInProgress = false;

    /**
     * These stay null until loadPlayer succeeds; a failed lookup leaves the previous values.
     */
    public String playerId = null;
    public String playerName = null;

    public static final GoogleSignInHelper instance = new GoogleSignInHelper();

    public boolean isSignedIn(AppCompatActivity activity) {
        // Checks only the cached last-signed-in account; no network call is made.
        return lastSignedInAccount(activity) != null;
    }

    public void signOut2(AppCompatActivity activity) {
        GoogleSignInClient client = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        client.signOut();
    }


    public void startSignIn(AppCompatActivity activity) {
        // Uses the same games default options as the silent path.
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());

        signInInProgress = true;

        // The result returns to the activity's onActivityResult under request code 9003. Within
        // this class, only cancelSignIn clears the flag on this path.
        activity.startActivityForResult(signInClient.getSignInIntent(), 9003);
    }

    public GoogleSignInAccount lastSignedInAccount(AppCompatActivity activity) {
        return GoogleSignIn.getLastSignedInAccount(activity);
    }

    public boolean isSignInRunning() {
        return signInInProgress;
    }

    public void silentSignIn2(AppCompatActivity activity, final SignInListener listener) {
        signInInProgress = true;

        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
        Task<GoogleSignInAccount> task = signInClient.silentSignIn();

        // Passing the activity scopes the listener to it, so the callback runs on the main thread
        // and is dropped if the activity stops first.
        task.addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                signInInProgress = false;
                if (task.isSuccessful()) {
                    GoogleSignInAccount account = task.getResult();
                    if (listener != null)
                        listener.onSignInSuccess(account);
                } else {
                    // A failed silent sign-in is reported as the status code of the task's
                    // ApiException.
                    int errCode = ((ApiException) task.getException()).getStatusCode();
                    if (listener != null)
                        listener.onSignInError(errCode);
                }
            }
        });
    }

    public void cancelSignIn() {
        signInInProgress = false;
    }

    public void loadPlayer(Context context, final SignInListener listener) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

        // With no account, the listener is called immediately and the player fields keep their
        // previous values. This branch calls listener without a null check, so it must not be null
        // here.
        if (account == null) {
            Log.d("GASIHelper", "google account is null");
            listener.onPlayerLoaded();
        }
        else {
            Log.d("GASIHelper", "google account is ok, getting players client");
            PlayersClient playersClient = Games.getPlayersClient(context, account);

            playersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
                @Override
                public void onComplete(Task<Player> task) {
                    // Only success stores the player and notifies; on failure no callback arrives.
                    if (task.isSuccessful()) {
                        playerName = task.getResult().getDisplayName();
                        playerId = task.getResult().getPlayerId();
                        if (listener != null)
                            listener.onPlayerLoaded();
                    }
                }
            });
        }
    }

    /**
     * onSignInSuccess and onSignInError come from silentSignIn2; onPlayerLoaded comes from
     * loadPlayer.
     */
    public interface SignInListener {
        void onSignInSuccess(GoogleSignInAccount account);

        void onSignInError(int errorCode);

        void onPlayerLoaded();
    }
}
