package com.example.dialightwear

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceUpdateRequester.Companion.ACTION_REQUEST_UPDATE_ALL
import com.google.gson.Gson
import glucoseserver.GlucoseServer
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

val app: Application get() = RuntimeEnvironment.getApplication()
val prefs: SharedPreferences get() = app.getSharedPreferences("dialight_prefs", Context.MODE_PRIVATE)
val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!

fun notification(id: Int): Notification? =
    notificationManager.activeNotifications.firstOrNull { it.id == id }?.notification

fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

/** Runs the main looper until [done] holds; the app works on Dispatchers.IO in between. */
fun idleUntil(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out")
}

val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

/** How long from now until the next scheduled alarm fires. */
fun alarmInMs() = alarms.peekNextScheduledAlarm()!!.triggerAtMs - System.currentTimeMillis()

/** How often the app asked the watch face host to refresh its complications. */
fun complicationRequests() = shadowOf(app).broadcastIntents.count { it.action == ACTION_REQUEST_UPDATE_ALL }

fun logged(tag: String, start: String) = ShadowLog.getLogsForTag(tag).count { it.msg.startsWith(start) }

fun minutesAgo(minutes: Int) = System.currentTimeMillis() - minutes * 60_000L

fun reading(sgv: Int, minutesAgo: Int = 1, delta: Double = 0.0, direction: String = "Flat") =
    GlucoseResponse(sgv, delta, direction, minutesAgo(minutesAgo))

/** The glucose server stand-in, one for the whole test run; ApiClient reads its URL once. */
object TestServer {
    const val KEY = "TEST42"
    private val entries: File

    init {
        val path = System.getProperty("dialight.test.entries")
        if (path != null) {
            entries = File(path)
        } else {
            entries = File.createTempFile("entries", ".json").apply { deleteOnExit() }
            val server = GlucoseServer(0, entries.toPath(), KEY).apply { start() }
            System.setProperty("dialight.test.entries", entries.path)
            System.setProperty("dialight.base_url", "http://localhost:${server.port()}/")
        }
    }

    /** Serves these entries and stores the server's key as the app's key. */
    fun serve(vararg readings: GlucoseResponse) {
        entries.writeText(Gson().toJson(readings))
        prefs.edit().putString("api_key", KEY).commit()
    }
}
