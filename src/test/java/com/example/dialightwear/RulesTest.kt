/*
 * Checks the history store's rounding, 24-hour window, hourly buckets and cleanup, and the
 * rapid-change rule, all under Robolectric through the shared app and prefs. Readings are saved
 * with ages counted back from now and then read back through the history queries or judged by
 * checkRapidChange. The rapid-change tests go through rapidChange, which stores the earlier
 * readings and the current one before a new detector is asked. Settings that shape the rule are
 * committed to prefs before that detector is built.
 */
package com.example.dialightwear

import com.example.dialightwear.GlucoseHistoryManager.HistoryEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val history by lazy { GlucoseHistoryManager(app) }

    @Test
    fun historyRoundsToOneDecimalAndKeeps24Hours() {
        // Twenty-five hours old, so it falls outside every 24-hour query below and is the one
        // entry cleanOldData(24) is expected to drop.
        history.saveEntry(HistoryEntry(minutesAgo(25 * 60), 9.0f, 0f, "Flat"))
        // Values are expected back rounded to one decimal: 5.67 as 5.7 and 0.24 as 0.2.
        history.saveEntry(HistoryEntry(minutesAgo(10), 5.67f, 0.24f, "Flat"))
        val last = history.getLastEntries(1).single()
        assertEquals(5.7f, last.glucose)
        assertEquals(0.2f, last.delta)
        assertEquals(listOf(5.7f), history.getLast24HoursEntries().map { it.glucose })
        // With a single reading in the window, each of the three statistics is that reading.
        assertEquals(Triple(5.7f, 5.7f, 5.7f), history.get24HourStats())

        history.cleanOldData(24)
        assertEquals(1, history.getAllEntries().size)
    }

    @Test
    fun hourlyAveragesKeepTimeOrderAcrossMidnight() {
        val zone = TimeZone.getDefault()
        // A zone where it is about noon now, so that the last midnight lies well inside 24 hours.
        val hoursToNoon = Math.floorMod(12 - (System.currentTimeMillis() / 3_600_000 % 24).toInt() + 12, 24) - 12
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format(hoursToNoon)))
        try {
            // Today's midnight in that zone lies about twelve hours back, so all three readings
            // below fall inside the last 24 hours.
            val midnight = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // Two readings fall in the hour before midnight and one after it. The expected buckets
            // are therefore 5.5 (from 5.0 and 6.0, with delta (0.1 + 0.3) / 2 = 0.2) and then 9.0.
            history.saveEntry(HistoryEntry(midnight - 50 * 60_000, 5.0f, 0.1f, "Flat"))
            history.saveEntry(HistoryEntry(midnight - 20 * 60_000, 6.0f, 0.3f, "SingleUp"))
            history.saveEntry(HistoryEntry(midnight + 20 * 60_000, 9.0f, 0f, "Flat"))

            val hourly = history.getHourlyAverages24Hours()
            // Buckets are keyed by the start of their hour and expected oldest first, although the
            // clock hour drops from 23 to 0.
            assertEquals(listOf(midnight - 3_600_000, midnight), hourly.map { it.timestamp })
            assertEquals(listOf(5.5f, 9.0f), hourly.map { it.glucose })
            assertEquals(0.2f, hourly[0].delta)
            assertEquals("SingleUp", hourly[0].direction)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /**
     * Stores each (minutes ago, mmol) pair, then the current sgv as a reading taken now, and asks
     * a new detector about the current reading.
     */
    private fun rapidChange(vararg earlier: Pair<Int, Float>, nowSgv: Int): GlucoseChangeEvent? {
        earlier.forEach { (minutes, glucose) -> history.saveEntry(HistoryEntry(minutesAgo(minutes), glucose, 0f, "Flat")) }
        val data = GlucoseData(nowSgv, 0.0, "Flat", minutesAgo(0))
        // (x * 10).toInt() / 10f cuts toward zero to one decimal, so 8.19 would be stored as 8.1.
        history.saveEntry(HistoryEntry(data.mills, (data.toMmol() * 10).toInt() / 10f, 0f, "Flat"))
        return GlucoseChangeDetector(app).checkRapidChange(data)
    }

    @Test
    fun rapidRiseAndFallAgainstTheOldestReadingOfTheSpan() {
        // The 40-minute reading lies outside the default 30-minute span, so the change is measured
        // from the 25-minute reading of 5.1. That is 3.0 over 25 minutes, or 0.12 per minute.
        val rise = rapidChange(40 to 2.0f, 25 to 5.1f, 10 to 6.0f, nowSgv = 146)!!
        assertTrue(rise.isRapidRise)
        assertFalse(rise.isRapidFall)
        assertEquals(3.0f, rise.absoluteChange)
        assertEquals(25, rise.durationMinutes)
        assertEquals(0.12f, rise.changeRate, 0.001f)

        history.clearAllData()
        val fall = rapidChange(20 to 9.0f, nowSgv = 108)!!
        assertTrue(fall.isRapidFall)
        // A fall also reports its size as a positive absoluteChange.
        assertEquals(3.0f, fall.absoluteChange)
    }

    @Test
    fun rapidChangeFollowsItsSettings() {
        // The same sgv 146 rose 3.0 from 5.1 above, so from 5.2 it rises only 2.9.
        assertNull("a change under 3.0", rapidChange(20 to 5.2f, nowSgv = 146))
        history.clearAllData()
        // At 31 minutes the reading lies just beyond the default 30-minute span.
        assertNull("no earlier reading within 30 minutes", rapidChange(31 to 2.0f, nowSgv = 146))

        history.clearAllData()
        // commit writes at once, so the detector built afterwards sees the setting.
        prefs.edit().putBoolean("rapid_rise_enabled", false).commit()
        assertNull("rises switched off", rapidChange(20 to 2.0f, nowSgv = 146))

        history.clearAllData()
        prefs.edit().putInt("rapid_change_duration_minutes", 40).putFloat("rapid_change_threshold_mmol", 1.5f).commit()
        // At 35 minutes the reading now lies within the 40-minute span. 9.6 is 1.5 above the 5.1 +
        // 3.0 = 8.1 that sgv 146 gave above, just meeting the new threshold.
        assertTrue(rapidChange(35 to 9.6f, nowSgv = 146)!!.isRapidFall)
    }
}
