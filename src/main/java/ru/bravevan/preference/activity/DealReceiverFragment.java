/*
 * Provides a static helper that registers the given receiver with the app's LocalBroadcastManager
 * for intents whose action is "deal". The fragment adds no behaviour of its own.
 */
package ru.bravevan.preference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DealReceiverFragment extends Fragment 
{
	public static void registerDealReceiver(Context ctx, BroadcastReceiver receiver) 
	{
		// Only intents with the exact action "deal" reach the receiver.
		IntentFilter intentFilter = new IntentFilter("deal");
		LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, intentFilter);
	}
}
