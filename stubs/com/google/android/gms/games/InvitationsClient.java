// Stand-in for Play Games' InvitationsClient (the host's invitation inbox screen).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class InvitationsClient {

    InvitationsClient() {
    }

    /**
     * The host's invitation inbox screen. It answers with the accepted match under
     * "turn_based_match".
     */
    public Task<Intent> getInvitationInboxIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_INVITATIONS"));
    }
}
