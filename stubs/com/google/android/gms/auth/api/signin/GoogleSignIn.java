// Stand-in for Google Play services' GoogleSignIn: the signed-in account is kept in this stand-in's own SharedPreferences.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {

    private static final String PREFS_NAME = "gms_standin_signin";
    private static final String KEY_PLAYER_ID = "player_id";
    private static final String KEY_DISPLAY_NAME = "display_name";

    /**
     * The application context of the last caller. The sign-in screen's answer carries no context,
     * so the account it chose is stored through this one.
     */
    private static Context hostContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        hostContext = context.getApplicationContext();
        // The options are dropped, so the client asks for nothing beyond the stored account.
        return new GoogleSignInClient(context);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        hostContext = context.getApplicationContext();
        SharedPreferences prefs = prefs(context);
        String playerId = prefs.getString(KEY_PLAYER_ID, null);
        if (playerId == null) {
            return null;
        }
        return new GoogleSignInAccount(playerId, prefs.getString(KEY_DISPLAY_NAME, null));
    }

    static void storeAccount(GoogleSignInAccount account) {
        // Until some caller of getClient or getLastSignedInAccount has set hostContext, a
        // successful sign-in is not stored at all.
        if (hostContext != null) {
            prefs(hostContext).edit()
                    .putString(KEY_PLAYER_ID, account.getId())
                    .putString(KEY_DISPLAY_NAME, account.getDisplayName())
                    .apply();
        }
    }

    static void forgetAccount(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
