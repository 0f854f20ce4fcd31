package com.example.dialightwear

import android.content.Context
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Detects a rapid rise or fall with the settings that SettingsActivity stores. A reading is
 * compared with the oldest history entry within rapid_change_duration_minutes before it; the
 * reading itself may already be in the history.
 */
class GlucoseChangeDetector(context: Context) {
    private val prefs = context.getSharedPreferences("dialight_prefs", Context.MODE_PRIVATE)
    private val historyManager = GlucoseHistoryManager(context)

    /**
     * Returns an event when the change reaches rapid_change_threshold_mmol in an enabled direction,
     * else null (also when no earlier entry lies in the span).
     */
    fun checkRapidChange(data: GlucoseData): GlucoseChangeEvent? {
        val durationMinutes = prefs.getInt("rapid_change_duration_minutes", 30)
        val threshold = prefs.getFloat("rapid_change_threshold_mmol", 3.0f)
        val spanStart = data.mills - durationMinutes * 60_000L
        val base = historyManager.getAllEntries()
            .filter { it.timestamp >= spanStart && it.timestamp < data.mills }
            .minByOrNull { it.timestamp } ?: return null

        // Rounded to one decimal like the stored history, so 8.1 - 5.1 is 3.0 and not 2.9999.
        val mmol = String.format(Locale.US, "%.1f", data.toMmol()).toFloat()
        val change = ((mmol - base.glucose) * 10).roundToInt() / 10f
        val isRise = change >= threshold && prefs.getBoolean("rapid_rise_enabled", true)
        val isFall = -change >= threshold && prefs.getBoolean("rapid_fall_enabled", true)
        if (!isRise && !isFall) return null

        val minutes = ((data.mills - base.timestamp) / 60_000L).toInt()
        return GlucoseChangeEvent(
            isRapidRise = isRise,
            isRapidFall = isFall,
            changeRate = abs(change) / maxOf(minutes, 1),
            absoluteChange = abs(change),
            durationMinutes = minutes
        )
    }
}
