package com.example.dialightwear

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.Date

/**
 * Receives periodic alarms from AlarmManager.
 */
class AlarmReceiver : BroadcastReceiver() {

    /**
     * The next alarm is rescheduled on every delivery, even when monitoring is off, so the
     * one-shot alarm chain never breaks.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("AlarmReceiver", "Alarm received at ${Date()}")

        val prefs = context.getSharedPreferences("dialight_prefs", Context.MODE_PRIVATE)
        // Reschedule the next alarm FIRST to ensure continuity, every 5 minutes while the monitor
        // service is in error mode
        val errorMode = prefs.getBoolean("error_mode_enabled", false)
        val intervalMs = if (errorMode) GlucoseMonitorService.ERROR_CHECK_INTERVAL_MS else GlucoseMonitorService.CHECK_INTERVAL_MS
        AlarmService.scheduleAlarm(context, intervalMs)

        // Check if we should start the monitoring service
        val apiKey = prefs.getString("api_key", "")
        val autoStart = prefs.getBoolean("background_monitoring_enabled", false)

        // An API key and the opt-in flag are both required; a missing key and an empty key are
        // treated the same.
        if (!apiKey.isNullOrEmpty() && autoStart) {
            // Start the monitor service
            GlucoseMonitorService.start(context)
        }
    }
}
