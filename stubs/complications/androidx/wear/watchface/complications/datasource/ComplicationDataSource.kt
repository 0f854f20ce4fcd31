/*
 * Stand-in for the Wear OS complications data source library
 * (androidx.wear.watchface.complications.datasource), which no registry here serves. The watch face
 * host is not rebuilt: it (or a test acting for it) calls getPreviewData and onComplicationRequest
 * of the service, and requestUpdateAll sends a broadcast naming the data source that asked.
 */
package androidx.wear.watchface.complications.datasource

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType

class ComplicationRequest(val complicationType: ComplicationType)

abstract class SuspendingComplicationDataSourceService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    abstract fun getPreviewData(type: ComplicationType): ComplicationData?

    abstract suspend fun onComplicationRequest(request: ComplicationRequest): ComplicationData?
}

interface ComplicationDataSourceUpdateRequester {
    fun requestUpdateAll()

    companion object {
        const val ACTION_REQUEST_UPDATE_ALL = "stubs.complications.ACTION_REQUEST_UPDATE_ALL"
        const val EXTRA_DATA_SOURCE = "data_source"

        fun create(context: Context, dataSource: ComponentName): ComplicationDataSourceUpdateRequester =
            object : ComplicationDataSourceUpdateRequester {
                override fun requestUpdateAll() {
                    context.sendBroadcast(Intent(ACTION_REQUEST_UPDATE_ALL).putExtra(EXTRA_DATA_SOURCE, dataSource))
                }
            }
    }
}
