/*
 * Takes the sleep-timer alarm broadcast, logs it and passes it on through
 * Utils.sendSleepTimerExpired, with no other work done in onReceive.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class SleepTimerAlarmReceiver extends WakefulBroadcastReceiver {

    static final String TAG = "SleepTimerAlarmRx";

    public SleepTimerAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG,"AlarmReceiver onReceive");
        Utils.sendSleepTimerExpired(context);
    }
}
