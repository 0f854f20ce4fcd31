/*
 * Restarts background monitoring after a boot-type broadcast, but only when an API key is stored
 * and background monitoring is enabled in "dialight_prefs". The periodic alarm is scheduled first,
 * and then the monitor service is started. Any other action is ignored.
 */
package com.example.dialightwear

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives boot broadcasts and restarts background monitoring
 * after a device reboot.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_REBOOT,
            -> {
                Log.d("BootReceiver", "Device booted, starting services")

                // Start background monitoring using AlarmManager
                val prefs = context.getSharedPreferences("dialight_prefs", Context.MODE_PRIVATE)
                val apiKey = prefs.getString("api_key", "")
                val autoStart = prefs.getBoolean("background_monitoring_enabled", false)

                // If the key is empty or missing, or monitoring is turned off, nothing is
                // scheduled or started.
                if (!apiKey.isNullOrEmpty() && autoStart) {
                    // Schedule the periodic alarm
                    AlarmService.scheduleAlarm(context)
                    
                    // Also start GlucoseMonitorService
                    GlucoseMonitorService.start(context)
                }
            }
        }
    }
}
