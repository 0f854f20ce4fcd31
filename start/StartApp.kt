/*
 * The start (not a test; it asserts nothing): runs the glucose server stand-in from stubs/ on a free
 * localhost port with the sample entries (their times moved so that the newest is a minute old),
 * then, under Robolectric as the app's host, stores the API key through the settings screen's key
 * dialog, launches the launcher activity named in the manifest, lets it fetch, prints what the main
 * screen shows and saves a screenshot of it to target/main-screen.png.
 */
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dialightwear.R
import com.example.dialightwear.SettingsActivity
import com.google.gson.JsonParser
import glucoseserver.GlucoseServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.system.exitProcess

/**
 * Native graphics draws real pixels. The qualifiers give a 320 by 480 dp screen at xhdpi, two
 * pixels per dp, for the screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // Paths are relative to the working directory, which must hold stubs/ and an existing
        // target/ folder.
        val entries = JsonParser.parseString(File("stubs/glucose-server/entries.json").readText()).asJsonArray
        // Moves the newest entry to a minute old while keeping the gaps. With now N and newest T,
        // each mills gains N - 60000 - T.
        val shift = System.currentTimeMillis() - 60_000 - entries.maxOf { it.asJsonObject["mills"].asLong }
        entries.forEach { it.asJsonObject.addProperty("mills", it.asJsonObject["mills"].asLong + shift) }
        val entriesFile = File("target/start-entries.json").apply { writeText(entries.toString()) }
        // Port 0 lets the system pick a free port, read back through port().
        val server = GlucoseServer(0, entriesFile.toPath(), API_KEY).apply { start() }
        // Set before any activity is built, ahead of the app's first request.
        System.setProperty("dialight.base_url", "http://localhost:${server.port()}/")
        println("Glucose server stand-in on http://localhost:${server.port()}/ serving ${entries.size()} entries")

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<TextView>(R.id.apiKeyButton)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Typed in lowercase; the key dialog stores it uppercased, matching API_KEY.
        dialog.findViewById<EditText>(R.id.apiKeyInput)!!.setText(API_KEY.lowercase())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the button posted, so the key is stored and shown before the next step.
        idle()
        println("API key stored through the key dialog: ${settings.findViewById<TextView>(R.id.apiKeyDisplay)!!.text}")

        val app = RuntimeEnvironment.getApplication()
        // The activity is the one the manifest marks as launcher, loaded by class name.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val main = Robolectric.buildActivity(launcher, launch).setup().get()
        val text = { id: Int -> main.findViewById<TextView>(id)!!.text.toString() }
        // Polls for up to 15 seconds until the last update starts with a tick and the 24-hour
        // average is filled. On timeout it goes on and prints whatever is shown.
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline &&
            !(text(R.id.lastUpdateTime).startsWith("✓") && text(R.id.stats24hAverage) != "--")) {
            idle()
            // Sleeps between idles so that work on other threads can progress.
            Thread.sleep(50)
        }

        println("Launched ${launcher.simpleName}; the main screen shows:")
        println("  glucose  ${text(R.id.glucoseValue)} ${text(R.id.glucoseTrend)}  delta ${text(R.id.glucoseDelta)}")
        println("  updated  ${text(R.id.lastUpdateTime)}")
        println("  24 h     average ${text(R.id.stats24hAverage)}, range ${text(R.id.stats24hRange)}")
        // A list without an adapter counts as zero items.
        println("  hourly   ${main.findViewById<RecyclerView>(R.id.historyRecyclerView)!!.adapter?.itemCount ?: 0} item(s)")

        val root = main.window.decorView
        // The bitmap takes the decor view's laid-out size, so drawing the whole view captures the
        // screen as shown.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value 100 has no effect.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/main-screen.png")
        server.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        const val API_KEY = "DEMO42"

        @JvmStatic
        fun main(args: Array<String>) {
            // Runs the class through JUnit so that Robolectric hosts the app, prints each
            // failure's trace, and exits with 0 on success and 1 otherwise.
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            // exitProcess ends the JVM even if non-daemon threads are still running.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
