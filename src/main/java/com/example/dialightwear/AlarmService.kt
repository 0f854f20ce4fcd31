package com.example.dialightwear

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import java.util.Date

/**
 * Service for scheduling and managing the glucose data check alarm.
 */
class AlarmService : Service() {

    companion object {
        private const val TAG = "AlarmService"
        /**
         * All builders below use this code with the same receiver Intent, so they resolve to one
         * PendingIntent: each schedule replaces the pending alarm, and cancelAlarm matches it.
         */
        private const val REQUEST_CODE = 1001
        private const val ALARM_INTERVAL_MS = 60_000L // 1 minute

        /**
         * Checks if the app can schedule exact alarms.
         * On Android 12+ (S), this requires explicit permission.
         */
        fun canScheduleExactAlarms(context: Context): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.canScheduleExactAlarms()
            } else {
                true // Permission not required before Android 12
            }
        }

        /**
         * Opens the system settings for granting exact alarm permission.
         */
        fun openExactAlarmSettings(context: Context) {
            // Below Android 12 this does nothing, since no permission screen exists there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    val intent = Intent().apply {
                        action = android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                        data = Uri.parse("package:${context.packageName}")
                    }
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // The app details screen is the fallback; an exception from this second
                    // startActivity propagates to the caller.
                    Log.e(TAG, "Cannot open exact alarm settings", e)
                    // Fallback to app settings
                    val intent = Intent().apply {
                        action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        data = Uri.parse("package:${context.packageName}")
                    }
                    context.startActivity(intent)
                }
            }
        }

        /**
         * Schedules the next alarm to trigger AlarmReceiver.
         * Falls back to inexact alarm if exact alarm permission is not granted.
         */
        fun scheduleAlarm(context: Context, intervalMs: Long = ALARM_INTERVAL_MS): Boolean {
            // Returns true only when an exact alarm was set. False means an inexact alarm may have
            // been set instead, or nothing was scheduled.
            return try {
                // Check if we can schedule exact alarms (Android 12+)
                if (!canScheduleExactAlarms(context)) {
                    Log.w(TAG, "Cannot schedule exact alarm - permission not granted")
                    // Schedule inexact alarm as fallback
                    scheduleInexactAlarm(context)
                    // The fallback always waits ALARM_INTERVAL_MS, whatever intervalMs was passed.
                    return false
                }

                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, AlarmReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // Wall-clock time, to match RTC_WAKEUP, so changing the system clock shifts the
                // alarm. With the default, it fires 60,000 ms after now.
                val triggerTime = System.currentTimeMillis() + intervalMs

                // Use setExactAndAllowWhileIdle for reliable execution
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    pendingIntent
                )

                Log.d(TAG, "Exact alarm scheduled for ${Date(triggerTime)}, interval: ${intervalMs / 1000}sec")
                true
            } catch (e: SecurityException) {
                // Permission can be revoked between the check and the call, which throws
                // SecurityException. An inexact alarm is then set.
                Log.e(TAG, "SecurityException when scheduling exact alarm", e)
                // Fallback to inexact alarm
                scheduleInexactAlarm(context)
                false
            } catch (e: Exception) {
                // Any other failure leaves nothing scheduled, so the periodic chain stops until
                // something schedules again.
                Log.e(TAG, "Failed to schedule alarm", e)
                false
            }
        }

        /**
         * Schedules an inexact alarm as fallback when exact alarms are not allowed.
         * This alarm has a flexibility window (Android may adjust timing).
         */
        private fun scheduleInexactAlarm(context: Context) {
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, AlarmReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // This always uses one minute (60,000 ms); Android may deliver it later.
                val triggerTime = System.currentTimeMillis() + ALARM_INTERVAL_MS

                // Use setAndAllowWhileIdle for inexact alarm (less reliable but more permissive)
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    pendingIntent
                )

                Log.w(TAG, "Inexact alarm scheduled as fallback")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to schedule inexact alarm", e)
            }
        }

        /**
         * Cancels the scheduled alarm.
         */
        fun cancelAlarm(context: Context) {
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, AlarmReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Matching is by request code and Intent, so this removes the pending alarm
                // whether it was set as exact or inexact.
                alarmManager.cancel(pendingIntent)
                Log.d(TAG, "Alarm cancelled")
            } catch (e: Exception) {
                Log.e(TAG, "Error cancelling alarm", e)
            }
        }
    }

    /**
     * Only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Failures are logged and swallowed, so starting the service never crashes the caller.
        try {
            // Start the alarm
            scheduleAlarm(this)
            
            // Also start the monitoring service if it is not running
            val prefs = getSharedPreferences("dialight_prefs", MODE_PRIVATE)
            val apiKey = prefs.getString("api_key", "")
            // Unlike the receivers, this does not check background_monitoring_enabled; a stored
            // API key is enough.
            if (!apiKey.isNullOrEmpty() && !GlucoseMonitorService.isRunning(this)) {
                GlucoseMonitorService.start(this)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in onStartCommand", e)
        }
        // Return START_NOT_STICKY to prevent auto-restart if crashed
        // AlarmManager will handle rescheduling via AlarmReceiver
        return START_NOT_STICKY
    }
}
