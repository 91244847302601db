/*
 * Runs background feed updates from a started service that nothing binds to. onCreate initialises
 * the database manager and posts two tasks on a Handler tied to the main thread's looper. The
 * first is a monitor that reposts itself every five seconds. The second is an update task, posted
 * when enable_service_setting_key is true or absent, which checks the charging and Wi-Fi
 * preferences, calls Updater.updateAll when they allow it, and then reposts itself after a delay
 * chosen by update_mode_key. onDestroy removes both tasks.
 */
package com.daltavik.metapod;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

public class MetapodService extends Service {
    private static final String TAG = "MetapodService";
    private Handler     handler;
    private Runnable    monitor_runnable;
    private Runnable    update_runnable;
    private final int   monitor_delay = 5000;

    /*
        We are not binding to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);

        Log.i(TAG, "onCreate");

        DatabaseManager.initializeInstance(getApplicationContext());

        /*
           Periodic monitor that keeps rescheduling itself.
         */
        handler = new Handler();
        monitor_runnable = new Runnable() {
            public void run() {
                // Reposting and doing nothing else keeps this loop alive every monitor_delay ms
                // until onDestroy removes it.
                handler.postDelayed(monitor_runnable, monitor_delay);
            }};

        handler.post(monitor_runnable);

        /**
         * Check settings to see if service is enabled.
         */
        update_runnable = new Runnable() {
            @Override
            public void run() {
                /*
                   Check for constraint to run updates.
                 */
                boolean    update_only_while_charging,
                           update_only_on_wifi,
                           isCharging = Utils.isDeviceCharging(getApplicationContext()),
                           isWifi     = Utils.isWifiConnected(getApplicationContext()),
                           update_now = true;
                SharedPreferences    settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);

                // Both constraints default to false, so with no stored preference the update is
                // never held back here.
                update_only_while_charging = settings.getBoolean("update_only_while_charging_key", false);
                update_only_on_wifi        = settings.getBoolean("update_only_on_wifi_key", false);

                /*
                   Do not run update if we are charging only.
                 */
                if(update_only_while_charging) {
                    Log.i(TAG,"updateOnlyWhileCharging");
                    if(isCharging == false) {
                        Log.i(TAG,"Device is NOT charging");
                        update_now = false;
                    }
                }

                /*
                  Do not run update if we are on a non wifi connection.
                */
                if(update_now && update_only_on_wifi) {
                    Log.i(TAG,"updateOnlyWhileOnWifi");

                    if(isWifi == false) {
                        Log.i(TAG,"Device is not connected to WIFI");
                        update_now = false;
                    }
                }


                /*
                   Only proceed if all constraints were met and we are allowed to update:
                 */
                if(update_now) {
                    // Re-reads both preferences and queries Wi-Fi and charging again, so a change
                    // of state since the start of the run can still skip the update. A skipped
                    // update is logged, but the next run is still scheduled below.
                    boolean isUpdateOnWifiOnlyEnabled = settings.getBoolean("update_only_on_wifi_key", false);
                    boolean isUpdateWhileChargingOnlyEnabled = settings.getBoolean("update_only_while_charging_key", false);

                    if (isUpdateOnWifiOnlyEnabled && !Utils.isWifiConnected(getApplicationContext())) {
                        Log.w(TAG, "An update did not run because of your settings (Wifi only update)");
                    } else if (isUpdateWhileChargingOnlyEnabled && !Utils.isDeviceCharging(getApplicationContext())) {
                        Log.w(TAG, "An update did not run because of your settings (Update while charging)");
                    } else {
                        Log.i(TAG, "Initiate Update");
                        // updateAll runs synchronously on the handler's thread, and a false result
                        // is only logged.
                        if (Updater.updateAll(getApplicationContext()) == false) {
                            Log.e(TAG, "Update All Error.");
                        }
                    }
                }
                /**
                 * Quick and dirt for update scheduling:
                 * Schedule next update depending on user settings:
                 */
                int update_mode                = settings.getInt("update_mode_key",UserSettingsActivity.UPDATE_MODE_PERIODIC);
                long next_update_future_time   = 0;
                // In time mode, update_time_key holds seconds after midnight, and the default of
                // 21600 gives 06:00; for example, 23400 gives hour 6 and minute 30. The calendar
                // is moved to that time today, and the wait is its difference from now.
                if (update_mode == UserSettingsActivity.UPDATE_MODE_TIME) {
                    Calendar currentTime       = Calendar.getInstance();
                    long     currentTimestamp  = currentTime.getTimeInMillis();

                    long update_time           = settings.getLong("update_time_key", 21600);
                    Long hour                  = update_time / 3600;
                    Long minute                = ((update_time - (hour * 3600)) / 60);

                    currentTime.set(Calendar.HOUR_OF_DAY, hour.intValue());
                    currentTime.set(Calendar.MINUTE, minute.intValue());
                    currentTime.set(Calendar.SECOND, 0);

                    long futureTimestamp = currentTime.getTimeInMillis();

                    long diff = futureTimestamp - currentTimestamp;
                    // A negative difference means the time has already passed today; it is clamped
                    // to 0 so the branch below can detect it.
                    if (diff < 0) {
                        diff = 0;
                    }

                    // For example, at 08:00 with a 06:00 target the raw difference is -2 h, giving
                    // 24 h - 2 h = 22 h. An exact match waits a full 24 h.
                    if (diff == 0) {
                        // Scheduled time already passed today: run at the same time tomorrow.
                        next_update_future_time = 24 * 3600 * 1000 + (futureTimestamp - currentTimestamp);
                    } else {
                        next_update_future_time = diff;
                    }
                } else {
                    // In periodic mode, update_periodic_time_key holds seconds, and the default of
                    // 3600 gives one hour. Anything under 60 s falls back to four hours; for
                    // example, 30 gives 30000 ms, which is replaced by 14400000 ms.
                    long periodic_time         = settings.getLong("update_periodic_time_key", 60*60);
                    next_update_future_time    = periodic_time * 1000;
                    if(next_update_future_time < (1000 * 60)) {
                        next_update_future_time = 4 * 60 * 60 * 1000;
                    }
                }
                Log.i(TAG,"Next update in "+next_update_future_time+" ms");
                // Rescheduling at the end means the next interval counts from when this run
                // finished.
                handler.postDelayed(update_runnable, next_update_future_time);
           }
        };
        // Defaults to true, so the update loop starts unless the preference is explicitly off; the
        // monitor loop starts either way.
        boolean service_enabled                  = settings.getBoolean("enable_service_setting_key",true);
        if(service_enabled) {
            handler.post(update_runnable);
        }
    }

    @Override
    public void onDestroy() {
        if(handler != null) {
            // Removing both runnables stops the self-rescheduling loops, which would otherwise
            // keep posting to the handler after the service is gone.
            handler.removeCallbacks(monitor_runnable);
            handler.removeCallbacks(update_runnable);
        }
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then schedules the loops again.
        return START_STICKY;
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "onStart");

    }

}
