/*
 * Checks that each PlatformApi wrapper reaches the platform call it wraps by reading the effect
 * back from the built object. A ContentInfo keeps its source, flags, link and extras, rounded
 * corners come back from WindowInsets, and a job is marked expedited.
 */
package com.example.dialightwear

import android.app.job.JobInfo
import android.content.ClipData
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import android.view.RoundedCorner
import android.view.WindowInsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformApiTest {
    @Test
    fun wrappersReachThePlatformCalls() {
        val clip = ClipData.newPlainText("label", "text")
        val builder = PlatformApi.newContentInfoBuilder(clip, ContentInfo.SOURCE_CLIPBOARD)
        PlatformApi.setContentFlags(builder, ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
        PlatformApi.setContentLinkUri(builder, Uri.parse("content://glucose/1"))
        PlatformApi.setContentExtras(builder, Bundle().apply { putString("key", "value") })
        val info = builder.build()
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, info.source)
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, info.flags)
        assertEquals("content://glucose/1", info.linkUri.toString())
        assertEquals("value", info.extras!!.getString("key"))

        // The two corners get different radii, 10 and 20, so swapping the top left and top right
        // lookups would fail.
        val insets = WindowInsets.Builder()
            .setRoundedCorner(RoundedCorner.POSITION_TOP_LEFT, RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 10, 10, 10))
            .setRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT, RoundedCorner(RoundedCorner.POSITION_TOP_RIGHT, 20, 90, 10))
            .build()
        assertEquals(10, PlatformApi.topLeftRoundedCorner(insets)!!.radius)
        assertEquals(20, PlatformApi.topRightRoundedCorner(insets)!!.radius)

        // JobInfo.Builder needs a component. The expedited state is read back from the built
        // JobInfo.
        val job = JobInfo.Builder(1, ComponentName(app, AlarmService::class.java))
        PlatformApi.makeExpedited(job)
        assertTrue(job.build().isExpedited)
    }
}
