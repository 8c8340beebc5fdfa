/*
 * Holds only a static helper that registers a receiver for the "take_off" action with the
 * app-local broadcast manager; it has no view of its own.
 */
package ru.bravevan.preference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TakeOffFragment extends Fragment {

	/**
	 * The caller owns the receiver and must unregister it from the same LocalBroadcastManager.
	 */
	public static void registerTakeOffReceiver(@NonNull Context context, @NonNull BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("take_off"));
	}
}
