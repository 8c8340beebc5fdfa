// Stand-in for BaseGameUtils, Google's Play Games sample helper (served by no registry).
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {

    /**
     * Starts the failure's resolution when it has one, else shows the error dialog, or the given
     * message when there is none. Answers whether a resolution started.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
                                                   ConnectionResult result, int requestCode,
                                                   int fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // The resolution could not be sent, so connect again.
                client.connect();
                return false;
            }
        }
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, result.getErrorCode(), requestCode, null);
        if (dialog == null) {
            dialog = new AlertDialog.Builder(activity)
                    .setMessage(fallbackErrorMessage)
                    .setNeutralButton(android.R.string.ok, null)
                    .create();
        }
        dialog.show();
        return false;
    }
}
