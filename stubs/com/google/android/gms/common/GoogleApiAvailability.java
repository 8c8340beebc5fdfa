// Stand-in for Google Play services' GoogleApiAvailability: the stand-in Play services host is always present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Null for an error the user cannot resolve. No install or update screen stands behind this
     * host, so the dialog only names the error.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode,
                                 DialogInterface.OnCancelListener cancelListener) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage(getErrorString(errorCode))
                .setOnCancelListener(cancelListener)
                .create();
    }
}
