/*
 * Runs a foreground service that polls a glucose web API about once a minute and turns the latest
 * reading into alerts, history entries, a status notification, a complication refresh and a local
 * broadcast. onStartCommand starts one coroutine loop through startMonitoring, and each pass of
 * performGlucoseCheck routes its result to one of three paths: a new reading goes to
 * processGlucoseData, a repeat of the last reading goes to checkForOldData, and an empty or failed
 * fetch goes to handleError and checkForOldDataOnError. The last reading id, the stale and
 * network-error flags, the error counters and error mode live in fields that are mirrored into the
 * dialight_prefs SharedPreferences and restored in onCreate. After three failures in a row the
 * interval grows to five minutes until the next new reading arrives.
 */
package com.example.dialightwear

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * onCreate restores state and creates channels, onStartCommand posts the foreground notification
 * and starts the loop, and onDestroy stops the loop and releases the receiver and the wake lock.
 */
class GlucoseMonitorService : Service() {

    /**
     * Each alert kind has its own notification id, so it can be posted, replaced or cancelled on
     * its own; the stale-data notification and the stale-data alert share 20, so one replaces the
     * other.
     */
    companion object {
        const val TAG = "GlucoseMonitorService"
        const val NOTIFICATION_ID = 1
        const val LOW_GLUCOSE_NOTIFICATION_ID = 10
        const val HIGH_GLUCOSE_NOTIFICATION_ID = 11
        const val OLD_DATA_NOTIFICATION_ID = 20
        const val NETWORK_ERROR_NOTIFICATION_ID = 21
        const val RAPID_RISE_NOTIFICATION_ID = 30
        const val RAPID_FALL_NOTIFICATION_ID = 31
        const val CHANNEL_ID = "glucose_monitor_channel"
        const val ALERT_CHANNEL_ID = "glucose_alert_channel"
        const val OLD_DATA_CHANNEL_ID = "old_data_channel"
        const val RAPID_CHANGE_CHANNEL_ID = "rapid_change_channel"

        /**
         * The loop waits currentCheckIntervalMs between checks, which holds one of these two
         * values; MAX_ERROR_COUNT_BEFORE_COOLDOWN failures in a row switch it from the first to
         * the second.
         */
        const val CHECK_INTERVAL_MS = 60000L // 60 секунд
        const val ERROR_CHECK_INTERVAL_MS = 300000L // 5 минут
        const val MAX_ERROR_COUNT_BEFORE_COOLDOWN = 3

        /**
         * Scans the running services reported by ActivityManager for one whose class name equals
         * this class, and returns false when that list is null or empty.
         */
        fun isRunning(context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val services = manager.getRunningServices(Int.MAX_VALUE)

            if (services.isNullOrEmpty()) return false

            for (service in services) {
                if (GlucoseMonitorService::class.java.name == service.service.className) {
                    return true
                }
            }
            return false
        }

        /**
         * Starts the service as a foreground service, which obliges onStartCommand to call
         * startForeground; a failure to start is only logged, so callers get no signal of it.
         */
        fun start(context: Context) {
            val intent = Intent(context, GlucoseMonitorService::class.java)
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start service: ${e.message}")
            }
        }

        /**
         * stopService leads to onDestroy, which cancels the loop and clears the service_running
         * flag.
         */
        fun stop(context: Context) {
            val intent = Intent(context, GlucoseMonitorService::class.java)
            context.stopService(intent)
        }
    }

    /**
     * These are set in onCreate; every other method assumes onCreate has already run.
     */
    private lateinit var notificationManager: NotificationManager
    private lateinit var prefs: SharedPreferences
    private lateinit var historyManager: GlucoseHistoryManager
    private lateinit var changeDetector: GlucoseChangeDetector

    /**
     * This is the single polling loop; startMonitoring cancels any earlier job before replacing
     * it.
     */
    private var checkJob: Job? = null
    /**
     * It is registered for the per-minute time tick in onCreate and unregistered in onDestroy, so
     * the two calls must stay paired.
     */
    private val timeTickReceiver = AlertReceiver()
    /**
     * The lock is held only for the length of one check; acquireWakeLock replaces it and
     * releaseWakeLock clears it.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * SimpleDateFormat is not thread-safe; it is only used from processGlucoseData, which runs on
     * the main dispatcher.
     */
    private val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Для отслеживания актуальности данных
    private var lastDataTime: Long = 0
    /**
     * Holds the identity of the last accepted reading, made of mills and sgv joined by an
     * underscore, and checkIfDataIsNew compares against it.
     */
    private var lastDataId: String? = null
    /**
     * These flags stop the stale-data and network-error notifications from being posted again on
     * every failing check; all of these fields are mirrored into prefs so they survive a service
     * restart.
     */
    private var oldDataNotificationShown = false
    private var oldDataStartTime: Long = 0
    private var networkErrorNotificationShown = false
    /**
     * Counts the failed checks that happened while the data was stale, since the last new reading;
     * once it is above 5 it changes the wording of the network error notification.
     */
    private var errorCount = 0

    // Для режима ожидания
    private var errorMode = false
    /**
     * Counts failures in a row across empty responses and exceptions; a repeated reading neither
     * raises nor resets it.
     */
    private var consecutiveErrorCount = 0
    /**
     * The loop reads this before each wait, so a mode change takes effect from the next delay.
     */
    private var currentCheckIntervalMs = CHECK_INTERVAL_MS

    /**
     * The main dispatcher keeps state and notification work on one thread, and the SupervisorJob
     * keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * State is restored before any check runs, so a system restart of the sticky service resumes
     * in the same mode and with the same notification flags.
     */
    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        prefs = getSharedPreferences("dialight_prefs", Context.MODE_PRIVATE)
        historyManager = GlucoseHistoryManager(this)
        changeDetector = GlucoseChangeDetector(this)

        // Восстанавливаем состояние
        lastDataTime = prefs.getLong("last_data_time", 0)
        lastDataId = prefs.getString("last_data_id", null)
        oldDataNotificationShown = prefs.getBoolean("old_data_notification_shown", false)
        oldDataStartTime = prefs.getLong("old_data_start_time", 0)
        networkErrorNotificationShown = prefs.getBoolean("network_error_notification_shown", false)
        errorCount = prefs.getInt("error_count", 0)
        errorMode = prefs.getBoolean("error_mode_enabled", false)
        // The interval is not stored; it is derived from the mode, so error_mode_enabled set to
        // true gives 300000 ms and otherwise 60000 ms.
        currentCheckIntervalMs = if (errorMode) ERROR_CHECK_INTERVAL_MS else CHECK_INTERVAL_MS
        consecutiveErrorCount = prefs.getInt("consecutive_error_count", 0)

        // Channels must exist before the first notify or startForeground; creating a channel that
        // already exists again does not reset the importance the user chose.
        createNotificationChannels()
        // ACTION_TIME_TICK is only delivered to receivers registered in code, so it is registered
        // here rather than declared elsewhere.
        registerReceiver(timeTickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))

        Log.d(TAG, "Service created. Error mode: $errorMode, Interval: ${currentCheckIntervalMs/1000}sec")
        // Устанавливаем флаг работы сервиса
        prefs.edit().putBoolean("service_running", true).apply()
    }

    /**
     * Every start command restarts the polling loop with the key currently stored, so a newly
     * saved key is picked up on the next start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val apiKey = prefs.getString("api_key", "") ?: ""
        // Called before the key check, as every startForegroundService must be answered.
        startForeground(NOTIFICATION_ID, createForegroundNotification())

        // A missing key is read as empty and stops the service; START_NOT_STICKY keeps the system
        // from recreating the service without a key.
        if (apiKey.isEmpty()) {
            Log.w(TAG, "API key is empty, stopping service")
            stopSelf()
            return START_NOT_STICKY
        }

        startMonitoring(apiKey)

        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // restores its state from prefs.
        return START_STICKY
    }

    /**
     * Cancelling the scope stops the loop even in the middle of a delay. The wake lock is released
     * here because a check suspended at that moment reaches its own finally block only later, and
     * releaseWakeLock tolerates the second call.
     */
    override fun onDestroy() {
        super.onDestroy()
        checkJob?.cancel()
        scope.cancel()
        releaseWakeLock()
        // unregisterReceiver throws if the receiver is not registered, so this relies on onCreate
        // having registered it.
        unregisterReceiver(timeTickReceiver)
        // Сбрасываем флаг работы сервиса
        prefs.edit().putBoolean("service_running", false).apply()
        Log.d(TAG, "Service destroyed")
    }

    /**
     * Only one loop runs: the earlier job is cancelled first, so repeated start commands do not
     * multiply API calls.
     */
    private fun startMonitoring(apiKey: String) {
        checkJob?.cancel()

        // The first check runs at once, and each later check follows a delay of whatever
        // currentCheckIntervalMs holds at that moment. With failures at 0 s, 60 s and 120 s, the
        // third failure enters error mode, so the next wait is 300 s and the next check runs at
        // 420 s.
        checkJob = scope.launch {
            // Первая проверка сразу
            performGlucoseCheck(apiKey)

            // Основной цикл
            while (isActive) {
                // Используем currentCheckIntervalMs вместо фиксированного значения
                delay(currentCheckIntervalMs)
                performGlucoseCheck(apiKey)
            }
        }
    }

    /**
     * Runs one fetch and routes its result: a new reading goes to processGlucoseData, a repeat of
     * the last reading to checkForOldData, and an empty or failed result to handleError and
     * checkForOldDataOnError.
     */
    private suspend fun performGlucoseCheck(apiKey: String) {
        // Keeps the CPU awake through the suspended network call; the 2 minute timeout bounds the
        // lock if release is never reached.
        acquireWakeLock()

        try {
            Log.d(TAG, "Performing glucose check at ${Date()}")

            // Получаем данные
            val entries = withContext(Dispatchers.IO) {
                // Network exceptions become an empty list, so a failed call and an empty response
                // take the same error path below.
                try {
                    val startTime = System.currentTimeMillis()
                    val response = ApiClient.apiService.getGlucoseData(apiKey)

                    val duration = System.currentTimeMillis() - startTime
                    Log.d(TAG, "API call took ${duration}ms")

                    response
                } catch (e: Exception) {
                    Log.e(TAG, "Network error: ${e.message}")
                    emptyList()
                }
            }

            if (entries.isNotEmpty()) {
                // Only the first entry returned is examined.
                val data = entries.first()

                // checkIfDataIsNew records the reading as seen before it returns true, so this
                // branch runs once for each distinct pair of mills and sgv.
                if (checkIfDataIsNew(data)) {
                    // ===== УСПЕХ =====
                    val glucoseData = GlucoseData(
                        sgv = data.sgv,
                        delta = data.delta,
                        direction = data.direction,
                        mills = data.mills,
                        device = data.device,
                        dateString = data.dateString
                    )

                    // Выходим из режима ошибки
                    if (errorMode) {
                        // Leaving error mode restores the 60 s interval before the next delay.
                        exitErrorMode()
                    }

                    // Сбрасываем счетчики ошибок
                    consecutiveErrorCount = 0
                    // The count is reset on every new reading, whether or not error mode was on,
                    // so it only ever measures failures in a row.
                    prefs.edit().putInt("consecutive_error_count", 0).apply()

                    // Сброс старых уведомлений
                    // Before processGlucoseData, so the stale-data alert that it posts for a
                    // reading already past the threshold is not cancelled here.
                    resetOldDataFlags()
                    processGlucoseData(glucoseData)
                    // last_successful_update is written only after processing returns without
                    // throwing.
                    prefs.edit().putLong("last_successful_update", System.currentTimeMillis()).apply()

                    // errorCount is cleared along with the flags, so the next outage is judged
                    // from zero again.
                    errorCount = 0
                    prefs.edit().putInt("error_count", 0).apply()

                    Log.d(TAG, "New data received and processed")

                } else {
                    Log.w(TAG, "Received old data (same as before), checking if data is too old...")
                    // A repeated reading is not counted as an error; its own mills decide whether
                    // the data is stale.
                    checkForOldData(data.mills, data.sgv.toString())
                }
            } else {
                Log.w(TAG, "Empty response from API")
                // Both the failure count and the staleness check run here; staleness is measured
                // from the last processed reading, not from this failure.
                handleError()
                checkForOldDataOnError()
            }

        } catch (e: CancellationException) {
            // A loop cancelled by a new start command or by onDestroy is not a failed check.
            throw e
        } catch (e: Exception) {
            // Exceptions thrown while processing a reading also land here and count as a failed
            // check.
            Log.e(TAG, "Error during glucose check: ${e.message}")
            handleError()
            checkForOldDataOnError()
        } finally {
            // This also runs on cancellation, because CancellationException still passes through
            // finally.
            releaseWakeLock()
        }
    }

    /**
     * The count keeps growing while in error mode, but error mode is entered only on the call that
     * first reaches 3 while not already in that mode.
     */
    private fun handleError() {
        consecutiveErrorCount++
        prefs.edit().putInt("consecutive_error_count", consecutiveErrorCount).apply()
        Log.d(TAG, "Error occurred. Consecutive error count: $consecutiveErrorCount")

        // Если это первый раз, когда достигли лимита - входим в режим ошибки
        if (!errorMode && consecutiveErrorCount >= MAX_ERROR_COUNT_BEFORE_COOLDOWN) {
            enterErrorMode()
        }
    }

    /**
     * Switches the loop to 300 s, cancels the earlier AlarmService alarm and schedules a new one
     * with the same interval, and persists the flag so onCreate comes back in this mode.
     */
    private fun enterErrorMode() {
        errorMode = true
        currentCheckIntervalMs = ERROR_CHECK_INTERVAL_MS

        // Отменяем текущий аларм и создаем новый с большим интервалом
        AlarmService.cancelAlarm(this)
        AlarmService.scheduleAlarm(this, ERROR_CHECK_INTERVAL_MS)

        // Сохраняем состояние
        prefs.edit()
            .putBoolean("error_mode_enabled", true)
            .apply()

        Log.d(TAG, "ENTERING ERROR MODE: checks every 5 minutes")
        // Checks run on the main dispatcher, so this Toast is shown from the main thread.
        Toast.makeText(this, "Режим ожидания: проверка каждые 5 мин", Toast.LENGTH_LONG).show()
    }

    /**
     * This is the counterpart of enterErrorMode and is called only from the success branch of
     * performGlucoseCheck; it also clears the persisted failure count.
     */
    private fun exitErrorMode() {
        errorMode = false
        currentCheckIntervalMs = CHECK_INTERVAL_MS

        // Отменяем текущий аларм и создаем новый с обычным интервалом
        AlarmService.cancelAlarm(this)
        AlarmService.scheduleAlarm(this, CHECK_INTERVAL_MS)

        // Сохраняем состояние
        prefs.edit()
            .putBoolean("error_mode_enabled", false)
            .putInt("consecutive_error_count", 0)
            .apply()

        Log.d(TAG, "EXITING ERROR MODE: checks every 1 minute")
        Toast.makeText(this, "Возврат к нормальному режиму", Toast.LENGTH_SHORT).show()
    }

    /**
     * Judges staleness from last_timestamp, the mills of the last reading that processGlucoseData
     * stored, because a failed check has no reading of its own.
     */
    private fun checkForOldDataOnError() {
        if (!prefs.getBoolean("old_data_check_enabled", true)) {
            return
        }

        val lastTimestamp = prefs.getLong("last_timestamp", 0)
        // Zero means no reading has ever been processed, so there is nothing to age.
        if (lastTimestamp == 0L) {
            Log.d(TAG, "No previous data to check for old data")
            return
        }

        val oldDataThresholdMinutes = prefs.getInt("old_data_threshold_minutes", 15)
        // Converts minutes to milliseconds: the default of 15 gives 15 * 60 * 1000 = 900000 ms.
        val oldDataThresholdMillis = oldDataThresholdMinutes * 60 * 1000L
        val currentTime = System.currentTimeMillis()
        val timeSinceLastData = currentTime - lastTimestamp

        Log.d(TAG, "Checking old data on error: timeDiff=$timeSinceLastData ms, threshold=$oldDataThresholdMillis ms")

        // If the stored reading is 20 minutes old, 1200000 ms exceeds 900000 ms and this branch
        // runs; below the threshold nothing changes and no flag is cleared.
        if (timeSinceLastData > oldDataThresholdMillis) {
            // The stale notification is posted once per stale period, and oldDataStartTime records
            // when that period was first noticed.
            if (!oldDataNotificationShown) {
                showOldDataNotification(timeSinceLastData, oldDataThresholdMinutes)
                oldDataNotificationShown = true
                oldDataStartTime = currentTime

                prefs.edit()
                    .putBoolean("old_data_notification_shown", true)
                    .putLong("old_data_start_time", oldDataStartTime)
                    .apply()
            }

            prefs.edit().putBoolean("data_is_old", true).apply()

            // This is posted once until the next new reading. It is built before errorCount is
            // raised below, so its wording uses the count from earlier failures.
            if (!networkErrorNotificationShown) {
                showNetworkErrorNotification()
                networkErrorNotificationShown = true
                prefs.edit().putBoolean("network_error_notification_shown", true).apply()
            }

            // Only failures that happen while the data is stale are counted.
            errorCount++
            prefs.edit().putInt("error_count", errorCount).apply()
        }
    }

    /**
     * Builds a persistent message whose text depends on how long data has been missing and on
     * errorCount.
     */
    private fun showNetworkErrorNotification() {
        val openAppIntent = Intent(this, MainActivity::class.java)
        val openAppPendingIntent = android.app.PendingIntent.getActivity(
            this, 0, openAppIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        val lastTimestamp = prefs.getLong("last_timestamp", 0)
        val timeSinceLastData = System.currentTimeMillis() - lastTimestamp
        // toHours truncates, so 2 h 59 min gives 2, which is not above 2; the long-outage text
        // needs at least 3 whole hours.
        val hoursSinceLastData = TimeUnit.MILLISECONDS.toHours(timeSinceLastData)

        val notificationText = when {
            // The age test comes first, so after 3 hours the long-outage text wins even when
            // errorCount is above 5.
            hoursSinceLastData > 2 -> {
                "Данные не обновлялись более 2 часов\n" +
                        "Возможные причины:\n" +
                        "• Разрядился телефон ребенка\n" +
                        "• Проблемы с датчиком"
            }
            errorCount > 5 -> {
                "Проблемы с сервером или интернетом\n" +
                        "Проверьте соединение с интернетом"
            }
            else -> {
                "Нет связи с сервером\n" +
                        "Проверьте интернет соединение"
            }
        }

        val bigTextStyle = NotificationCompat.BigTextStyle()
            .bigText(notificationText)

        // The notification is ongoing and not auto-cancelled, and only resetOldDataFlags cancels
        // it, after a new reading.
        val notification = NotificationCompat.Builder(this, OLD_DATA_CHANNEL_ID)
            .setContentTitle("🔧 Проблемы с получением данных")
            .setContentText(notificationText)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openAppPendingIntent)
            .setColor(Color.RED)
            .setAutoCancel(false)
            .setOngoing(true)
            .setStyle(bigTextStyle)
            .build()

        notificationManager.notify(NETWORK_ERROR_NOTIFICATION_ID, notification)
        Log.d(TAG, "Network error notification shown")
    }

    /**
     * A new lock is created for each check; if acquiring it fails, the check still runs without
     * the lock.
     */
    private fun acquireWakeLock() {
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "DiaLightWear::GlucoseCheck"
            ).apply {
                // The 120000 ms timeout releases the lock on its own, which is why releaseWakeLock
                // checks isHeld before releasing.
                acquire(120000) // 2 минуты
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to acquire WakeLock")
        }
    }

    /**
     * Builds the identity from mills and sgv: mills 1700 with sgv 120 gives 1700_120. Any other
     * pair, or no stored id at all, counts as new.
     */
    private fun checkIfDataIsNew(data: GlucoseResponse): Boolean {
        val dataId = "${data.mills}_${data.sgv}"

        if (lastDataId == null || dataId != lastDataId) {
            lastDataId = dataId
            lastDataTime = data.mills

            prefs.edit()
                .putString("last_data_id", dataId)
                .putLong("last_data_time", data.mills)
                .apply()

            // The id and time are persisted before the reading is processed.
            return true
        }

        return false
    }

    /**
     * Handles a reading equal to the last accepted one, whose age since its mills decides whether
     * the data is stale.
     */
    private fun checkForOldData(dataTimeMillis: Long, sgv: String) {
        if (!prefs.getBoolean("old_data_check_enabled", true)) {
            return
        }

        val oldDataThresholdMinutes = prefs.getInt("old_data_threshold_minutes", 15)
        val oldDataThresholdMillis = oldDataThresholdMinutes * 60 * 1000L
        val currentTime = System.currentTimeMillis()
        val timeSinceDataSent = currentTime - dataTimeMillis

        Log.d(TAG, "Checking old data: timeDiff=$timeSinceDataSent ms, threshold=$oldDataThresholdMillis ms")
        // Above the threshold, the stale notification is posted once and data_is_old is set. At or
        // below it, the shown flag and data_is_old are cleared, so a later stale period posts the
        // notification again.
        if (timeSinceDataSent > oldDataThresholdMillis) {
            if (!oldDataNotificationShown) {
                showOldDataNotification(timeSinceDataSent, oldDataThresholdMinutes)
                oldDataNotificationShown = true
                oldDataStartTime = currentTime

                prefs.edit()
                    .putBoolean("old_data_notification_shown", true)
                    .putLong("old_data_start_time", oldDataStartTime)
                    .apply()
            }

            prefs.edit().putBoolean("data_is_old", true).apply()
            Log.d(TAG, "Setting data_is_old = true, timeDiff: $timeSinceDataSent ms")
        } else {
            if (oldDataNotificationShown) {
                oldDataNotificationShown = false
                prefs.edit().putBoolean("old_data_notification_shown", false).apply()
            }

            prefs.edit().putBoolean("data_is_old", false).apply()
        }
    }

    /**
     * Converts the new reading, raises or clears alerts, and stores the history entry and the
     * latest values. It then refreshes the complication, the status notification and any
     * listeners, in that order.
     */
    private fun processGlucoseData(data: GlucoseData) {
        val glucose = data.toMmol()
        val lowThreshold = prefs.getFloat("low_threshold", 3.9f).toDouble()
        val highThreshold = prefs.getFloat("high_threshold", 10.0f).toDouble()

        // Rounding to one decimal through a US-locale string means the comparisons, history, prefs
        // and display all share one value. For example, 10.04 becomes 10.0, which is not above a
        // 10.0 high threshold.
        val glucoseDouble = String.format(Locale.US, "%.1f", glucose).toDouble()
        val delta = data.deltaToMmol()

        val currentTime = System.currentTimeMillis()
        val dataAge = currentTime - data.mills
        // This is the same threshold as in checkForOldData; a new reading can still be old when
        // its mills lie more than the threshold in the past.
        val oldDataThresholdMillis = prefs.getInt("old_data_threshold_minutes", 15) * 60 * 1000L

        // The stale alert and the stale notification share OLD_DATA_NOTIFICATION_ID, so either one
        // replaces or cancels the other.
        if (dataAge > oldDataThresholdMillis && prefs.getBoolean("old_data_check_enabled", true)) {
            showOldDataAlert(dataAge)
        } else {
            notificationManager.cancel(OLD_DATA_NOTIFICATION_ID)
        }

        // Snooze times are epoch milliseconds, and the default of 0 means the alert is not
        // snoozed.
        val snoozeLowUntil = prefs.getLong("snooze_low_until", 0)
        val snoozeHighUntil = prefs.getLong("snooze_high_until", 0)

        // Low is tested first. A snoozed low or high leaves any alert already posted in place, and
        // only an in-range value cancels both alerts.
        when {
            glucoseDouble < lowThreshold -> {
                if (currentTime > snoozeLowUntil) {
                    showGlucoseAlert(
                        "⚠️ НИЗКИЙ УРОВЕНЬ", String.format(Locale.US, "%.1f", glucoseDouble) + " ммоль/л",
                        LOW_GLUCOSE_NOTIFICATION_ID, Color.RED, "low"
                    )
                }
            }
            glucoseDouble > highThreshold -> {
                if (currentTime > snoozeHighUntil) {
                    showGlucoseAlert(
                        "⚠️ ВЫСОКИЙ УРОВЕНЬ", String.format(Locale.US, "%.1f", glucoseDouble) + " ммоль/л",
                        HIGH_GLUCOSE_NOTIFICATION_ID, Color.YELLOW, "high"
                    )
                }
            }
            else -> {
                notificationManager.cancel(LOW_GLUCOSE_NOTIFICATION_ID)
                notificationManager.cancel(HIGH_GLUCOSE_NOTIFICATION_ID)
            }
        }

        // History stores the rounded value, so it matches the value shown.
        val entry = GlucoseHistoryManager.HistoryEntry(
            timestamp = data.mills,
            glucose = glucoseDouble.toFloat(),
            delta = delta.toFloat(),
            direction = data.direction
        )

        historyManager.saveEntry(entry)
        historyManager.cleanOldData(24)

        // commit writes to disk before returning, unlike the apply calls elsewhere, so these
        // values are persisted before the complication update and the broadcast below.
        prefs.edit()
            .putFloat("last_glucose", glucoseDouble.toFloat())
            .putLong("last_timestamp", data.mills)
            .putString("last_direction", data.direction)
            .putFloat("last_delta", delta.toFloat())
            .commit()

        // Rapid-change detection receives the raw GlucoseData, not the rounded value.
        checkRapidGlucoseChange(data)

        GlucoseComplicationProviderService.updateAll(this)
        Log.d(TAG, "Complication update requested")

        // Replaces the placeholder from createForegroundNotification by reusing NOTIFICATION_ID.
        updateForegroundNotification(glucoseDouble, data.direction)
        sendUpdateBroadcast(glucoseDouble, data.direction)

        Log.d(TAG, "Glucose processed: $glucoseDouble mmol/L")
    }

    /**
     * Does nothing unless rapid_change_monitoring_enabled is set. Rise and fall share one 40
     * minute cooldown, so a fall detected 10 minutes after a rise alert is not shown.
     */
    private fun checkRapidGlucoseChange(data: GlucoseData) {
        if (!prefs.getBoolean("rapid_change_monitoring_enabled", false)) {
            return
        }

        val alert = changeDetector.checkRapidChange(data)

        if (alert != null) {
            val lastRapidChangeNotification = prefs.getLong("last_rapid_change_notification", 0)
            val currentTime = System.currentTimeMillis()

            // 40 * 60 * 1000 = 2400000 ms.
            val rapidChangeCooldown = 40 * 60 * 1000L // 40 минут

            if (currentTime - lastRapidChangeNotification >= rapidChangeCooldown) {
                if (alert.isRapidRise) {
                    // With absoluteChange 2.34 and durationMinutes 15, the text reads +2.3 ммоль/л
                    // за 15 мин; the sign comes from the branch, not from the value.
                    showRapidChangeNotification(
                        title = "⚡ БЫСТРЫЙ РОСТ ГЛЮКОЗЫ",
                        text = "+${"%.1f".format(Locale.US, alert.absoluteChange)} ммоль/л за ${alert.durationMinutes} мин",
                        notificationId = RAPID_RISE_NOTIFICATION_ID,
                        color = Color.rgb(255, 165, 0)
                    )
                } else if (alert.isRapidFall) {
                    showRapidChangeNotification(
                        title = "⚡ БЫСТРОЕ ПАДЕНИЕ ГЛЮКОЗЫ",
                        text = "-${"%.1f".format(Locale.US, alert.absoluteChange)} ммоль/л за ${alert.durationMinutes} мин",
                        notificationId = RAPID_FALL_NOTIFICATION_ID,
                        color = Color.RED
                    )
                }

                // The cooldown time is stored whenever a returned alert has passed the cooldown,
                // whichever branch ran.
                prefs.edit()
                    .putLong("last_rapid_change_notification", currentTime)
                    .apply()

                Log.d(TAG, "Rapid change notification shown: ${if (alert.isRapidRise) "Rise" else "Fall"}")
            }
        }
    }

    /**
     * The time shown is when this update ran, not the reading's own mills.
     */
    private fun updateForegroundNotification(glucose: Double, direction: String) {
        val openAppIntent = Intent(this, MainActivity::class.java)
        val openAppPendingIntent = android.app.PendingIntent.getActivity(
            this, 0, openAppIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        val directionSymbol = getDirectionSymbol(direction)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("${String.format(Locale.US, "%.1f", glucose)} ммоль/л")
            .setContentText("$directionSymbol ${dateFormat.format(Date())}")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(openAppPendingIntent)
            .build()

        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Maps trend names to arrows, and any name not listed falls back to the flat arrow.
     */
    private fun getDirectionSymbol(direction: String): String {
        return when (direction) {
            "DoubleUp" -> "↑↑"
            "SingleUp" -> "↑"
            "FortyFiveUp" -> "↗"
            "Flat" -> "→"
            "FortyFiveDown" -> "↘"
            "SingleDown" -> "↓"
            "DoubleDown" -> "↓↓"
            else -> "→"
        }
    }

    /**
     * Runs on each new reading. It clears both notification flags, data_is_old and the user's
     * acknowledgement, so the next stale period alerts again, and it removes both problem
     * notifications.
     */
    private fun resetOldDataFlags() {
        Log.d(TAG, "Resetting old data flags")
        oldDataNotificationShown = false
        networkErrorNotificationShown = false

        prefs.edit()
            .putBoolean("old_data_notification_shown", false)
            .putBoolean("network_error_notification_shown", false)
            .putBoolean("data_is_old", false)
            .putBoolean("old_data_acknowledged", false)
            .apply()

        notificationManager.cancel(OLD_DATA_NOTIFICATION_ID)
        notificationManager.cancel(NETWORK_ERROR_NOTIFICATION_ID)
    }

    /**
     * Does nothing once the user has acknowledged the alert, but the caller still sets its shown
     * flag, so the notification is not tried again until the flags are reset.
     */
    private fun showOldDataNotification(dataAgeMillis: Long, oldDataThresholdMinutes: Int) {
        val minutesOld = TimeUnit.MILLISECONDS.toMinutes(dataAgeMillis)

        val acknowledged = prefs.getBoolean("old_data_acknowledged", false)

        if (acknowledged) {
            Log.d(TAG, "Old data notification already acknowledged, skipping")
            return
        }

        val openAppIntent = Intent(this, MainActivity::class.java)
        val openAppPendingIntent = android.app.PendingIntent.getActivity(
            this, 0, openAppIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        // This dismiss intent uses request code OLD_DATA_NOTIFICATION_ID like the one in
        // showOldDataAlert; their different actions keep them as separate PendingIntents.
        val dismissIntent = Intent(this, AlertReceiver::class.java)
        dismissIntent.action = AlertReceiver.ACTION_DISMISS_OLD_DATA
        val dismissPendingIntent = android.app.PendingIntent.getBroadcast(
            this, OLD_DATA_NOTIFICATION_ID, dismissIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        // It is posted on the alert channel, not on OLD_DATA_CHANNEL_ID, so it follows that
        // channel's settings.
        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setContentTitle("⚠️ Данные устарели")
            .setContentText("Без обновления: $minutesOld мин (порог: $oldDataThresholdMinutes мин)")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openAppPendingIntent)
            .setColor(Color.YELLOW)
            .setAutoCancel(false)
            .setOngoing(true)
            .addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "ОК",
                    dismissPendingIntent
                )
            )
            .build()

        notificationManager.notify(OLD_DATA_NOTIFICATION_ID, notification)
        Log.d(TAG, "Old data notification shown: $minutesOld minutes")
    }

    /**
     * processGlucoseData raises this for a new reading that is already old. Unlike
     * showOldDataNotification, it ignores old_data_acknowledged and carries the notification id as
     * an extra.
     */
    private fun showOldDataAlert(dataAgeMillis: Long) {
        val minutesOld = TimeUnit.MILLISECONDS.toMinutes(dataAgeMillis)

        val openAppIntent = Intent(this, MainActivity::class.java)
        val openAppPendingIntent = android.app.PendingIntent.getActivity(
            this, 0, openAppIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        val dismissIntent = Intent(this, AlertReceiver::class.java)
        dismissIntent.action = "com.example.dialightwear.DISMISS_ALERT"
        dismissIntent.putExtra("notification_id", OLD_DATA_NOTIFICATION_ID)
        val dismissPendingIntent = android.app.PendingIntent.getBroadcast(
            this, OLD_DATA_NOTIFICATION_ID, dismissIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setContentTitle("⚠️ ДАННЫЕ УСТАРЕЛИ")
            .setContentText("Без обновления: $minutesOld мин")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openAppPendingIntent)
            .setColor(Color.YELLOW)
            .setAutoCancel(false)
            .setOngoing(true)
            .addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_delete,
                    "Скрыть",
                    dismissPendingIntent
                )
            )
            .build()

        notificationManager.notify(OLD_DATA_NOTIFICATION_ID, notification)
    }

    /**
     * alertType is low or high, and it is carried to the snooze broadcast.
     */
    private fun showGlucoseAlert(title: String, text: String, notificationId: Int, color: Int, alertType: String) {
        val openAppIntent = Intent(this, MainActivity::class.java)
        val openAppPendingIntent = android.app.PendingIntent.getActivity(
            this, 0, openAppIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        val snoozeIntent = Intent(this, AlertReceiver::class.java)
        snoozeIntent.action = "com.example.dialightwear.SNOOZE_ALERT"
        snoozeIntent.putExtra("alert_type", alertType)
        // Extras are ignored when PendingIntents are matched, so the request code
        // alertType.hashCode() is what keeps the low and high snooze intents, with their
        // alert_type extras, apart.
        val snoozePendingIntent = android.app.PendingIntent.getBroadcast(
            this, alertType.hashCode(), snoozeIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        // Unlike the stale-data notifications it is not ongoing, so the user can swipe it away; it
        // is posted again on each new out-of-range reading unless snoozed.
        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openAppPendingIntent)
            .setColor(color)
            .setAutoCancel(false)
            .addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_menu_recent_history,
                    "Отложить",
                    snoozePendingIntent
                )
            )
            .build()

        notificationManager.notify(notificationId, notification)
    }

    /**
     * It is cancelled when tapped, and the vibration pattern is 0 ms wait, 500 ms on, 200 ms off,
     * 500 ms on.
     */
    private fun showRapidChangeNotification(title: String, text: String, notificationId: Int, color: Int) {
        val openAppIntent = Intent(this, MainActivity::class.java)
        val openAppPendingIntent = android.app.PendingIntent.getActivity(
            this, 0, openAppIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, RAPID_CHANGE_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openAppPendingIntent)
            .setColor(color)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(0, 500, 200, 500))
            .build()

        notificationManager.notify(notificationId, notification)
    }

    /**
     * A local broadcast reaches only receivers in this process, and the timestamp is the send
     * time, not the reading's mills.
     */
    private fun sendUpdateBroadcast(glucose: Double, direction: String) {
        val intent = Intent("com.example.dialightwear.DATA_UPDATED")
        intent.putExtra("glucose", glucose)
        intent.putExtra("direction", direction)
        intent.putExtra("timestamp", System.currentTimeMillis())
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * startForeground shows this before any reading exists, and updateForegroundNotification later
     * replaces it under the same id.
     */
    private fun createForegroundNotification(): Notification {
        val openAppIntent = Intent(this, MainActivity::class.java)
        val openAppPendingIntent = android.app.PendingIntent.getActivity(
            this, 0, openAppIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("DiaLight Monitor")
            .setContentText("Мониторинг активен")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(openAppPendingIntent)
            .build()
    }

    /**
     * Creates four channels: low importance for the ongoing status, and high importance for
     * glucose alerts, problem notices and rapid changes.
     */
    private fun createNotificationChannels() {
        val monitorChannel = NotificationChannel(
            CHANNEL_ID,
            "Мониторинг глюкозы",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Постоянное уведомление мониторинга"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(monitorChannel)

        val alertChannel = NotificationChannel(
            ALERT_CHANNEL_ID,
            "Тревоги глюкозы",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления о низком/высоком уровне"
            enableVibration(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        notificationManager.createNotificationChannel(alertChannel)

        val oldDataChannel = NotificationChannel(
            OLD_DATA_CHANNEL_ID,
            "Уведомления о проблемах",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления о старых данных и проблемах с сетью"
            enableVibration(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        notificationManager.createNotificationChannel(oldDataChannel)

        val rapidChangeChannel = NotificationChannel(
            RAPID_CHANGE_CHANNEL_ID,
            "Быстрые изменения глюкозы",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления о резком росте/падении глюкозы"
            enableVibration(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        notificationManager.createNotificationChannel(rapidChangeChannel)
    }

    /**
     * Tolerates repeated calls: the null check and the isHeld test skip a lock already released by
     * its timeout or by an earlier call, since release on a lock that is no longer held throws.
     */
    private fun releaseWakeLock() {
        wakeLock?.let {
            if (it.isHeld) it.release()
        }
        wakeLock = null
    }
}
