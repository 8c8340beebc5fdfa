// Stand-in for Play Games' Games entry point: clients of the Play Games host for the signed-in account.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    private Games() {
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    public static TurnBasedMultiplayerClient getTurnBasedMultiplayerClient(Context context, GoogleSignInAccount account) {
        return new TurnBasedMultiplayerClient(account);
    }

    public static InvitationsClient getInvitationsClient(Context context, GoogleSignInAccount account) {
        // This stub ignores the context and the account; Play Games binds the client to both.
        return new InvitationsClient();
    }
}
