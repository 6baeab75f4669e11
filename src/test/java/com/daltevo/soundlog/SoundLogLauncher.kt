/*
 * Starts the app under Robolectric in a single test. It finds the launcher activity by class name
 * from the package's launch intent and drives Start and Stop over three runs with the microphone
 * granted. It then prints the table and draws the window into a PNG. Native graphics mode makes
 * drawing the decor view produce real pixels instead of an empty bitmap.
 */
package com.daltevo.soundlog

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (README's start command; not part of the default test run):
 * opens the launcher activity, allows the microphone, presses Start with a tone playing, prints the
 * rows on screen and saves the screen to target/soundlog-main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SoundLogLauncher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        val results = TestAudio.Results(activity)
        TestAudio.feed(0.5f)

        activity.findViewById<Button>(R.id.buttonStartStop).performClick()
        TestAudio.answerPermissions(activity, PackageManager.PERMISSION_GRANTED)
        // Three broadcasts arrive before Stop, so the table shows the rows of the latest run.
        results.await(3)
        activity.findViewById<Button>(R.id.buttonStartStop).performClick()

        val table = activity.findViewById<TableLayout>(R.id.tableLayout)
        // Row 0, the header, prints first; each row's cells are joined with " | ".
        for (i in 0 until table.childCount) {
            val row = table.getChildAt(i) as TableRow
            println((0 until row.childCount).joinToString(" | ") { (row.getChildAt(it) as TextView).text })
        }
        val root = activity.window.decorView
        // createBitmap throws if the decor view has zero width or height, so this relies on setup
        // having laid out the window.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory and the target folder must already exist;
        // the quality value has no effect for lossless PNG.
        File("target/soundlog-main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/soundlog-main.png")
    }
}
