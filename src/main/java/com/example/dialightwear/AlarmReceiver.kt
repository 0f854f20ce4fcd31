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

        // Reschedule the next alarm FIRST to ensure continuity
        AlarmService.scheduleAlarm(context)

        // Check if we should start the monitoring service
        val prefs = context.getSharedPreferences("dialight_prefs", Context.MODE_PRIVATE)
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
