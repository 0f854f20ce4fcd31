/*
 * Lets the user edit glucose alert settings kept in the private SharedPreferences file
 * "dialight_prefs", and starts or stops background monitoring to match. onCreate inflates the view
 * binding, opens the prefs and fills the widgets through loadSettings, then attaches listeners in
 * setupUI, while onResume reloads the widgets from prefs. The +/- buttons and the two input
 * dialogs write single keys straight away. saveSettings validates the thresholds and the stored
 * API key, writes every key in one editor batch, then either starts GlucoseMonitorService and
 * schedules AlarmService or stops the service and cancels the alarm. The widgets and prefs are the
 * state all methods share, so binding and prefs must be assigned before any other method runs.
 */
package com.example.dialightwear

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import com.example.dialightwear.databinding.ActivitySettingsBinding
import com.example.dialightwear.databinding.DialogApiKeyBinding
import com.example.dialightwear.databinding.DialogThresholdBinding
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class SettingsActivity : AppCompatActivity() {
    
    /**
     * Assigned in onCreate before loadSettings and setupUI, which both read it, so no other method
     * may run before onCreate.
     */
    private lateinit var binding: ActivitySettingsBinding
    private lateinit var prefs: SharedPreferences
    /**
     * These bounds apply only to the rapid-change threshold in adjustRapidThreshold; the low and
     * high thresholds use literal ranges of 2.0..8.0 and 5.0..20.0 instead.
     */
    private val MIN_THRESHOLD = 1.5f
    private val MAX_THRESHOLD = 5.0f
    /**
     * Each press of thresholdMinus or thresholdPlus moves the rapid-change threshold by this
     * amount, e.g. 3.0 to 3.5, while the low and high buttons step by 0.1.
     */
    private val THRESHOLD_STEP = 0.5f
    
    override fun onBackPressed() {
        // Сохраняем настройки при выходе
        saveSettings()
        // The Boolean from saveSettings is not checked, so leaving by back goes ahead even when
        // validation shows a toast and skips the batch write; keys already written by the +/-
        // buttons and dialogs stay stored either way.
        super.onBackPressed()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // MODE_PRIVATE keeps the file to this app, and every key this activity reads or writes
        // lives in this one file.
        prefs = getSharedPreferences("dialight_prefs", Context.MODE_PRIVATE)
        
        // Загружаем сохраненные настройки
        loadSettings()
        
        // Listeners are attached only after loadSettings, so filling the checkboxes from prefs on
        // first start fires none of them.
        setupUI()
    }
    
    override fun onResume() {
        // On first start onResume follows onCreate, so loadSettings runs twice. On later returns
        // the listeners are attached, so any isChecked value that loadSettings changes fires its
        // listener; e.g. backgroundMonitoring going from false to true can raise the permission
        // dialog.
        super.onResume()
        
        // Перезагружаем настройки при возвращении в Activity
        loadSettings()
        
        // Обновляем UI в соответствии с состоянием чекбоксов
        binding.notificationSettingsButton.visibility = if (binding.backgroundMonitoring.isChecked) View.VISIBLE else View.GONE
    }
    
    /**
     * Reads every key with a default and pushes it into the widgets. Radio choices are set only
     * for the listed values, so an unlisted stored value such as snooze_duration 45 leaves the
     * group as it already was.
     */
    private fun loadSettings() {
        binding.apply {
            // Загрузка API ключа
            val apiKey = prefs.getString("api_key", "")
            if (apiKey.isNullOrEmpty()) {
                // The placeholder lives only in the display field; saveSettings reads the key from
                // prefs, so this text is never stored as a key.
                apiKeyDisplay.setText("Нажмите для ввода")
            } else {
                apiKeyDisplay.setText(apiKey)
            }
            
            // Загрузка пороговых значений
            val lowThreshold = prefs.getFloat("low_threshold", 3.9f)
            // The defaults 3.9 and 10.0 are the same fallbacks used by adjustLowThreshold,
            // adjustHighThreshold and showThresholdDialog.
            val highThreshold = prefs.getFloat("high_threshold", 10.0f)
            
            // Locale.US forces a dot separator so String.toFloat in saveSettings can parse the
            // text back; under a comma locale 3.9f would otherwise become "3,9", which toFloat
            // rejects.
            lowThresholdValue.setText(String.format(Locale.US, "%.1f", lowThreshold))
            highThresholdValue.setText(String.format(Locale.US, "%.1f", highThreshold))
            
            // Загрузка настроек фонового мониторинга
            backgroundMonitoring.isChecked = prefs.getBoolean("background_monitoring_enabled", false)
            notificationVibration.isChecked = prefs.getBoolean("notification_vibration_enabled", true)
            val snoozeDuration = prefs.getInt("snooze_duration", 15)
            when (snoozeDuration) {
                15 -> snooze15.isChecked = true
                30 -> snooze30.isChecked = true
                60 -> snooze60.isChecked = true
            }
            
            // Загрузка настроек контроля старых данных
            oldDataCheck.isChecked = prefs.getBoolean("old_data_check_enabled", true)
            val threshold = prefs.getInt("old_data_threshold_minutes", 15)
            when (threshold) {
                15 -> oldDataThreshold15.isChecked = true
                30 -> oldDataThreshold30.isChecked = true
                60 -> oldDataThreshold60.isChecked = true
                120 -> oldDataThreshold120.isChecked = true
            }
            
            // Загрузка настроек контроля резких изменений
            rapidChangeCheck.isChecked = prefs.getBoolean("rapid_change_monitoring_enabled", false)
            rapidRiseCheck.isChecked = prefs.getBoolean("rapid_rise_enabled", true)
            rapidFallCheck.isChecked = prefs.getBoolean("rapid_fall_enabled", true)
            
            // Загрузка значения порога
            val rapidChangeThreshold = prefs.getFloat("rapid_change_threshold_mmol", 3.0f)
            thresholdValue.setText(String.format(Locale.US, "%.1f", rapidChangeThreshold))
            
            // Загрузка периода времени
            val duration = prefs.getInt("rapid_change_duration_minutes", 30)
            // Only 20, 30 and 40 map to buttons; saveSettings stores 30 when neither 20 nor 40 is
            // checked.
            when (duration) {
                20 -> duration20.isChecked = true
                30 -> duration30.isChecked = true
                40 -> duration40.isChecked = true
            }
            
            // Set directly because the checkbox listeners may not be attached yet.
            rapidChangeSettingsGroup.visibility = if (rapidChangeCheck.isChecked) View.VISIBLE else View.GONE
            oldDataThresholdGroup.visibility = if (oldDataCheck.isChecked) View.VISIBLE else View.GONE
            oldDataThresholdLabel.visibility = if (oldDataCheck.isChecked) View.VISIBLE else View.GONE
        }
    }
    
    /**
     * Returns true only when the thresholds pass, a key is stored, every setting is written and
     * the service state matches the checkbox. The order matters: validation comes first so nothing
     * is written on bad thresholds or a missing key, but the notification check comes after the
     * write.
     */
    private fun saveSettings(): Boolean {
        return try {
            // Text that is not a number makes toFloat throw, which the catch at the bottom turns
            // into an error toast and false.
            val lowThreshold = binding.lowThresholdValue.text.toString().toFloat()
            val highThreshold = binding.highThresholdValue.text.toString().toFloat()
            
            // Проверка корректности значений порогов
            if (lowThreshold <= 0 || highThreshold <= lowThreshold) {
                Toast.makeText(this, "Некорректные значения порогов", Toast.LENGTH_SHORT).show()
                return false
            }
            
            // The key is read from prefs rather than the display field because showApiKeyDialog
            // writes it there directly.
            val apiKey = prefs.getString("api_key", "")
            if (apiKey.isNullOrEmpty()) {
                Toast.makeText(this, "Введите API ключ", Toast.LENGTH_SHORT).show()
                return false
            }
            
            val isBackgroundMonitoringEnabled = binding.backgroundMonitoring.isChecked
            
            // Сохраняем все настройки одним блоком
            prefs.edit().apply {
                // Пороговые значения
                putFloat("low_threshold", lowThreshold)
                putFloat("high_threshold", highThreshold)
                
                // Настройки фонового мониторинга
                putBoolean("background_monitoring_enabled", isBackgroundMonitoringEnabled)
                putBoolean("notification_vibration_enabled", binding.notificationVibration.isChecked)
                
                // Настройки отложенных уведомлений
                putInt("snooze_duration", when {
                    binding.snooze15.isChecked -> 15
                    binding.snooze30.isChecked -> 30
                    binding.snooze60.isChecked -> 60
                    else -> 15
                })
                
                // Настройки контроля старых данных
                putBoolean("old_data_check_enabled", binding.oldDataCheck.isChecked)
                putInt("old_data_threshold_minutes", when {
                    binding.oldDataThreshold15.isChecked -> 15
                    binding.oldDataThreshold30.isChecked -> 30
                    binding.oldDataThreshold60.isChecked -> 60
                    binding.oldDataThreshold120.isChecked -> 120
                    else -> 15
                })
                
                // Настройки контроля резких изменений
                putBoolean("rapid_change_monitoring_enabled", binding.rapidChangeCheck.isChecked)
                putBoolean("rapid_rise_enabled", binding.rapidRiseCheck.isChecked)
                putBoolean("rapid_fall_enabled", binding.rapidFallCheck.isChecked)
                
                // Значение порога
                val thresholdValue = binding.thresholdValue.text.toString().toFloat()
                putFloat("rapid_change_threshold_mmol", thresholdValue)
                
                // Период времени
                putInt("rapid_change_duration_minutes", when {
                    binding.duration20.isChecked -> 20
                    binding.duration40.isChecked -> 40
                    else -> 30
                })
                
                // apply() updates the in-memory prefs at once and writes to disk in the
                // background, so later reads in this process see the new values.
                apply()
            }
            
            // Управляем сервисом мониторинга
            if (isBackgroundMonitoringEnabled && apiKey.isNotEmpty()) {
                if (NotificationPermissionHelper.areNotificationsEnabled(this)) {
                    GlucoseMonitorService.start(this)
                    AlarmService.scheduleAlarm(this)
                } else {
                    Toast.makeText(this, "⚠️ Сначала включите уведомления в настройках!", Toast.LENGTH_LONG).show()
                    // By this point the batch is already applied, so background_monitoring_enabled
                    // is stored as true while the service stays stopped, and the save button does
                    // not finish the activity.
                    return false
                }
            } else {
                GlucoseMonitorService.stop(this)
                AlarmService.cancelAlarm(this)
            }
            
            true
        } catch (e: Exception) {
            // Besides parse errors, any exception thrown by the service or alarm calls also ends
            // up here as a toast and false.
            Toast.makeText(this, "Ошибка сохранения: ${e.message}", Toast.LENGTH_SHORT).show()
            false
        }
    }
    
    /**
     * Attaches every click and checkbox listener; the checkbox listeners only change visibility or
     * show dialogs and never write prefs themselves.
     */
    private fun setupUI() {
        binding.apply {
            // Настройка кнопки API ключа
            apiKeyButton.setOnClickListener {
                showApiKeyDialog()
            }
            
            // Клики на поле отображения API ключа
            apiKeyDisplay.setOnClickListener {
                showApiKeyDialog()
            }
            
            // Кнопки для изменения порогов сахара
            lowThresholdMinus.setOnClickListener {
                // The low and high buttons step by 0.1 and save the new value at once through the
                // adjust methods.
                adjustLowThreshold(-0.1f)
            }
            
            lowThresholdPlus.setOnClickListener {
                adjustLowThreshold(0.1f)
            }
            
            highThresholdMinus.setOnClickListener {
                adjustHighThreshold(-0.1f)
            }
            
            highThresholdPlus.setOnClickListener {
                adjustHighThreshold(0.1f)
            }
            
            // Клики на текстовые поля для быстрого ввода
            lowThresholdValue.setOnClickListener {
                // The "low" or "high" string selects which prefs key and range showThresholdDialog
                // uses.
                showThresholdDialog("low")
            }
            
            highThresholdValue.setOnClickListener {
                showThresholdDialog("high")
            }
            
            // Кнопки сохранения/отмены
            saveButton.setOnClickListener {
                // finish runs only on success, so after a failed save the user stays on screen to
                // correct the input.
                if (saveSettings()) {
                    Toast.makeText(this@SettingsActivity, "Настройки сохранены", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            
            cancelButton.setOnClickListener {
                // Closes without calling saveSettings, but values changed by the +/- buttons and
                // the dialogs are already in prefs and are not rolled back.
                finish()
            }
            
            // Кнопка очистки данных
            clearDataButton.setOnClickListener {
                clearAllData()
            }
            
            // Обработчик чекбокса контроля старых данных
            oldDataCheck.setOnCheckedChangeListener { _, isChecked ->
                oldDataThresholdGroup.visibility = if (isChecked) View.VISIBLE else View.GONE
                // The label and the radio group are hidden together so the minute choices only
                // show while the check is on.
                oldDataThresholdLabel.visibility = if (isChecked) View.VISIBLE else View.GONE
            }
            
            // Обработчик чекбокса фонового мониторинга
            backgroundMonitoring.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Проверяем разрешения на уведомления
                    if (!NotificationPermissionHelper.areNotificationsEnabled(this@SettingsActivity)) {
                        // Показываем диалог с предложением включить уведомления
                        AlertDialog.Builder(this@SettingsActivity, android.R.style.Theme_DeviceDefault_Dialog)
                            .setTitle("Требуется разрешение")
                            .setMessage("Для работы фонового мониторинга необходимо включить уведомления в системных настройках.")
                            .setPositiveButton("Открыть настройки") { _, _ ->
                                NotificationPermissionHelper.openNotificationSettings(this@SettingsActivity)
                                // Unchecking from inside its own dialog fires this listener again
                                // with false, which hides the notification settings button; the
                                // user has to tick the box again after granting permission. While
                                // the dialog is open the listener has already gone on and shown
                                // the button.
                                binding.backgroundMonitoring.isChecked = false
                            }
                            .setNegativeButton("Отмена") { _, _ ->
                                // Возвращаем чекбокс в неактивное состояние
                                binding.backgroundMonitoring.isChecked = false
                            }
                            .show()
                    }
                }
                
                // Показываем/скрываем кнопку настроек уведомлений
                notificationSettingsButton.visibility = if (isChecked) View.VISIBLE else View.GONE
            }
            
            // Обработчик кнопки настроек уведомлений
            notificationSettingsButton.setOnClickListener {
                // Opens the system notification settings directly, without changing any checkbox
                // or pref.
                NotificationPermissionHelper.openNotificationSettings(this@SettingsActivity)
            }
            
            // Обработчик чекбокса контроля резких изменений
            rapidChangeCheck.setOnCheckedChangeListener { _, isChecked ->
                rapidChangeSettingsGroup.visibility = if (isChecked) View.VISIBLE else View.GONE
            }
            
            // Обработчики для изменения значения порога резких изменений
            thresholdMinus.setOnClickListener {
                // A negative step lowers the threshold; adjustRapidThreshold clamps it to
                // 1.5..5.0.
                adjustRapidThreshold(-THRESHOLD_STEP)
            }
            
            thresholdPlus.setOnClickListener {
                adjustRapidThreshold(THRESHOLD_STEP)
            }
        }
    }
    
    /**
     * Parses the field, falls back to 3.9 if that fails, adds the step, clamps to 2.0..8.0, then
     * writes both the field and the pref. Since each press reparses the one-decimal text, float
     * drift does not build up: 3.9+0.1 shows "4.0", and 7.95+0.1 clamps to 8.0.
     */
    private fun adjustLowThreshold(change: Float) {
        val currentValue = binding.lowThresholdValue.text.toString().toFloatOrNull() ?: 3.9f
        val newValue = (currentValue + change).coerceIn(2.0f, 8.0f)
        binding.lowThresholdValue.setText(String.format(Locale.US, "%.1f", newValue))
        
        // Сразу сохраняем в настройки
        prefs.edit().putFloat("low_threshold", newValue).apply()
    }
    
    /**
     * Same steps as adjustLowThreshold, with fallback 10.0 and range 5.0..20.0; 19.9+0.1 gives
     * 20.0, and one more press stays at 20.0.
     */
    private fun adjustHighThreshold(change: Float) {
        val currentValue = binding.highThresholdValue.text.toString().toFloatOrNull() ?: 10.0f
        val newValue = (currentValue + change).coerceIn(5.0f, 20.0f)
        binding.highThresholdValue.setText(String.format(Locale.US, "%.1f", newValue))
        
        // Сразу сохраняем в настройки
        prefs.edit().putFloat("high_threshold", newValue).apply()
    }
    
    /**
     * Clamped to MIN_THRESHOLD..MAX_THRESHOLD, e.g. 4.5+0.5 gives 5.0 and another plus stays 5.0,
     * while 1.5-0.5 stays 1.5.
     */
    private fun adjustRapidThreshold(change: Float) {
        val currentValue = binding.thresholdValue.text.toString().toFloatOrNull() ?: 3.0f
        val newValue = (currentValue + change).coerceIn(MIN_THRESHOLD, MAX_THRESHOLD)
        binding.thresholdValue.setText(String.format(Locale.US, "%.1f", newValue))
        
        // Сразу сохраняем в настройки
        prefs.edit().putFloat("rapid_change_threshold_mmol", newValue).apply()
    }
    
    /**
     * The start value comes from prefs, not from the text field. Any type other than "low" or
     * "high" shows 0.0 under the title "Порог", and Save then does nothing because the later when
     * has no else branch.
     */
    private fun showThresholdDialog(thresholdType: String) {
        val dialogBinding = DialogThresholdBinding.inflate(LayoutInflater.from(this))
        val currentValue = when (thresholdType) {
            "low" -> prefs.getFloat("low_threshold", 3.9f)
            "high" -> prefs.getFloat("high_threshold", 10.0f)
            else -> 0.0f
        }
        
        dialogBinding.apply {
            thresholdInput.setText(String.format(Locale.US, "%.1f", currentValue))
            thresholdTitle.text = when (thresholdType) {
                "low" -> "Нижний порог (ммоль/л)"
                "high" -> "Верхний порог (ммоль/л)"
                else -> "Порог"
            }
        }
        
        // Отключаем автозаполнение в поле ввода
        dialogBinding.thresholdInput.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog)
            .setTitle("Установить порог")
            .setView(dialogBinding.root)
            .setPositiveButton("Сохранить") { _, _ ->
                try {
                    // Заменяем запятую на точку для корректного парсинга
                    val text = dialogBinding.thresholdInput.text.toString()
                    // Comma input is accepted, e.g. "4,5" becomes "4.5" and parses as 4.5; empty
                    // or non-numeric text throws and shows the "Некорректное значение" toast.
                    val value = if (text.contains(",")) {
                        text.replace(",", ".").toFloat()
                    } else {
                        text.toFloat()
                    }
                    
                    when (thresholdType) {
                        "low" -> {
                            // This uses the same range as the clamp in adjustLowThreshold. An
                            // out-of-range value keeps the old field and pref, and low < high is
                            // only checked later in saveSettings.
                            if (value in 2.0f..8.0f) {
                                binding.lowThresholdValue.setText(String.format(Locale.US, "%.1f", value))
                                prefs.edit().putFloat("low_threshold", value).apply()
                            } else {
                                Toast.makeText(this, "Допустимый диапазон: 2.0 - 8.0", Toast.LENGTH_SHORT).show()
                            }
                        }
                        "high" -> {
                            // A value in 5.0..20.0 is shown and stored at once; one outside it
                            // only raises the toast.
                            if (value in 5.0f..20.0f) {
                                binding.highThresholdValue.setText(String.format(Locale.US, "%.1f", value))
                                prefs.edit().putFloat("high_threshold", value).apply()
                            } else {
                                Toast.makeText(this, "Допустимый диапазон: 5.0 - 20.0", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Некорректное значение", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Отмена", null)
            .create()
        
        // Устанавливаем черный фон для окна диалога
        dialog.window?.setBackgroundDrawableResource(android.R.color.black)
        // After show() the input is in a visible window, so the focus request and keyboard call
        // below act on it.
        dialog.show()
        
        // Устанавливаем фокус на поле ввода и показываем клавиатуру
        dialogBinding.thresholdInput.apply {
            requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.showSoftInput(this, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            // Selecting the prefilled value means the first keystroke replaces it.
            selectAll()
        }
    }
    
    /**
     * Edits the key in a dialog that keeps the input to at most 6 characters in upper case, and
     * stores it straight to prefs on Save, independently of saveSettings.
     */
    private fun showApiKeyDialog() {
        val dialogBinding = DialogApiKeyBinding.inflate(LayoutInflater.from(this))
        val savedKey = prefs.getString("api_key", "")
        
        dialogBinding.apiKeyInput.setText(savedKey)
        
        // Настраиваем фильтр ввода
        dialogBinding.apiKeyInput.apply {
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Ограничиваем длину ввода до 6 символов
                    if (s?.length ?: 0 > 6) {
                        // Characters past the sixth are cut off, e.g. a pasted 8-character text
                        // keeps only its first 6.
                        s?.delete(6, s.length)
                    }
                    // Преобразуем вводимые символы в верхний регистр
                    val upperCase = s.toString().uppercase()
                    if (upperCase != s.toString()) {
                        // setText inside afterTextChanged fires this watcher again; on that pass
                        // the text is already upper case, so the loop stops. setSelection keeps
                        // the cursor at the end.
                        setText(upperCase)
                        setSelection(upperCase.length)
                    }
                }
            })
        }
        
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog)
            .setTitle("API ключ")
            .setView(dialogBinding.root)
            .setPositiveButton("Сохранить") { _, _ ->
                val newKey = dialogBinding.apiKeyInput.text.toString().trim()
                // The watcher caps the length but allows shorter input, so the length is checked
                // here after trimming; e.g. "AB12" is rejected with the 6-character toast.
                if (newKey.isEmpty()) {
                    Toast.makeText(this, "API ключ не может быть пустым", Toast.LENGTH_SHORT).show()
                } else if (newKey.length != 6) {
                    Toast.makeText(this, "API ключ должен быть 6 символов", Toast.LENGTH_SHORT).show()
                } else {
                    binding.apiKeyDisplay.setText(newKey)
                    // Written immediately, so the key survives even if the user then leaves with
                    // Cancel; saveSettings relies on reading it from prefs.
                    prefs.edit().putString("api_key", newKey).apply()
                    Toast.makeText(this, "API ключ сохранен", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Отмена", null)
            .create()
        
        // Устанавливаем черный фон для окна диалога
        dialog.window?.setBackgroundDrawableResource(android.R.color.black)
        dialog.show()
        
        // Устанавливаем фокус на поле ввода и показываем клавиатуру
        dialogBinding.apiKeyInput.apply {
            requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.showSoftInput(this, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            selectAll()
        }
    }
    
    // Очистка всех исторических данных с подтверждением
    private fun clearAllData() {
        // Nothing is removed unless the user confirms, and settings in prefs are left as they are.
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog)
            .setTitle("Очистить все данные")
            .setMessage("Вы уверены, что хотите удалить все исторические данные? Это действие нельзя отменить.")
            .setPositiveButton("Очистить") { _, _ ->
                // Очищаем историю глюкозы
                val historyManager = GlucoseHistoryManager(this)
                historyManager.clearAllData()
                
                Toast.makeText(this, "Все данные очищены", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}
