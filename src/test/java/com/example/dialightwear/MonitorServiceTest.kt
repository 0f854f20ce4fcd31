/*
 * Runs GlucoseMonitorService in Robolectric against TestServer and counts finished checks as the
 * sum of its log lines for a new reading, a repeated reading and an error. Tests move the main
 * looper clock forward until the service's next check comes due. They then inspect notifications,
 * preferences, the history, local broadcasts and the scheduled alarm. Exact alarms are allowed
 * before each test, so the alarm delays asserted here are exact.
 */
package com.example.dialightwear

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {
    private val tag = GlucoseMonitorService.TAG

    @Before
    fun exactAlarmsAllowed() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    private fun start() = Robolectric.buildService(GlucoseMonitorService::class.java).create().startCommand(0, 1)

    private fun checks() = logged(tag, "New data received") + logged(tag, "Received old data") + logged(tag, "Error occurred")

    /** Lets the check loop wait [minutes], then waits until [count] checks have ended. */
    private fun check(count: Int, minutes: Long = 1) {
        // The first check runs on start. Each later check needs the looper clock moved by the
        // check interval: one minute by default, five in error mode.
        if (count > 1) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
        idleUntil { checks() >= count }
    }

    @Test
    fun aNewReadingIsProcessedAndARepeatIsNot() {
        val updates = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { updates += intent }
        }, IntentFilter("com.example.dialightwear.DATA_UPDATED"))
        // The first check posts the foreground notification with the value, stores the value,
        // saves one history entry, sends one DATA_UPDATED broadcast and asks for one complication
        // refresh.
        TestServer.serve(reading(142, direction = "FortyFiveUp"))
        val service = start()
        check(1)

        assertEquals(GlucoseMonitorService.NOTIFICATION_ID, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals("7.9 ммоль/л", notification(GlucoseMonitorService.NOTIFICATION_ID)!!.title())
        assertEquals(7.9f, prefs.getFloat("last_glucose", 0f))
        assertEquals(1, GlucoseHistoryManager(app).getAllEntries().size)
        assertEquals(7.9, updates.single().getDoubleExtra("glucose", 0.0), 0.0)
        assertEquals(1, complicationRequests())
        assertEquals(4, notificationManager.notificationChannels.size)

        // The server still returns the same reading, so the second check logs it as old data and
        // neither saves nor broadcasts it again.
        check(2)
        assertEquals(1, logged(tag, "Received old data"))
        assertEquals(1, GlucoseHistoryManager(app).getAllEntries().size)
        assertEquals(1, updates.size)
    }

    @Test
    fun withoutKeyTheServiceStops() {
        // Without an api key the service still enters the foreground before it stops itself.
        val service = Robolectric.buildService(GlucoseMonitorService::class.java).create().startCommand(0, 1)
        assertNotNull("in the foreground before it stops", shadowOf(service.get()).lastForegroundNotification)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun lowAndHighAlertsSnoozeAndClear() {
        // Each served reading is a minute newer than the one before, so every check sees new data.
        // A reading of 250 posts the high alert under id 11; a reading of 60 then posts the low
        // alert under id 10 while the high alert remains.
        TestServer.serve(reading(250, minutesAgo = 4))
        start()
        check(1)
        assertEquals("⚠️ ВЫСОКИЙ УРОВЕНЬ", notification(11)!!.title())
        TestServer.serve(reading(60, minutesAgo = 3))
        check(2)
        val low = notification(10)!!
        assertEquals("⚠️ НИЗКИЙ УРОВЕНЬ", low.title())
        assertEquals("3.3 ммоль/л", low.text())
        assertTrue("a low reading leaves the high alert", notification(11) != null)

        // Firing the single action of the low alert snoozes lows for 15 minutes, so the next low
        // reading of 58 posts nothing.
        AlertReceiver().onReceive(app, shadowOf(low.actions.single().actionIntent).savedIntent)
        assertNull(notification(10))
        assertEquals(15 * 60_000.0, (prefs.getLong("snooze_low_until", 0) - System.currentTimeMillis()).toDouble(), 1_000.0)
        TestServer.serve(reading(58, minutesAgo = 2))
        check(3)
        assertNull("snoozed", notification(10))

        // An in-range reading of 110 cancels both alerts.
        TestServer.serve(reading(110))
        check(4)
        assertNull(notification(10))
        assertNull(notification(11))
    }

    @Test
    fun staleDataPostsBothNotificationsAndOkDismisses() {
        // The last reading is 20 minutes back and the server answer is empty, so a 30 minute
        // threshold posts nothing. Lowering the threshold to 15 makes the next check post both the
        // stale notification and the network error notification, and count one error.
        prefs.edit().putLong("last_timestamp", minutesAgo(20)).putInt("old_data_threshold_minutes", 30).commit()
        TestServer.serve()
        start()
        check(1)
        assertNull("20 minutes is within 30", notification(20))
        assertFalse(prefs.getBoolean("data_is_old", false))

        prefs.edit().putInt("old_data_threshold_minutes", 15).commit()
        check(2)
        val stale = notification(GlucoseMonitorService.OLD_DATA_NOTIFICATION_ID)!!
        assertEquals("⚠️ Данные устарели", stale.title())
        assertTrue(stale.text(), stale.text().endsWith("(порог: 15 мин)"))
        assertEquals("🔧 Проблемы с получением данных", notification(GlucoseMonitorService.NETWORK_ERROR_NOTIFICATION_ID)!!.title())
        assertTrue(prefs.getBoolean("data_is_old", false))
        assertEquals(1, prefs.getInt("error_count", 0))

        // The only action on the stale notification is ACTION_DISMISS_OLD_DATA, which cancels the
        // notification and stores the acknowledgement.
        val ok = shadowOf(stale.actions.single().actionIntent).savedIntent
        assertEquals(AlertReceiver.ACTION_DISMISS_OLD_DATA, ok.action)
        AlertReceiver().onReceive(app, ok)
        assertNull(notification(GlucoseMonitorService.OLD_DATA_NOTIFICATION_ID))
        assertTrue(prefs.getBoolean("old_data_acknowledged", false))

        // A fresh reading clears data_is_old and the network error notification.
        TestServer.serve(reading(110))
        check(3, minutes = 5)
        assertFalse(prefs.getBoolean("data_is_old", true))
        assertNull(notification(GlucoseMonitorService.NETWORK_ERROR_NOTIFICATION_ID))

        // A new reading that is already 20 minutes old is past the 15 minute threshold, and it
        // posts the stale notification with its upper case title.
        TestServer.serve(reading(100, minutesAgo = 20))
        check(4)
        assertEquals("a new reading already past the threshold", "⚠️ ДАННЫЕ УСТАРЕЛИ",
            notification(GlucoseMonitorService.OLD_DATA_NOTIFICATION_ID)!!.title())

        // With the check turned off, a reading 19 minutes old posts nothing even though it is past
        // 15 minutes.
        prefs.edit().putBoolean("old_data_check_enabled", false).commit()
        notificationManager.cancel(GlucoseMonitorService.OLD_DATA_NOTIFICATION_ID)
        TestServer.serve(reading(100, minutesAgo = 19))
        check(5)
        assertNull("the check is off", notification(GlucoseMonitorService.OLD_DATA_NOTIFICATION_ID))
    }

    @Test
    fun threeFailuresSwitchToFiveMinuteChecksAndANewReadingSwitchesBack() {
        // Each empty answer counts as one failure. The third failure switches on error mode and
        // moves the alarm to five minutes ahead.
        TestServer.serve()
        start()
        check(1)
        check(2)
        assertFalse(prefs.getBoolean("error_mode_enabled", false))
        check(3)
        assertTrue(prefs.getBoolean("error_mode_enabled", false))
        assertEquals(300_000.0, alarmInMs().toDouble(), 2_000.0)

        TestServer.serve(reading(110))
        // Four minutes later no fourth check has run, even though a reading is ready. The sleep
        // and the idle let any such check finish before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("no check within 5 minutes", 3, checks())
        // The one minute step in check(4) reaches the five minute mark. The success turns error
        // mode off and moves the alarm back to one minute.
        check(4)
        assertFalse(prefs.getBoolean("error_mode_enabled", true))
        assertEquals(60_000.0, alarmInMs().toDouble(), 2_000.0)
    }

    @Test
    fun rapidChangePostsOneNotificationPer40Minutes() {
        prefs.edit().putBoolean("rapid_change_monitoring_enabled", true).commit()
        // The history holds 5.0 from 20 minutes back, and 144 rounds to 8.0. That is a change of
        // +3.0, which meets the default threshold of 3.0 read in GlucoseChangeDetector.
        GlucoseHistoryManager(app).saveEntry(GlucoseHistoryManager.HistoryEntry(minutesAgo(20), 5.0f, 0f, "Flat"))
        TestServer.serve(reading(144, minutesAgo = 0))
        start()
        check(1)
        val rise = notification(GlucoseMonitorService.RAPID_RISE_NOTIFICATION_ID)!!
        assertEquals("⚡ БЫСТРЫЙ РОСТ ГЛЮКОЗЫ", rise.title())
        assertEquals("+3.0 ммоль/л за 20 мин", rise.text())

        // A reading of 36, about 2.0, is a large enough fall, but the rise notification posted
        // moments before holds it back.
        TestServer.serve(reading(36, minutesAgo = 0))
        check(2)
        assertNull("within the cooldown", notification(GlucoseMonitorService.RAPID_FALL_NOTIFICATION_ID))

        // Moving the last notification time 40 minutes back ends the cooldown. A reading of 34,
        // about 1.9, measured against the 5.0 base still inside the 30 minute span, falls by 3.1
        // and posts the fall alert.
        prefs.edit().putLong("last_rapid_change_notification", minutesAgo(40)).commit()
        TestServer.serve(reading(34, minutesAgo = 0))
        check(3)
        assertEquals("⚡ БЫСТРОЕ ПАДЕНИЕ ГЛЮКОЗЫ", notification(GlucoseMonitorService.RAPID_FALL_NOTIFICATION_ID)!!.title())
    }

    @Test
    fun timeTickWhileRunningRefreshesTheComplication() {
        // Only create runs, so the TIME_TICK receiver that the service registers is tested alone.
        // One tick with a stored value asks for one complication refresh; after destroy, a tick
        // asks for none.
        prefs.edit().putString("api_key", "AB12CD").putBoolean("background_monitoring_enabled", true)
            .putFloat("last_glucose", 6.1f).commit()
        val service = Robolectric.buildService(GlucoseMonitorService::class.java).create()
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, complicationRequests())

        service.destroy()
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("not registered once the service ends", 1, complicationRequests())
    }
}
