/*
 * Logs each broadcast it receives under its tag and does nothing else; the intent's action and
 * extras are never read.
 */
package com.galnerix.manta2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootdoneReceiver extends BroadcastReceiver {

	public static final String TAG = "MantaBootDone";
	
	public BootdoneReceiver() {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.d(TAG, "received BootDone");
	}
}
