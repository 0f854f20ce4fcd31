package com.example.dialightwear

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun screensStart() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("--", main.findViewById<android.widget.TextView>(R.id.glucoseValue)!!.text.toString())
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("3.9", settings.findViewById<android.widget.TextView>(R.id.lowThresholdValue)!!.text.toString())
    }
}
