package com.example.dialightwear

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Keeps a rolling history of at most 1440 readings, one per minute over 24 hours, as JSON in
 * SharedPreferences, plus cached 24-hour average, min and max.
 */
class GlucoseHistoryManager(context: Context) {

    companion object {
        private const val KEY_ENTRIES = "entries"
        private const val KEY_24H_AVERAGE = "average_24h"
        private const val KEY_24H_MIN = "min_24h"
        private const val KEY_24H_MAX = "max_24h"
        private const val MAX_HISTORY_HOURS = 24
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("glucose_history", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Locale.US keeps '.' as the separator so the formatted text always parses back with toFloat;
     * "#.#" rounds to one decimal, e.g. 5.67 -> "5.7".
     */
    private val decimalFormat = DecimalFormat("#.#", DecimalFormatSymbols(Locale.US))

    data class HistoryEntry(
        val timestamp: Long,
        val glucose: Float,
        val delta: Float,
        val direction: String
    )

    /**
     * Сохраняет новую запись, округляя значения до одного знака после запятой
     */
    fun saveEntry(entry: HistoryEntry) {
        // Округляем значения до одного знака после запятой
        val roundedGlucose = decimalFormat.format(entry.glucose).toFloat()
        val roundedDelta = decimalFormat.format(entry.delta).toFloat()

        val roundedEntry = HistoryEntry(
            timestamp = entry.timestamp,
            glucose = roundedGlucose,
            delta = roundedDelta,
            direction = entry.direction
        )

        val entries = getAllEntries().toMutableList()
        entries.add(roundedEntry)

        // Ограничиваем количество записей (24 * 60 = 1440)
        val maxEntries = MAX_HISTORY_HOURS * 60
        // Each save appends one entry, so the list is at most one over the cap here; index 0 is
        // the oldest because entries are appended in save order.
        if (entries.size > maxEntries) {
            entries.removeAt(0) // Удаляем самую старую запись
        }

        // Сохраняем
        val json = gson.toJson(entries)
        prefs.edit().putString(KEY_ENTRIES, json).apply()
        cleanOldData(24)

        // Обновляем 24-часовую статистику в SharedPreferences
        update24HourStats()

        Log.d("GlucoseHistoryManager", "Entry saved: $roundedGlucose at ${Date(entry.timestamp)}")
    }

    /**
     * Обновляет 24-часовую статистику в SharedPreferences
     */
    private fun update24HourStats() {
        val entries = getLast24HoursEntries()

        // With no recent entries the previously cached stats are left as they are.
        if (entries.isNotEmpty()) {
            val average = calculate24HourAverage()
            val min = get24HourMin()
            val max = get24HourMax()

            prefs.edit().apply {
                putFloat(KEY_24H_AVERAGE, average)
                putFloat(KEY_24H_MIN, min)
                putFloat(KEY_24H_MAX, max)
                apply()
            }

            Log.d("GlucoseHistoryManager", "24h stats updated: avg=$average, min=$min, max=$max")
        }
    }

    /**
     * Получает все записи за последние 24 часа
     */
    fun getLast24HoursEntries(): List<HistoryEntry> {
        // 86,400,000 ms still fits in Int, so no Long is needed here.
        val twentyFourHoursAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
        return getAllEntries().filter { it.timestamp >= twentyFourHoursAgo }
    }

    /**
     * Возвращает среднее значение за последние 24 часа
     */
    fun calculate24HourAverage(): Float {
        val entries = getLast24HoursEntries()
        // 0 is returned for no data, so a 0 average cannot be told apart from an empty window.
        if (entries.isEmpty()) return 0f

        val sum = entries.sumOf { it.glucose.toDouble() }
        return (sum / entries.size).toFloat()
    }

    /**
     * Возвращает минимальное значение за последние 24 часа
     */
    fun get24HourMin(): Float {
        val entries = getLast24HoursEntries()
        if (entries.isEmpty()) return 0f

        return entries.minOf { it.glucose }
    }

    /**
     * Возвращает максимальное значение за последние 24 часа
     */
    fun get24HourMax(): Float {
        val entries = getLast24HoursEntries()
        if (entries.isEmpty()) return 0f

        return entries.maxOf { it.glucose }
    }

    /**
     * Получает сохранённую 24-часовую статистику (среднее, минимум, максимум)
     */
    fun get24HourStats(): Triple<Float, Float, Float> {
        val average = prefs.getFloat(KEY_24H_AVERAGE, 0f)
        val min = prefs.getFloat(KEY_24H_MIN, 0f)
        val max = prefs.getFloat(KEY_24H_MAX, 0f)

        return Triple(average, min, max)
    }

    /**
     * Получает почасовые средние за последние 24 часа
     */
    fun getHourlyAverages24Hours(): List<HistoryEntry> {
        val entries = getLast24HoursEntries()
        if (entries.isEmpty()) return emptyList()

        // Сортируем по времени
        val sortedEntries = entries.sortedBy { it.timestamp }

        // Группируем по часам
        val hourlyGroups = mutableMapOf<Int, MutableList<HistoryEntry>>()
        val result = mutableListOf<HistoryEntry>()

        sortedEntries.forEach { entry ->
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = entry.timestamp
            // Hour of day in the device's default time zone.
            val hour = calendar.get(Calendar.HOUR_OF_DAY)

            // Entries come in time order, so one an hour or more after its group's last is the
            // same clock hour a day later, and that newer hour replaces the older one.
            val group = hourlyGroups[hour]
            if (group == null || entry.timestamp - group.last().timestamp >= 60 * 60 * 1000L) {
                hourlyGroups[hour] = mutableListOf()
            }
            hourlyGroups[hour]?.add(entry)
        }

        // Для каждого часа создаем запись со средним значением
        for (hour in 0..23) {
            val hourEntries = hourlyGroups[hour]
            // Hours without readings produce no entry, so the result can hold fewer than 24 items.
            if (hourEntries.isNullOrEmpty()) continue

            // Среднее значение глюкозы за час
            val avgGlucose = hourEntries.map { it.glucose }.average().toFloat()

            // Средняя дельта
            val avgDelta = hourEntries.map { it.delta }.average().toFloat()

            // Используем направление из последней записи в часе
            val direction = hourEntries.last().direction

            // Создаем запись с временем на начало часа
            val calendar = Calendar.getInstance()
            // The hour start is taken from the group's last reading, so its date is kept.
            calendar.timeInMillis = hourEntries.last().timestamp
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            // Округляем до одного знака после запятой
            val roundedGlucose = decimalFormat.format(avgGlucose).toFloat()
            val roundedDelta = decimalFormat.format(avgDelta).toFloat()

            result.add(
                HistoryEntry(
                    timestamp = calendar.timeInMillis,
                    glucose = roundedGlucose,
                    delta = roundedDelta,
                    direction = direction
                )
            )
        }

        // The loop emits hours in 0..23 order, not time order; e.g. 23:00 yesterday must come
        // before 01:00 today.
        return result.sortedBy { it.timestamp }
    }

    /**
     * Получает все записи
     */
    fun getAllEntries(): List<HistoryEntry> {
        val json = prefs.getString(KEY_ENTRIES, "[]") ?: "[]"
        val type = object : TypeToken<List<HistoryEntry>>() {}.type
        // Gson yields null for a "null" payload, which becomes an empty list.
        return gson.fromJson(json, type) ?: emptyList()
    }

    /**
     * Очищает старые данные (старше указанного количества часов)
     */
    fun cleanOldData(hours: Int = 24) {
        // 60L makes the product Long, so a large hours value cannot overflow Int.
        val cutoff = System.currentTimeMillis() - (hours * 60L * 60 * 1000)
        val allEntries = getAllEntries()
        val recentEntries = allEntries.filter { it.timestamp >= cutoff }

        if (allEntries.size != recentEntries.size) {
            val json = gson.toJson(recentEntries)
            prefs.edit().putString(KEY_ENTRIES, json).apply()
            Log.d("GlucoseHistoryManager", "Cleaned ${allEntries.size - recentEntries.size} old entries")
        }
    }

    /**
     * Очищает все данные
     */
    fun clearAllData() {
        prefs.edit().remove(KEY_ENTRIES).apply()
        prefs.edit().remove(KEY_24H_AVERAGE).apply()
        prefs.edit().remove(KEY_24H_MIN).apply()
        prefs.edit().remove(KEY_24H_MAX).apply()
    }

    /**
     * Получает последние N записей
     */
    fun getLastEntries(count: Int): List<HistoryEntry> {
        val allEntries = getAllEntries()
        // Returns all entries when count exceeds the size; a negative count throws
        // IllegalArgumentException.
        return allEntries.takeLast(count)
    }
}
