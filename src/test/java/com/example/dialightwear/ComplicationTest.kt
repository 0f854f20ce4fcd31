/*
 * Calls GlucoseComplicationProviderService directly for short text, long text and ranged value
 * data, after storing the last reading in the preferences it reads. Each helper casts the answer
 * to the kind it requested. A service that returns another kind of data therefore fails with a
 * ClassCastException rather than with an assertion.
 */
package com.example.dialightwear

import android.content.ComponentName
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.LongTextComplicationData
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceUpdateRequester
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComplicationTest {
    /**
     * The service is built and created on first use in each test. onComplicationRequest is a
     * suspend call, so request blocks until it returns.
     */
    private val service by lazy { Robolectric.buildService(GlucoseComplicationProviderService::class.java).create().get() }

    private fun request(type: ComplicationType) = runBlocking { service.onComplicationRequest(ComplicationRequest(type)) }
    private fun short() = request(ComplicationType.SHORT_TEXT) as ShortTextComplicationData
    private fun long() = request(ComplicationType.LONG_TEXT) as LongTextComplicationData
    private fun ranged() = request(ComplicationType.RANGED_VALUE) as RangedValueComplicationData

    /**
     * Stores the value, the direction and the time. FortyFiveUp is expected to show as ↗ in text
     * and as ic_arrow_forty_five_up in the ranged image.
     */
    private fun store(glucose: Float, minutesOld: Int) = prefs.edit().putFloat("last_glucose", glucose)
        .putString("last_direction", "FortyFiveUp").putLong("last_timestamp", minutesAgo(minutesOld)).commit()

    @Test
    fun freshReadingInAllThreeKinds() {
        // A reading one minute old counts as fresh. The tap action must open MainActivity with the
        // OPEN_FROM_COMPLICATION action, which the screen answers with its own toast.
        store(7.5f, 1)
        val short = short()
        assertEquals("7.5", short.text.toString())
        assertEquals("↗", short.title.toString())
        val tap = shadowOf(short.tapAction).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("OPEN_FROM_COMPLICATION", tap.action)

        assertEquals("7.5 ↗", long().text.toString())
        assertEquals("Глюкоза", long().title.toString())

        val ranged = ranged()
        // A value of 7.5 sits at 50 on a gauge that runs from 0 to 100.
        assertEquals(50f, ranged.value, 0.01f)
        assertEquals(100f, ranged.max)
        assertEquals("7.5", ranged.text.toString())
        assertEquals(R.drawable.ic_arrow_forty_five_up, ranged.monochromaticImage!!.image.resId)
    }

    @Test
    fun missingOrOldReadingShowsExclamation() {
        // With nothing stored, and with a reading six minutes old, every kind shows the error
        // form: an exclamation mark, no trend title or image, and an empty gauge.
        assertEquals("!", short().text.toString())
        assertNull(short().title)

        store(7.5f, 6)
        assertEquals("! Нет данных", long().text.toString())
        assertEquals(0f, ranged().value)
        assertNull(ranged().monochromaticImage)
    }

    @Test
    fun gaugeIsClampedAndPreviewIsASample() {
        // Values beyond either end of the gauge are held at 100 and 0.
        store(15f, 1)
        assertEquals(100f, ranged().value)
        store(2.5f, 1)
        assertEquals(0f, ranged().value)

        // Preview data is a fixed sample and does not come from the stored reading.
        val preview = service.getPreviewData(ComplicationType.SHORT_TEXT) as ShortTextComplicationData
        assertEquals("5.6", preview.text.toString())
        assertEquals("↗", preview.title.toString())
    }

    @Test
    fun updateAllAsksTheHostToRefresh() {
        // updateAll must broadcast ACTION_REQUEST_UPDATE_ALL and name this service as the data
        // source. That broadcast is how the watch face host learns to request fresh data.
        GlucoseComplicationProviderService.updateAll(app)
        val request = shadowOf(app).broadcastIntents
            .single { it.action == ComplicationDataSourceUpdateRequester.ACTION_REQUEST_UPDATE_ALL }
        assertEquals(
            ComponentName(app, GlucoseComplicationProviderService::class.java),
            request.getParcelableExtra(ComplicationDataSourceUpdateRequester.EXTRA_DATA_SOURCE, ComponentName::class.java)
        )
    }
}
