/*
 * Shows the latest glucose reading in mmol/L on a watch screen, coloured against the stored low
 * and high thresholds, with a row of hourly averages and the 24-hour average and range. A reading
 * reaches the screen in one of three ways: fetched from the API by loadGlucoseData and passed to
 * updateUI, delivered by a local broadcast to DataUpdateReceiver, or restored from saved
 * preferences at startup. Of these, only updateUI writes to history and to the last_* preferences.
 * The "dialight_prefs" SharedPreferences hold the state shared by all methods: the API key,
 * thresholds, the last reading, the stale-data flags and cached stats. Background work runs in
 * separate Dispatchers.IO coroutines that switch to Main before touching any view.
 */
package com.example.dialightwear

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.dialightwear.databinding.ActivityMainBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences
    private lateinit var historyManager: GlucoseHistoryManager
    /**
     * Formats hours and minutes only, in the device time zone, so a reading from the previous day
     * shows just its clock time.
     */
    private val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private var dataUpdateReceiver: DataUpdateReceiver? = null
    /**
     * Holds the most recent fetch so onDestroy can cancel it; each call to loadGlucoseData
     * replaces this reference with its new job.
     */
    private var refreshJob: Job? = null
    private var oldDataTimer: CountDownTimer? = null
    /**
     * Guards show and hide so repeated checkOldDataStatus calls do not restart the ticker; while
     * this is true, showOldDataWarning returns early and keeps counting from the timestamp it was
     * first given.
     */
    private var isOldDataWarningVisible = false

    companion object {
        private const val TAG = "MainActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Channels are created before anything in the app can post a notification from this
        // screen.
        NotificationChannelHelper.createNotificationChannels(this)

        prefs = getSharedPreferences("dialight_prefs", MODE_PRIVATE)
        historyManager = GlucoseHistoryManager(this)

        val backgroundEnabled = prefs.getBoolean("background_monitoring_enabled", false)
        // This is only a warning toast; background monitoring stays enabled even when
        // notifications are off.
        if (backgroundEnabled && !NotificationPermissionHelper.areNotificationsEnabled(this)) {
            Toast.makeText(
                this,
                "⚠️ Фоновый мониторинг включен, но уведомления отключены в настройках",
                Toast.LENGTH_LONG
            ).show()
        }

        // setupRecyclerView sets the layout manager before loadInitialData can assign an adapter.
        // loadSavedData runs synchronously at the end of loadInitialData, so the cached reading
        // appears before any fresh fetch replaces it.
        setupUI()
        setupRecyclerView()
        setupOldDataLayout()
        loadInitialData()

        // Registered until onDestroy rather than onPause, so broadcasts still update the views
        // while the activity is in the background.
        dataUpdateReceiver = DataUpdateReceiver()
        LocalBroadcastManager.getInstance(this).registerReceiver(
            dataUpdateReceiver!!,
            IntentFilter("com.example.dialightwear.DATA_UPDATED")
        )

        // Shows the placeholder text until the fetch started by loadInitialData overwrites it with
        // a time or an error.
        if (intent?.action == "OPEN_FROM_COMPLICATION") {
            Toast.makeText(this, "Открыто из циферблата", Toast.LENGTH_SHORT).show()
            binding.lastUpdateTime.text = "Обновление..."
        }

        // onResume runs right after onCreate, so on launch these checks and a fetch run a second
        // time from there.
        checkOldDataStatus()
        update24HourStats()

        Log.d(TAG, "MainActivity created")
    }

    override fun onDestroy() {
        super.onDestroy()
        refreshJob?.cancel()
        dataUpdateReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
        oldDataTimer?.cancel()
        Log.d(TAG, "MainActivity destroyed")
    }

    override fun onResume() {
        super.onResume()
        // Fetching again on resume picks up a key or thresholds that were just changed in
        // SettingsActivity.
        if (getApiKey().isNotEmpty()) loadGlucoseData()
        checkOldDataStatus()
        update24HourStats()
        updateHistoryList(historyManager.getHourlyAverages24Hours())
        GlucoseComplicationProviderService.updateAll(this)
        Log.d(TAG, "MainActivity resumed")
    }

    /**
     * Shows the banner only when the check is enabled, data_is_old is set and a real timestamp
     * exists; a timestamp of 0 means no reading was ever saved.
     */
    private fun checkOldDataStatus() {
        val isCheckEnabled = prefs.getBoolean("old_data_check_enabled", true)
        if (!isCheckEnabled) {
            hideOldDataWarning()
            return
        }

        val isOld = prefs.getBoolean("data_is_old", false)
        val lastTimestamp = prefs.getLong("last_timestamp", 0)

        if (isOld && lastTimestamp > 0) {
            showOldDataWarning(lastTimestamp)
        } else {
            hideOldDataWarning()
        }
    }

    /**
     * The OK button appears only until the user acknowledges the warning once; nothing in this
     * class resets old_data_acknowledged, so later warnings show without it.
     */
    private fun showOldDataWarning(lastTimestamp: Long) {
        if (isOldDataWarningVisible) return
        isOldDataWarningVisible = true
        binding.oldDataLayout.visibility = View.VISIBLE

        val oldDataAcknowledged = prefs.getBoolean("old_data_acknowledged", false)
        binding.oldDataOkButton.visibility = if (oldDataAcknowledged) View.GONE else View.VISIBLE

        oldDataTimer?.cancel()
        // A Long.MAX_VALUE duration with a 1000 ms interval makes this an endless once-per-second
        // ticker; it stops only when hideOldDataWarning or onDestroy cancels it.
        oldDataTimer = object : CountDownTimer(Long.MAX_VALUE, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val now = System.currentTimeMillis()
                val diff = now - lastTimestamp
                // For example, diff = 93,784,000 ms gives 1 day, 2 hours (7,384,000 / 3,600,000),
                // 3 minutes (184,000 / 60,000) and 4 seconds, so the text reads "1д 2ч 3м". The
                // Int constants are divided into a Long diff, so the arithmetic is done in Long.
                val days = diff / (24 * 60 * 60 * 1000)
                val hours = (diff % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
                val minutes = (diff % (60 * 60 * 1000)) / (60 * 1000)
                val seconds = (diff % (60 * 1000)) / 1000

                val timeText = when {
                    days > 0 -> "${days}д ${hours}ч ${minutes}м"
                    hours > 0 -> "${hours}ч ${minutes}м ${seconds}с"
                    else -> "${minutes}м ${seconds}с"
                }
                binding.oldDataCountdownText.text = "Без обновления: $timeText"

                val errorCount = prefs.getInt("error_count", 0)
                // Age is checked first: after more than two hours without data, the age message
                // wins even when error_count exceeds 5. error_count is re-read from preferences on
                // every tick.
                val description = when {
                    diff > 2 * 60 * 60 * 1000 -> "Данные не обновлялись более 2 часов\nПроверьте интернет и питание телефона ребенка"
                    errorCount > 5 -> "Проблемы с сервером или интернетом\nПроверьте соединение с интернетом"
                    else -> "Возможные причины\n• Разрядился телефон ребенка\n• Проблемы с датчиком\n• Нет интернета у ребенка"
                }
                binding.oldDataText.text = "Данные устарели"
                binding.oldDataDescription.text = description
            }

            override fun onFinish() {}
        }
        oldDataTimer?.start()
    }

    private fun hideOldDataWarning() {
        if (!isOldDataWarningVisible) return
        isOldDataWarningVisible = false
        binding.oldDataLayout.visibility = View.GONE
        oldDataTimer?.cancel()
        oldDataTimer = null
    }

    private fun setupOldDataLayout() {
        // Dismissing hides only the button and records the acknowledgement; the banner and its
        // countdown stay visible.
        binding.oldDataOkButton.setOnClickListener { dismissOldDataWarning() }
    }

    private fun dismissOldDataWarning() {
        binding.oldDataOkButton.visibility = View.GONE
        prefs.edit().putBoolean("old_data_acknowledged", true).apply()
        Toast.makeText(this, "Предупреждение скрыто. Проверка продолжится.", Toast.LENGTH_SHORT).show()
    }

    private fun setupRecyclerView() {
        binding.historyRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@MainActivity, LinearLayoutManager.HORIZONTAL, false)
            setHasFixedSize(true)
        }
    }

    private fun setupUI() {
        binding.settingsButton.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        binding.refreshButton.setOnClickListener {
            loadGlucoseData()
        }
        binding.statsButton.setOnClickListener {
            update24HourStats()
            Toast.makeText(this, "Статистика обновлена", Toast.LENGTH_SHORT).show()
        }
        binding.refreshButton.setImageResource(R.drawable.ic_refresh)
        binding.settingsButton.setImageResource(R.drawable.ic_setting)
        binding.statsButton.setImageResource(R.drawable.ic_graphic_data)
    }

    /**
     * History is read on IO and then applied on Main. After that, the method either fetches data
     * or shows the missing-key message, depending on whether a key exists.
     */
    private fun loadInitialData() {
        CoroutineScope(Dispatchers.IO).launch {
            val hourlyAverages = historyManager.getHourlyAverages24Hours()
            withContext(Dispatchers.Main) {
                if (hourlyAverages.isNotEmpty()) {
                    updateHistoryList(hourlyAverages)
                    Log.d(TAG, "Loaded ${hourlyAverages.size} hourly averages from history")
                }
                update24HourStats()
            }

            // loadGlucoseData is called on Main because it touches views before it launches its
            // own IO job.
            if (getApiKey().isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    loadGlucoseData()
                }
            } else {
                withContext(Dispatchers.Main) {
                    showNoApiKeyMessage()
                }
            }
        }
        loadSavedData()
    }

    /**
     * Works from the raw history entries, not the hourly averages. For example, readings of 5.0,
     * 6.0 and 7.5 give an average of 6.1666, shown as "6.2", and a range of "5.0-7.5"; the results
     * are also cached in the stats_24h_* preferences.
     */
    private fun update24HourStats() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val now = System.currentTimeMillis()
                // The trailing L keeps the 24-hour millisecond product in Long arithmetic.
                val oneDayAgo = now - (24 * 60 * 60 * 1000L)
                val allEntries = historyManager.getAllEntries()
                val entries24h = allEntries.filter { it.timestamp >= oneDayAgo }
                // With no entries in the window, dashes are shown and the cached stats_24h_*
                // values are left unchanged.
                if (entries24h.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        binding.stats24hAverage.text = "--"
                        binding.stats24hRange.text = "--"
                    }
                    return@launch
                }
                val avg = entries24h.sumOf { it.glucose.toDouble() } / entries24h.size
                val min = entries24h.minOf { it.glucose }
                val max = entries24h.maxOf { it.glucose }
                withContext(Dispatchers.Main) {
                    binding.stats24hAverage.text = String.format(Locale.US, "%.1f", avg)
                    binding.stats24hRange.text = String.format(Locale.US, "%.1f-%.1f", min, max)
                    prefs.edit().apply {
                        putFloat("stats_24h_avg", avg.toFloat())
                        putFloat("stats_24h_min", min)
                        putFloat("stats_24h_max", max)
                        apply()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error calculating 24h stats: ${e.message}")
                // Any failure while reading or computing shows "?" in both fields instead of
                // leaving values from an earlier run.
                withContext(Dispatchers.Main) {
                    binding.stats24hAverage.text = "?"
                    binding.stats24hRange.text = "?"
                }
            }
        }
    }

    /**
     * The zero defaults mean nothing has been stored yet, so the saved reading is restored only
     * when both the glucose value and the timestamp are positive.
     */
    private fun loadSavedData() {
        val glucose = prefs.getFloat("last_glucose", 0f)
        val direction = prefs.getString("last_direction", "Flat") ?: "Flat"
        val timestamp = prefs.getLong("last_timestamp", 0L)
        val delta = prefs.getFloat("last_delta", 0f)
        if (glucose > 0 && timestamp > 0) {
            updateUIFromSaved(glucose, direction, timestamp, delta)
        }
    }

    private fun getApiKey(): String {
        return prefs.getString("api_key", "") ?: ""
    }

    /**
     * Flat, and any direction string not listed here, maps to the horizontal arrow.
     */
    private fun getDirectionSymbol(direction: String): String {
        return when (direction) {
            "DoubleUp" -> "↑↑"
            "SingleUp" -> "↑"
            "FortyFiveUp" -> "↗"
            "FortyFiveDown" -> "↘"
            "SingleDown" -> "↓"
            "DoubleDown" -> "↓↓"
            else -> "→"
        }
    }

    private fun showNoApiKeyMessage() {
        binding.glucoseValue.text = "--"
        binding.glucoseTrend.text = "→"
        binding.lastUpdateTime.text = "Нет API ключа"
        binding.glucoseValue.setTextColor(Color.GRAY)
        binding.stats24hAverage.text = "--"
        binding.stats24hRange.text = "--"
        Toast.makeText(this, "Введите API ключ в настройках", Toast.LENGTH_LONG).show()
    }

    /**
     * With no key, this shows the missing-key message and starts no job; otherwise it fetches on
     * IO and sends the result or an error back to Main.
     */
    private fun loadGlucoseData() {
        val apiKey = getApiKey()
        if (apiKey.isEmpty()) {
            showNoApiKeyMessage()
            return
        }
        refreshJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                withContext(Dispatchers.Main) {
                    binding.loadingIndicator.visibility = View.VISIBLE
                    binding.lastUpdateTime.text = "Обновление..."
                }
                // Only the first element of the response is used, copied field by field into a
                // GlucoseData.
                val response = ApiClient.apiService.getGlucoseData(apiKey)
                if (response.isNotEmpty()) {
                    val apiData = response.first()
                    val glucoseData = GlucoseData(
                        sgv = apiData.sgv,
                        delta = apiData.delta,
                        direction = apiData.direction,
                        mills = apiData.mills,
                        device = apiData.device,
                        dateString = apiData.dateString
                    )
                    withContext(Dispatchers.Main) {
                        updateUI(glucoseData)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showError("Нет данных от сервера")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showError("Ошибка: ${e.message}")
                    Log.e(TAG, "API error: ${e.message}", e)
                }
            } finally {
                // Runs after success, after an empty response and after a failure, so the spinner
                // never stays visible.
                withContext(Dispatchers.Main) {
                    binding.loadingIndicator.visibility = View.GONE
                }
            }
        }
    }

    private fun updateUI(data: GlucoseData) {
        // Округляем до одного знака, чтобы отображение, цвет и история использовали одно значение
        val mmol = String.format(Locale.US, "%.1f", data.toMmol()).toDouble()
        // The "%+.1f" format always shows a sign, for example "+0.3" or "-0.2".
        val deltaMmol = String.format(Locale.US, "%.1f", data.deltaToMmol()).toDouble()
        binding.glucoseValue.text = String.format(Locale.US, "%.1f", mmol)
        binding.glucoseTrend.text = getDirectionSymbol(data.direction)
        binding.glucoseDelta.text = String.format(Locale.US, "%+.1f", deltaMmol)
        binding.lastUpdateTime.text = "✓ ${dateFormat.format(Date(data.mills))}"
        binding.lastUpdateTime.setTextColor(getColor(android.R.color.darker_gray))

        val lowThreshold = prefs.getFloat("low_threshold", 3.9f)
        val highThreshold = prefs.getFloat("high_threshold", 10.0f)
        // The comparisons are strict, so a value exactly on a threshold is green; with the default
        // low threshold, 3.9 is green and 3.8 is red.
        val valueColor = when {
            mmol < lowThreshold -> Color.RED
            mmol > highThreshold -> Color.YELLOW
            else -> Color.GREEN
        }
        binding.glucoseValue.setTextColor(valueColor)

        val mmolFloat = mmol.toFloat()
        val deltaFloat = deltaMmol.toFloat()

        val entry = GlucoseHistoryManager.HistoryEntry(
            timestamp = data.mills,
            glucose = mmolFloat,
            delta = deltaFloat,
            direction = data.direction
        )
        // The rounded reading is stored, cleanOldData(24) runs, and only then is the hourly list
        // rebuilt from history, so the row includes this reading.
        historyManager.saveEntry(entry)
        historyManager.cleanOldData(24)

        val updatedList = historyManager.getHourlyAverages24Hours()
        updateHistoryList(updatedList)

        // These are the keys that loadSavedData reads back on the next launch.
        prefs.edit().apply {
            putFloat("last_glucose", mmolFloat)
            putLong("last_timestamp", data.mills)
            putString("last_direction", data.direction)
            putFloat("last_delta", deltaFloat)
            apply()
        }

        update24HourStats()
        checkOldDataStatus()
        GlucoseComplicationProviderService.updateAll(this)

        // When monitoring is enabled, the background service is started after every successful
        // update.
        val isBackgroundEnabled = prefs.getBoolean("background_monitoring_enabled", false)
        if (isBackgroundEnabled) {
            GlucoseMonitorService.start(this)
        }

        Log.d(TAG, "UI updated: $mmol mmol/L")
    }

    /**
     * Unlike updateUI, this omits the "✓" before the time, does not reset the text colour and
     * writes nothing, so a restored value looks different from a fresh one.
     */
    private fun updateUIFromSaved(glucose: Float, direction: String, timestamp: Long, delta: Float) {
        binding.glucoseValue.text = String.format(Locale.US, "%.1f", glucose)
        binding.glucoseTrend.text = getDirectionSymbol(direction)
        binding.glucoseDelta.text = String.format(Locale.US, "%+.1f", delta)
        binding.lastUpdateTime.text = dateFormat.format(Date(timestamp))
        val lowThreshold = prefs.getFloat("low_threshold", 3.9f)
        val highThreshold = prefs.getFloat("high_threshold", 10.0f)
        val valueColor = when {
            glucose < lowThreshold -> Color.RED
            glucose > highThreshold -> Color.YELLOW
            else -> Color.GREEN
        }
        binding.glucoseValue.setTextColor(valueColor)
    }

    /**
     * A new adapter is built on every call. An empty list removes the adapter so that old bars do
     * not remain. Tapping a bar puts that hour's average in the main display until the next
     * update; the delta field keeps its previous text.
     */
    private fun updateHistoryList(historyList: List<GlucoseHistoryManager.HistoryEntry>) {
        if (historyList.isEmpty()) {
            binding.historyRecyclerView.adapter = null
            return
        }
        val adapter = HistoryAdapter(historyList) { item ->
            binding.glucoseValue.text = String.format(Locale.US, "%.1f", item.glucose)
            binding.glucoseTrend.text = getDirectionSymbol(item.direction)
            binding.lastUpdateTime.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(item.timestamp))
            val lowThreshold = prefs.getFloat("low_threshold", 3.9f)
            val highThreshold = prefs.getFloat("high_threshold", 10.0f)
            val color = when {
                item.glucose < lowThreshold -> Color.RED
                item.glucose > highThreshold -> Color.YELLOW
                else -> Color.GREEN
            }
            binding.glucoseValue.setTextColor(color)
            Toast.makeText(this, "Среднее за час: ${String.format(Locale.US, "%.1f", item.glucose)} ммоль/л", Toast.LENGTH_SHORT).show()
        }
        binding.historyRecyclerView.adapter = adapter
    }

    /**
     * The shown glucose value is left as it was; the red "Ошибка" colour stays until updateUI sets
     * the text colour back to gray.
     */
    private fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        binding.lastUpdateTime.text = "Ошибка"
        binding.lastUpdateTime.setTextColor(Color.RED)
    }

    /**
     * Takes glucose in mmol/L as a double, plus direction and timestamp, from the intent. A
     * missing timestamp falls back to the current time, and a missing glucose becomes 0.0, which
     * is shown red. The delta and history are not taken from the intent; history and stats are
     * re-read from storage.
     */
    inner class DataUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val glucose = intent.getDoubleExtra("glucose", 0.0)
            val direction = intent.getStringExtra("direction") ?: "Flat"
            val timestamp = intent.getLongExtra("timestamp", System.currentTimeMillis())
            // Every view change and history read is done on the main thread.
            runOnUiThread {
                binding.glucoseValue.text = String.format(Locale.US, "%.1f", glucose)
                binding.glucoseTrend.text = getDirectionSymbol(direction)
                binding.lastUpdateTime.text = "✓ ${dateFormat.format(Date(timestamp))}"
                binding.lastUpdateTime.setTextColor(getColor(android.R.color.darker_gray))
                val lowThreshold = prefs.getFloat("low_threshold", 3.9f)
                val highThreshold = prefs.getFloat("high_threshold", 10.0f)
                val valueColor = when {
                    glucose < lowThreshold -> Color.RED
                    glucose > highThreshold -> Color.YELLOW
                    else -> Color.GREEN
                }
                binding.glucoseValue.setTextColor(valueColor)
                val updatedList = historyManager.getHourlyAverages24Hours()
                updateHistoryList(updatedList)
                update24HourStats()
                GlucoseComplicationProviderService.updateAll(this@MainActivity)
                checkOldDataStatus()
                Log.d(TAG, "Data updated from broadcast: $glucose mmol/L")
            }
        }
    }
}
