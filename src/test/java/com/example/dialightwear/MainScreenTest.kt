/*
 * Drives MainActivity through Robolectric against TestServer. It checks the shown value, trend,
 * colours and toasts, the history list, the statistics and the stale data panel. Fetches finish
 * some time after the launch or click that starts them, so each test waits with idleUntil for a
 * visible result before it asserts; the saved history or the stored preferences then confirm the
 * fetch. A launch fetches once in onCreate and again in onResume, which is why the start tests
 * wait for two saved entries or two toasts.
 */
package com.example.dialightwear

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * setup runs create, start and resume, so every launch triggers both start fetches.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun MainActivity.color(id: Int) = findViewById<TextView>(id)!!.currentTextColor
    private fun MainActivity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    /** The screen fetches twice as it starts (onCreate and onResume); each fetch is saved. */
    private fun awaitBothStartFetches() = idleUntil { GlucoseHistoryManager(app).getAllEntries().size == 2 }

    @Test
    fun startAndRefreshFetchTheLatestReading() {
        // Two readings are served and the screen shows the latest one. Its 142 appears as 7.9 and
        // its delta of 4.0 as +0.2, both as mmol/l.
        val latest = reading(142, delta = 4.0, direction = "FortyFiveUp")
        TestServer.serve(reading(100, minutesAgo = 6), latest)
        val main = launch()
        awaitBothStartFetches()

        assertEquals("7.9", main.text(R.id.glucoseValue))
        assertEquals("↗", main.text(R.id.glucoseTrend))
        assertEquals("+0.2", main.text(R.id.glucoseDelta))
        assertEquals("✓ " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(latest.mills)), main.text(R.id.lastUpdateTime))
        assertEquals(Color.GREEN, main.color(R.id.glucoseValue))
        assertEquals(7.9f, prefs.getFloat("last_glucose", 0f))
        assertEquals(latest.mills, prefs.getLong("last_timestamp", 0))
        // Both start fetches saved the same latest reading, so the history holds two entries with
        // a single distinct value.
        assertEquals(listOf(7.9f), GlucoseHistoryManager(app).getAllEntries().map { it.glucose }.distinct())

        // After a refresh, 60 shows as 3.3, which counts as low and is coloured red.
        TestServer.serve(reading(60, direction = "SingleDown"), latest)
        main.findViewById<View>(R.id.refreshButton)!!.performClick()
        idleUntil { main.text(R.id.glucoseValue) == "3.3" }
        assertEquals("↓", main.text(R.id.glucoseTrend))
        assertEquals(Color.RED, main.color(R.id.glucoseValue))
    }

    @Test
    fun thresholdsColourTheValue() {
        // With high_threshold at 8.0, a reading of 144 becomes 8.0 and stays green, while 146
        // becomes 8.1 and turns yellow. Only values strictly above the threshold count as high.
        prefs.edit().putFloat("high_threshold", 8.0f).commit()
        TestServer.serve(reading(144))
        val main = launch()
        awaitBothStartFetches()
        assertEquals("8.0", main.text(R.id.glucoseValue))
        assertEquals("a value equal to the threshold is in range", Color.GREEN, main.color(R.id.glucoseValue))

        TestServer.serve(reading(146))
        main.findViewById<View>(R.id.refreshButton)!!.performClick()
        idleUntil { main.text(R.id.glucoseValue) == "8.1" }
        assertEquals(Color.YELLOW, main.color(R.id.glucoseValue))
    }

    @Test
    fun withoutKeyNothingIsFetched() {
        // The server has a reading ready, yet with the key removed neither the start fetches nor
        // the refresh fetch it.
        TestServer.serve(reading(142))
        prefs.edit().remove("api_key").commit()
        val main = launch()
        idleUntil { main.text(R.id.lastUpdateTime) == "Нет API ключа" }
        main.findViewById<View>(R.id.refreshButton)!!.performClick()
        // The sleep and the final idle give any fetch that did start time to land before the
        // assertions that nothing changed.
        Thread.sleep(300)
        idleUntil { true }
        assertEquals("--", main.text(R.id.glucoseValue))
        assertEquals("Нет API ключа", main.text(R.id.lastUpdateTime))
        assertEquals("Введите API ключ в настройках", ShadowToast.getTextOfLatestToast())
        assertTrue(GlucoseHistoryManager(app).getAllEntries().isEmpty())
    }

    @Test
    fun serverFailureAndEmptyAnswerShowAnError() {
        // An empty answer fails each start fetch with its own toast. A key answered with 401 shows
        // a toast that mentions 401 and leaves the loading indicator hidden.
        TestServer.serve()
        var main = launch()
        idleUntil { ShadowToast.shownToastCount() == 2 } // a toast for each start fetch
        assertEquals("Ошибка", main.text(R.id.lastUpdateTime))
        assertEquals("Нет данных от сервера", ShadowToast.getTextOfLatestToast())

        TestServer.serve(reading(142))
        prefs.edit().putString("api_key", "WRONG1").commit()
        main = launch()
        idleUntil { ShadowToast.shownToastCount() == 4 }
        assertEquals("Ошибка", main.text(R.id.lastUpdateTime))
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("401"))
        assertFalse(main.shown(R.id.loadingIndicator))
    }

    @Test
    fun statsCoverTheLast24HoursAndTheButtonRecomputes() {
        val history = GlucoseHistoryManager(app)
        // The entry 25 hours old lies outside the 24 hour window, so 15.0 is left out. The average
        // of 5.0, 7.0 and 9.0 is 7.0 and the range is 5.0-9.0.
        history.saveEntry(GlucoseHistoryManager.HistoryEntry(minutesAgo(25 * 60), 15.0f, 0f, "Flat"))
        listOf(5.0f, 7.0f, 9.0f).forEachIndexed { i, g ->
            history.saveEntry(GlucoseHistoryManager.HistoryEntry(minutesAgo(60 - i), g, 0f, "Flat"))
        }
        TestServer.serve() // without a key the screen shows no stats
        val main = launch()
        idleUntil { main.text(R.id.lastUpdateTime) == "Ошибка" && main.text(R.id.stats24hAverage) == "7.0" }
        assertEquals("5.0-9.0", main.text(R.id.stats24hRange))

        // After 11.0 is added and the stats button is pressed, the average becomes (5+7+9+11)/4 =
        // 8.0 and the range 5.0-11.0.
        history.saveEntry(GlucoseHistoryManager.HistoryEntry(minutesAgo(1), 11.0f, 0f, "Flat"))
        main.findViewById<View>(R.id.statsButton)!!.performClick()
        idleUntil { main.text(R.id.stats24hAverage) == "8.0" }
        assertEquals("5.0-11.0", main.text(R.id.stats24hRange))
        assertEquals("Статистика обновлена", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hourlyHistoryShowsAveragesAndTappingShowsOne() {
        // hourStart is the start of the current hour. Entries fall in the hour two hours back (5.0
        // and 6.0) and in the previous hour (9.0), which gives two rows.
        val hourStart = System.currentTimeMillis() / 3_600_000 * 3_600_000
        val history = GlucoseHistoryManager(app)
        history.saveEntry(GlucoseHistoryManager.HistoryEntry(hourStart - 7_200_000 + 600_000, 5.0f, 0f, "Flat"))
        history.saveEntry(GlucoseHistoryManager.HistoryEntry(hourStart - 7_200_000 + 1_200_000, 6.0f, 0f, "SingleUp"))
        history.saveEntry(GlucoseHistoryManager.HistoryEntry(hourStart - 3_600_000 + 300_000, 9.0f, 0f, "Flat"))
        val main = launch()
        val list = main.findViewById<RecyclerView>(R.id.historyRecyclerView)!!
        idleUntil { list.childCount == 2 }

        // The first row shows the 5.5 average of its hour and the ↑ of its SingleUp entry. Tapping
        // the row puts that average on the main value and names it in a toast.
        val first = list.getChildAt(0)
        assertEquals("5.5", first.findViewById<TextView>(R.id.historyValue)!!.text.toString())
        assertEquals("↑", first.findViewById<TextView>(R.id.historyTrend)!!.text.toString())
        first.performClick()
        assertEquals("5.5", main.text(R.id.glucoseValue))
        assertEquals("Среднее за час: 5.5 ммоль/л", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stalePanelCountsAndOkHidesItsButton() {
        // data_is_old, with the last reading 90 minutes back, shows the panel, a countdown of 1ч
        // 30м and the general list of possible causes.
        prefs.edit().putBoolean("data_is_old", true).putLong("last_timestamp", minutesAgo(90)).commit()
        val main = launch()
        idleUntil { main.text(R.id.oldDataCountdownText).isNotEmpty() }
        assertTrue(main.shown(R.id.oldDataLayout))
        assertTrue(main.text(R.id.oldDataCountdownText), main.text(R.id.oldDataCountdownText).startsWith("Без обновления: 1ч 30м"))
        assertTrue(main.text(R.id.oldDataDescription).startsWith("Возможные причины"))

        // OK hides only its own button. The panel stays visible and the acknowledgement is stored.
        main.findViewById<View>(R.id.oldDataOkButton)!!.performClick()
        assertFalse(main.shown(R.id.oldDataOkButton))
        assertTrue(main.shown(R.id.oldDataLayout))
        assertTrue(prefs.getBoolean("old_data_acknowledged", false))
    }

    @Test
    fun stalePanelNamesTheCause() {
        // An error count of six selects the server problem text. On the next launch a three hour
        // gap selects the text for more than two hours, even though the count is still six.
        // old_data_acknowledged keeps the OK button hidden from launch.
        prefs.edit().putBoolean("data_is_old", true).putLong("last_timestamp", minutesAgo(30))
            .putInt("error_count", 6).putBoolean("old_data_acknowledged", true).commit()
        var main = launch()
        idleUntil { main.text(R.id.oldDataDescription).isNotEmpty() }
        assertTrue(main.text(R.id.oldDataDescription).startsWith("Проблемы с сервером"))
        assertFalse(main.shown(R.id.oldDataOkButton))

        prefs.edit().putLong("last_timestamp", minutesAgo(3 * 60)).commit()
        main = launch()
        idleUntil { main.text(R.id.oldDataDescription).isNotEmpty() }
        assertTrue(main.text(R.id.oldDataDescription).startsWith("Данные не обновлялись более 2 часов"))

        // With old_data_check_enabled off, the panel stays hidden even though data_is_old is still
        // set.
        prefs.edit().putBoolean("old_data_check_enabled", false).commit()
        main = launch()
        assertFalse(main.shown(R.id.oldDataLayout))
    }

    @Test
    fun theServiceUpdatesTheOpenScreen() {
        // A monitor service run reaches the open screen, so the value changes to 5.0 from the
        // reading of 90 without any refresh.
        TestServer.serve(reading(142))
        val main = launch()
        awaitBothStartFetches()

        TestServer.serve(reading(90, direction = "SingleDown"))
        Robolectric.buildService(GlucoseMonitorService::class.java).create().startCommand(0, 1)
        idleUntil { main.text(R.id.glucoseValue) == "5.0" }
        assertEquals("↓", main.text(R.id.glucoseTrend))
    }

    @Test
    fun dataUpdatedBroadcastRefreshesTheScreen() {
        val main = launch()
        // The glucose in a DATA_UPDATED local broadcast is already in mmol/l. The screen shows
        // 12.3 as it is and colours it yellow as high.
        val update = Intent("com.example.dialightwear.DATA_UPDATED")
            .putExtra("glucose", 12.3).putExtra("direction", "DoubleUp").putExtra("timestamp", minutesAgo(0))
        LocalBroadcastManager.getInstance(app).sendBroadcast(update)
        idleUntil { main.text(R.id.glucoseValue) == "12.3" }
        assertEquals("↑↑", main.text(R.id.glucoseTrend))
        assertEquals(Color.YELLOW, main.color(R.id.glucoseValue))
    }

    @Test
    fun openedFromComplication() {
        TestServer.serve(reading(142))
        // Only create runs here, so the screen is caught mid-fetch with its updating text,
        // alongside the toast for a launch from the complication.
        val controller = Robolectric.buildActivity(
            MainActivity::class.java, Intent(app, MainActivity::class.java).setAction("OPEN_FROM_COMPLICATION")
        ).create()
        assertEquals("Обновление...", controller.get().text(R.id.lastUpdateTime))
        assertTrue(ShadowToast.showedToast("Открыто из циферблата"))
    }

    @Test
    fun settingsButtonOpensSettings() {
        val main = launch()
        main.findViewById<View>(R.id.settingsButton)!!.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun screenCreatesTheNotificationChannels() {
        launch()
        assertEquals(
            setOf("glucose_monitor_channel", "glucose_alert_channel", "old_data_channel", "rapid_change_channel"),
            notificationManager.notificationChannels.map { it.id }.toSet()
        )
    }
}
