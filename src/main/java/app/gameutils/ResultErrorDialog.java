/*
 * Logs the request and result codes at debug level, then shows a one-button alert with the given
 * message resource. Pressing OK only closes the alert.
 */
package app.gameutils;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import ru.bravevan.preference.R;

/**
 * Tells the player that a screen started for a result came back with an error.
 */
public class ResultErrorDialog {

    public static void show(Activity activity, int requestCode, int resultCode, int messageRes) {
        Log.d("ResultErrorDialog", "request " + requestCode + " failed with result " + resultCode);
        new AlertDialog.Builder(activity, R.style.MyDialogTheme)
                .setMessage(messageRes)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }
}
