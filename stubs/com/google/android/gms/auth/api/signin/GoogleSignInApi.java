// Stand-in for Google Play services' GoogleSignInApi (reads the answer of the host's sign-in screen).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {

    /**
     * The sign-in screen answers with the chosen account under "player_id" and "display_name".
     * A successful answer becomes the signed-in account, as the host would store it. No data gives
     * null; data without an account is the failure status the screen
     * gives under "googleSignInStatus", or else a cancelled sign-in.
     */
    default GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String playerId = data.getStringExtra("player_id");
        if (playerId == null) {
            Status status = data.getParcelableExtra("googleSignInStatus");
            return new GoogleSignInResult(null, status != null ? status : Status.RESULT_CANCELED);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(playerId, data.getStringExtra("display_name"));
        GoogleSignIn.storeAccount(account);
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }
}
