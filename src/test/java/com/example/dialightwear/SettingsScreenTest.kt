/*
 * Drives SettingsActivity under Robolectric by clicking its views, setting its switches and
 * answering its dialogs, then checks what it shows, the toasts it posts and what it stores in
 * prefs. The screen is built lazily on first use, so prefs written before that are what it loads,
 * while reopen builds a fresh screen to show what was stored. Dialog answers go through
 * answerDialog or confirm, which press the positive button and run the main looper so that posted
 * work lands before the asserts. Stepping a threshold stores it at once. Radio choices and
 * switches are stored only by save or back, and cancel drops them.
 */
package com.example.dialightwear

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * Built on the first helper call, so a test can write prefs beforehand and the screen loads
     * them.
     */
    private val settings by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup().get() }

    private fun click(id: Int) = settings.findViewById<View>(id)!!.performClick()
    private fun text(id: Int) = settings.findViewById<TextView>(id)!!.text.toString()
    /**
     * True only for VISIBLE, so GONE and INVISIBLE both count as hidden.
     */
    private fun shown(id: Int, screen: SettingsActivity = settings) = screen.findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun reopen() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    /**
     * Sets the state directly instead of clicking, which still runs the button's change listener.
     */
    private fun check(id: Int, checked: Boolean = true) { settings.findViewById<CompoundButton>(id)!!.isChecked = checked }

    /** Types into the dialog that the click opened and presses its positive button. */
    private fun answerDialog(inputId: Int, input: String): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val field = dialog.findViewById<EditText>(inputId)!!
        field.setText(input)
        // Read back after setText, so the return shows what the field's input rules kept rather
        // than what was typed.
        val shown = field.text.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shown
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun apiKeyDialogStoresAGoodKeyAndRefusesOthers() {
        assertEquals("Нажмите для ввода", text(R.id.apiKeyDisplay))
        click(R.id.apiKeyButton)
        // A seven-character key typed in lowercase is expected back as six uppercase characters.
        assertEquals("AB12CD", answerDialog(R.id.apiKeyInput, "ab12cd9"))
        assertEquals("AB12CD", prefs.getString("api_key", null))
        assertEquals("AB12CD", text(R.id.apiKeyDisplay))

        // The displayed key opens the same dialog as the button.
        click(R.id.apiKeyDisplay)
        answerDialog(R.id.apiKeyInput, "")
        assertEquals("API ключ не может быть пустым", ShadowToast.getTextOfLatestToast())
        click(R.id.apiKeyButton)
        answerDialog(R.id.apiKeyInput, "xy1")
        assertEquals("API ключ должен быть 6 символов", ShadowToast.getTextOfLatestToast())
        // Both refused keys leave the stored one untouched.
        assertEquals("AB12CD", prefs.getString("api_key", null))
    }

    @Test
    fun thresholdButtonsStepAndClampAndStoreAtOnce() {
        // The default low threshold 3.9, which save stores unchanged in a later test, steps by 0.1
        // to 4.0.
        click(R.id.lowThresholdPlus)
        assertEquals("4.0", text(R.id.lowThresholdValue))
        assertEquals(4.0f, prefs.getFloat("low_threshold", 0f), 0.001f)
        // 45 more steps would give 8.5, but the value stops at the upper bound 8.0.
        repeat(45) { click(R.id.lowThresholdPlus) }
        assertEquals("8.0", text(R.id.lowThresholdValue))
        // 70 steps down from 8.0 would give 1.0, but the lower bound 2.0 holds.
        repeat(70) { click(R.id.lowThresholdMinus) }
        assertEquals("2.0", text(R.id.lowThresholdValue))

        // The high threshold starts at 10.0, so one step down shows 9.9.
        click(R.id.highThresholdMinus)
        assertEquals("9.9", text(R.id.highThresholdValue))
        assertEquals(9.9f, prefs.getFloat("high_threshold", 0f), 0.001f)
        // 60 steps down would reach 3.9 and 160 up would reach 21.0; the bounds 5.0 and 20.0 hold.
        repeat(60) { click(R.id.highThresholdMinus) }
        assertEquals("5.0", text(R.id.highThresholdValue))
        repeat(160) { click(R.id.highThresholdPlus) }
        assertEquals("20.0", text(R.id.highThresholdValue))
    }

    @Test
    fun thresholdDialogTakesACommaAndRefusesOutOfRange() {
        click(R.id.lowThresholdValue)
        // A comma is taken as the decimal separator, and the value is shown and stored with a dot.
        answerDialog(R.id.thresholdInput, "4,5")
        assertEquals("4.5", text(R.id.lowThresholdValue))
        assertEquals(4.5f, prefs.getFloat("low_threshold", 0f))

        click(R.id.lowThresholdValue)
        answerDialog(R.id.thresholdInput, "9")
        assertEquals("Допустимый диапазон: 2.0 - 8.0", ShadowToast.getTextOfLatestToast())
        click(R.id.highThresholdValue)
        answerDialog(R.id.thresholdInput, "4.9")
        assertEquals("Допустимый диапазон: 5.0 - 20.0", ShadowToast.getTextOfLatestToast())
        click(R.id.highThresholdValue)
        answerDialog(R.id.thresholdInput, "abc")
        assertEquals("Некорректное значение", ShadowToast.getTextOfLatestToast())
        assertEquals(4.5f, prefs.getFloat("low_threshold", 0f))
        // No high value was ever stored, so getFloat falls back to its default here.
        assertEquals(10.0f, prefs.getFloat("high_threshold", 10.0f))
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    fun underADecimalCommaLocaleButtonsStepTypedValuesStayAndSaveCloses() {
        assertEquals("ru", Locale.getDefault().language)
        repeat(2) { click(R.id.lowThresholdPlus) }
        assertEquals("4.1", text(R.id.lowThresholdValue))
        repeat(2) { click(R.id.highThresholdMinus) }
        assertEquals("9.8", text(R.id.highThresholdValue))
        repeat(2) { click(R.id.thresholdPlus) }
        assertEquals("4.0", text(R.id.thresholdValue))
        click(R.id.lowThresholdValue)
        answerDialog(R.id.thresholdInput, "4,5")
        assertEquals("4.5", text(R.id.lowThresholdValue))

        // Save needs a stored key, so one is written directly rather than through the dialog.
        prefs.edit().putString("api_key", "AB12CD").commit()
        click(R.id.saveButton)
        assertEquals("Настройки сохранены", ShadowToast.getTextOfLatestToast())
        assertTrue(settings.isFinishing)
        assertEquals(4.5f, prefs.getFloat("low_threshold", 0f))
        assertEquals(9.8f, prefs.getFloat("high_threshold", 0f), 0.001f)
        assertEquals(4.0f, prefs.getFloat("rapid_change_threshold_mmol", 0f))
        // A fresh screen loads the typed 4.5 back from prefs.
        assertEquals("4.5", reopen().findViewById<TextView>(R.id.lowThresholdValue)!!.text.toString())
    }

    @Test
    fun rapidChangeSettings() {
        // The rapid-change group stays hidden until its switch is on.
        assertFalse(shown(R.id.rapidChangeSettingsGroup))
        click(R.id.rapidChangeCheck)
        assertTrue(shown(R.id.rapidChangeSettingsGroup))
        click(R.id.thresholdPlus)
        assertEquals("3.5", text(R.id.thresholdValue))
        assertEquals(3.5f, prefs.getFloat("rapid_change_threshold_mmol", 0f))
        // Five more steps of 0.5 would reach 6.0, and nine down from 5.0 would reach 0.5; the
        // bounds 5.0 and 1.5 hold.
        repeat(5) { click(R.id.thresholdPlus) }
        assertEquals("5.0", text(R.id.thresholdValue))
        repeat(9) { click(R.id.thresholdMinus) }
        assertEquals("1.5", text(R.id.thresholdValue))

        prefs.edit().putString("api_key", "AB12CD").commit()
        // Rise stays on while fall is turned off, so save is expected to store the two switches
        // separately.
        check(R.id.rapidFallCheck, false)
        check(R.id.duration40)
        click(R.id.saveButton)
        assertTrue(prefs.getBoolean("rapid_change_monitoring_enabled", false))
        assertTrue(prefs.getBoolean("rapid_rise_enabled", false))
        assertFalse(prefs.getBoolean("rapid_fall_enabled", true))
        assertEquals(40, prefs.getInt("rapid_change_duration_minutes", 0))

        click(R.id.rapidChangeCheck)
        assertFalse(shown(R.id.rapidChangeSettingsGroup))
    }

    @Test
    fun snoozeVibrationAndStaleDataCheck() {
        prefs.edit().putString("api_key", "AB12CD").commit()
        check(R.id.snooze60)
        check(R.id.notificationVibration, false)
        check(R.id.oldDataThreshold120)
        // Stale-data checking is on by default; this click turns it off and hides its threshold
        // choices and label.
        click(R.id.oldDataCheck)
        assertFalse(shown(R.id.oldDataThresholdGroup))
        assertFalse(shown(R.id.oldDataThresholdLabel))
        click(R.id.saveButton)
        assertEquals(60, prefs.getInt("snooze_duration", 0))
        assertFalse(prefs.getBoolean("notification_vibration_enabled", true))
        assertFalse(prefs.getBoolean("old_data_check_enabled", true))
        // The chosen threshold is stored even with the check off.
        assertEquals(120, prefs.getInt("old_data_threshold_minutes", 0))

        // A screen built from the stored off state starts with the group and label hidden too.
        val storedOff = reopen()
        assertFalse(shown(R.id.oldDataThresholdGroup, storedOff))
        assertFalse(shown(R.id.oldDataThresholdLabel, storedOff))
        storedOff.findViewById<View>(R.id.oldDataCheck)!!.performClick()
        assertTrue(shown(R.id.oldDataThresholdLabel, storedOff))
        // Saved with the check back on, the next screen shows both again.
        storedOff.findViewById<View>(R.id.saveButton)!!.performClick()
        val storedOn = reopen()
        assertTrue(shown(R.id.oldDataThresholdGroup, storedOn))
        assertTrue(shown(R.id.oldDataThresholdLabel, storedOn))
    }

    @Test
    fun backgroundMonitoringWithoutNotificationsOffersTheirSettings() {
        // With the app's notifications off, turning background monitoring on is expected to open a
        // dialog and show the notification settings button.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        check(R.id.backgroundMonitoring)
        assertTrue(shown(R.id.notificationSettingsButton))
        // Confirming opens the app's notification settings and turns the switch back off, which
        // hides the button.
        confirm()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertFalse(settings.findViewById<CompoundButton>(R.id.backgroundMonitoring)!!.isChecked)
        assertFalse(shown(R.id.notificationSettingsButton))

        // The button itself opens the same settings page, naming this package.
        check(R.id.backgroundMonitoring)
        click(R.id.notificationSettingsButton)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(app.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun saveStoresAndStartsOrStopsMonitoring() {
        prefs.edit().putString("api_key", "AB12CD").commit()
        // Saving with monitoring on starts GlucoseMonitorService, schedules exactly one alarm,
        // stores the default low threshold 3.9 and closes the screen.
        check(R.id.backgroundMonitoring)
        click(R.id.saveButton)
        assertTrue(prefs.getBoolean("background_monitoring_enabled", false))
        assertEquals(3.9f, prefs.getFloat("low_threshold", 0f))
        assertEquals(GlucoseMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals("Настройки сохранены", ShadowToast.getTextOfLatestToast())
        assertTrue(settings.isFinishing)

        val again = reopen()
        // Turning monitoring off on a fresh screen and saving stops the service and leaves no
        // alarm scheduled.
        again.findViewById<CompoundButton>(R.id.backgroundMonitoring)!!.isChecked = false
        again.findViewById<View>(R.id.saveButton)!!.performClick()
        assertEquals(GlucoseMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun saveRefusesBadThresholdsOrNoKeyAndBackSaves() {
        // Save without a key is refused and the screen stays open.
        click(R.id.saveButton)
        assertEquals("Введите API ключ", ShadowToast.getTextOfLatestToast())
        assertFalse(settings.isFinishing)

        prefs.edit().putString("api_key", "AB12CD").commit()
        // Setting the text directly bypasses the step bounds. A low value of 10.0 lies outside
        // 2.0–8.0, and save refuses the thresholds.
        settings.findViewById<TextView>(R.id.lowThresholdValue)!!.text = "10.0"
        click(R.id.saveButton)
        assertEquals("Некорректные значения порогов", ShadowToast.getTextOfLatestToast())
        assertFalse(settings.isFinishing)

        settings.findViewById<TextView>(R.id.lowThresholdValue)!!.text = "4.2"
        check(R.id.snooze30)
        // Cancel closes without saving, so the snooze choice is lost.
        click(R.id.cancelButton)
        assertTrue(settings.isFinishing)
        assertFalse(prefs.contains("snooze_duration"))

        val again = reopen()
        again.findViewById<CompoundButton>(R.id.snooze30)!!.isChecked = true
        // Back, unlike cancel, saves before closing.
        again.onBackPressed()
        assertEquals(30, prefs.getInt("snooze_duration", 0))
        assertTrue(again.isFinishing)
    }

    @Test
    fun clearDataEmptiesTheHistoryAfterConfirmation() {
        val history = GlucoseHistoryManager(app)
        history.saveEntry(GlucoseHistoryManager.HistoryEntry(minutesAgo(5), 6.0f, 0f, "Flat"))
        // The first click only asks; the history is emptied after the confirmation.
        click(R.id.clearDataButton)
        assertEquals(1, history.getAllEntries().size)
        confirm()
        assertTrue(history.getAllEntries().isEmpty())
        assertEquals("Все данные очищены", ShadowToast.getTextOfLatestToast())
    }
}
