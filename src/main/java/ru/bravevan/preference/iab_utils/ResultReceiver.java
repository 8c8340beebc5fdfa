/*
 * Broadcast receiver that calls its listener's onTriggered for every broadcast it receives, and
 * ignores the intent's action and extras.
 */
package ru.bravevan.preference.iab_utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver, сообщающий слушателю о каждом полученном сообщении.
 */
public class ResultReceiver extends BroadcastReceiver {

    private final Listener listener;

    public ResultReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constructor accepts null, so this check turns each broadcast into a no-op instead of
        // a NullPointerException.
        if (listener != null) {
            listener.onTriggered();
        }
    }

    public interface Listener {
        void onTriggered();
    }
}
