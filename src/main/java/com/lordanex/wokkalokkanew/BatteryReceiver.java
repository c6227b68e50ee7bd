/*
 * Copies the battery level and charging state from a broadcast intent into PrefHelper. It forwards
 * the charging state to NativeFunctions only when MainActivity.isWatchApp and MainActivity.qt are
 * both set.
 */
package com.lordanex.wokkalokkanew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BatteryReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// A missing or zero level leaves the stored level unchanged.
		if (intent.getIntExtra("level", -1) > 0)
			PrefHelper.Companion.setBattery((byte) intent.getIntExtra("level", 0));
		int status = intent.getIntExtra("status", -1);
		boolean isCharging = (status == 2) || (status == 5);
		PrefHelper.Companion.setBatteryCharging(isCharging);
		
		if(MainActivity.isWatchApp && MainActivity.qt)
			NativeFunctions.onChangeChargeStatus(isCharging);
	}

}
