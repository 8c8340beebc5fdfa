/*
 * Sends three parameterless Firebase Analytics events, one per static method. Each call fetches
 * the shared FirebaseAnalytics instance for the given context and logs a fixed event name.
 */
package app.game;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    public static void logOnlineStarted(Context context) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        // A null bundle means the event carries no parameters, only its name.
        analytics.logEvent("online_started", null);
    }


    public static void logInviteAccepted(Context context) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent("invite_accepted", null);
    }

    public static void logOnlineContinued(Context context) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent("online_continued", null);
    }
}
