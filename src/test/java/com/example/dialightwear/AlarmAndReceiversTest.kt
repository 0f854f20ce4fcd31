/*
 * Exercises alarm scheduling and the boot, alarm and alert receivers under Robolectric, reading
 * results from the shadow alarm manager, shared preferences, started services and posted
 * notifications. Each test sets only the preferences it needs, so a receiver that does nothing
 * leaves no alarm and starts no service. monitoringOn stores the key and the background flag that
 * the receiver tests set before they expect GlucoseMonitorService to start.
 */
package com.example.dialightwear

import android.app.Notification
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmAndReceiversTest {
    private fun monitoringOn() =
        prefs.edit().putString("api_key", "AB12CD").putBoolean("background_monitoring_enabled", true).commit()

    /**
     * Robolectric removes the record it returns, so each call looks at the next service start and
     * a start counted once is not seen again.
     */
    private fun monitorStarted() =
        shadowOf(app).nextStartedService?.component?.className == GlucoseMonitorService::class.java.name

    @Test
    fun exactAlarmWithPermissionInexactWithoutAndCancel() {
        // With exact alarms permitted, scheduleAlarm returns true and sets an exact alarm 300_000
        // ms ahead, give or take two seconds, whose PendingIntent targets AlarmReceiver.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(AlarmService.scheduleAlarm(app, 300_000L))
        var alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        assertEquals(300_000.0, alarmInMs().toDouble(), 2_000.0)
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // Without the permission it returns false and falls back to an inexact alarm one minute
        // ahead instead of the requested five. Only one alarm remains, so the new alarm replaces
        // the exact one rather than adding a second.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(AlarmService.scheduleAlarm(app, 300_000L))
        alarm = alarms.peekNextScheduledAlarm()!!
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        assertEquals("the fallback waits one minute", 60_000.0, alarmInMs().toDouble(), 2_000.0)
        assertEquals(1, alarms.scheduledAlarms.size)

        AlarmService.cancelAlarm(app)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun alarmReceiverReschedulesAndStartsMonitoringWhenSetUp() {
        // The receiver reschedules even when nothing is set up, but it starts monitoring only
        // after monitoringOn.
        AlarmReceiver().onReceive(app, Intent())
        assertEquals(1, alarms.scheduledAlarms.size)
        assertFalse(monitorStarted())

        monitoringOn()
        AlarmReceiver().onReceive(app, Intent())
        assertTrue(monitorStarted())

        // With error mode on, the rescheduled alarm is five minutes ahead instead of one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        prefs.edit().putBoolean("error_mode_enabled", true).commit()
        AlarmReceiver().onReceive(app, Intent())
        assertEquals("error mode keeps five minutes", 300_000.0, alarmInMs().toDouble(), 2_000.0)
    }

    @Test
    fun alarmServiceSchedulesAndStartsMonitoring() {
        // Unlike the receivers, the service is given only the key here, and it still schedules an
        // alarm and starts monitoring.
        prefs.edit().putString("api_key", "AB12CD").commit()
        Robolectric.buildService(AlarmService::class.java).create().startCommand(0, 1)
        assertEquals(1, alarms.scheduledAlarms.size)
        assertTrue(monitorStarted())
    }

    @Test
    fun bootRestartsAlarmAndMonitoringWhenSetUp() {
        // The manifest must register BootReceiver for BOOT_COMPLETED. Without the key and the
        // flag, the boot intent schedules nothing.
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)
        assertEquals(BootReceiver::class.java.name, app.packageManager.queryBroadcastReceivers(boot, 0).single().activityInfo.name)
        BootReceiver().onReceive(app, boot)
        assertNull(alarms.peekNextScheduledAlarm())

        monitoringOn()
        // Once monitoring is set up, a time zone change still schedules nothing, while
        // QUICKBOOT_POWERON is handled like a boot.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_TIMEZONE_CHANGED))
        assertNull(alarms.peekNextScheduledAlarm())
        BootReceiver().onReceive(app, Intent("android.intent.action.QUICKBOOT_POWERON"))
        assertEquals(1, alarms.scheduledAlarms.size)
        assertTrue(monitorStarted())
    }

    @Test
    fun alertReceiverActions() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // DISMISS_ALERT cancels the notification whose id it carries in notification_id, here 21.
        notificationManager.notify(21, Notification.Builder(app, "old_data_channel").setSmallIcon(android.R.drawable.ic_dialog_info).build())
        AlertReceiver().onReceive(app, Intent("com.example.dialightwear.DISMISS_ALERT").putExtra("notification_id", 21))
        assertNull(notification(21))

        // Entering and leaving error mode flips the preference and moves the alarm to five minutes
        // ahead and then back to one minute.
        AlertReceiver().onReceive(app, Intent("com.example.dialightwear.ENTER_ERROR_MODE"))
        assertTrue(prefs.getBoolean("error_mode_enabled", false))
        assertEquals(300_000.0, alarmInMs().toDouble(), 2_000.0)
        AlertReceiver().onReceive(app, Intent("com.example.dialightwear.EXIT_ERROR_MODE"))
        assertFalse(prefs.getBoolean("error_mode_enabled", true))
        assertEquals(60_000.0, alarmInMs().toDouble(), 2_000.0)

        // A TIME_TICK starts monitoring once it is set up. It asks for a complication refresh only
        // after a last_glucose value has been stored.
        monitoringOn()
        AlertReceiver().onReceive(app, Intent(Intent.ACTION_TIME_TICK))
        assertTrue(monitorStarted())
        assertEquals("no reading stored yet", 0, complicationRequests())
        prefs.edit().putFloat("last_glucose", 6.1f).commit()
        AlertReceiver().onReceive(app, Intent(Intent.ACTION_TIME_TICK))
        assertEquals(1, complicationRequests())
    }
}
