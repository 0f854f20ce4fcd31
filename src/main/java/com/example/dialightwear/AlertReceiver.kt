/*
 * Handles broadcasts that act on alerts and monitoring, and every branch reads or writes the
 * shared "dialight_prefs" store. The dismiss actions cancel notifications. Snooze stores a future
 * timestamp for the low or high alert. Each time tick restarts the monitor service if it has
 * stopped and refreshes complications. The error-mode actions store a flag and reschedule the
 * alarm at the matching interval. Any other action matches no branch of the when and does nothing.
 */
package com.example.dialightwear

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AlertReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Action string for the old-data notification's dismiss intent, which the first branch
         * below matches.
         */
        const val ACTION_DISMISS_OLD_DATA = "com.example.dialightwear.DISMISS_OLD_DATA"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences("dialight_prefs", Context.MODE_PRIVATE)

        when (intent.action) {
            ACTION_DISMISS_OLD_DATA -> {
                // Cancel the notification and mark as acknowledged
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(GlucoseMonitorService.OLD_DATA_NOTIFICATION_ID)
                // The acknowledgement is written after the notification is cancelled, and no
                // branch here ever sets it back to false.
                prefs.edit().putBoolean("old_data_acknowledged", true).apply()
                Log.d("AlertReceiver", "Old data notification dismissed by user")
            }

            "com.example.dialightwear.DISMISS_ALERT" -> {
                // -1 stands for a missing extra; in that case no notification is cancelled.
                val id = intent.getIntExtra("notification_id", -1)
                if (id != -1) {
                    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.cancel(id)
                    Log.d("AlertReceiver", "Alert dismissed: $id")
                }
            }

            "com.example.dialightwear.SNOOZE_ALERT" -> {
                val type = intent.getStringExtra("alert_type")
                if (type != null) {
                    val duration = prefs.getInt("snooze_duration", 15)
                    // Converts minutes to milliseconds. With the default of 15, that is 15 * 60 *
                    // 1000 = 900000 ms added to now. The 1000L literal makes the product a Long.
                    val until = System.currentTimeMillis() + duration * 60 * 1000L

                    // Only "low" and "high" store a snooze time; any other type is only logged.
                    if (type == "low") {
                        prefs.edit().putLong("snooze_low_until", until).apply()
                        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        nm.cancel(GlucoseMonitorService.LOW_GLUCOSE_NOTIFICATION_ID)
                    } else if (type == "high") {
                        prefs.edit().putLong("snooze_high_until", until).apply()
                        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        nm.cancel(GlucoseMonitorService.HIGH_GLUCOSE_NOTIFICATION_ID)
                    }
                    // This is logged for every non-null type, including types that stored nothing.
                    Log.d("AlertReceiver", "Alert $type snoozed for $duration minutes")
                }
            }

            // The system delivers TIME_TICK once a minute, and only to receivers registered at
            // runtime: GlucoseMonitorService registers one while it runs.
            Intent.ACTION_TIME_TICK -> {
                val apiKey = prefs.getString("api_key", "")
                val autoStart = prefs.getBoolean("background_monitoring_enabled", false)
                if (!apiKey.isNullOrEmpty() && autoStart) {
                    // Ensure GlucoseMonitorService is running
                    if (!GlucoseMonitorService.isRunning(context)) {
                        GlucoseMonitorService.start(context)
                    }
                    // Refresh complications if a glucose value has been stored
                    val lastGlucose = prefs.getFloat("last_glucose", 0f)
                    // 0f is the default when no reading has been stored, so only a positive saved
                    // value triggers the refresh.
                    if (lastGlucose > 0) {
                        GlucoseComplicationProviderService.updateAll(context)
                        Log.d("AlertReceiver", "Complication updated from TIME_TICK")
                    }
                }
            }

            "com.example.dialightwear.ENTER_ERROR_MODE" -> {
                // The flag is written before rescheduling because AlarmReceiver picks its next
                // interval from this flag. That way the 5 minute cadence continues after this
                // alarm fires.
                prefs.edit().putBoolean("error_mode_enabled", true).apply()
                // Switch alarm to 5 minute interval
                AlarmService.cancelAlarm(context)
                // If exact alarms are not permitted, scheduleAlarm falls back to an inexact alarm
                // at its fixed one-minute default, so this interval is not applied.
                AlarmService.scheduleAlarm(context, GlucoseMonitorService.ERROR_CHECK_INTERVAL_MS)
                Log.d("AlertReceiver", "Entered error mode")
            }

            "com.example.dialightwear.EXIT_ERROR_MODE" -> {
                prefs.edit().putBoolean("error_mode_enabled", false).apply()
                // Switch back to 1 minute interval
                AlarmService.cancelAlarm(context)
                AlarmService.scheduleAlarm(context, GlucoseMonitorService.CHECK_INTERVAL_MS)
                Log.d("AlertReceiver", "Exited error mode")
            }
        }
    }
}
