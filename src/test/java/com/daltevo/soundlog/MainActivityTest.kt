/*
 * Drives MainActivity as a user would. It launches the screen through the app's launch intent and
 * presses Start, which requests the microphone; granting it starts runs whose rows fill the table,
 * and Stop ends them. A refused microphone starts nothing, and the menu opens the settings and log
 * screens. Each test builds its own activity and result collector.
 */
package com.daltevo.soundlog

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // This also confirms that MainActivity is the activity the launcher opens.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun cell(table: TableLayout, row: Int, column: Int) =
        ((table.getChildAt(row) as TableRow).getChildAt(column) as TextView).text.toString()

    @Test
    fun startShowsRowsComputedFromTheAudioAndStopEndsTheRuns() {
        val activity = launch()
        val button = activity.findViewById<Button>(R.id.buttonStartStop)
        val table = activity.findViewById<TableLayout>(R.id.tableLayout)
        val results = TestAudio.Results(activity)
        TestAudio.feed(0.5f)

        button.performClick()
        // No permission is granted up front, so the first click must lead to a request that
        // includes the microphone.
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        TestAudio.answerPermissions(activity, PackageManager.PERMISSION_GRANTED)
        // The label reads Stop only after onRequestPermissionsResult has started listening.
        assertEquals("Stop", button.text.toString())

        results.await(2)
        // The header plus the two lines of the latest run; earlier rows are replaced.
        assertEquals(3, table.childCount)
        assertEquals("Noise", cell(table, 1, 2))
        assertEquals("84.95", cell(table, 1, 3))
        assertEquals("Silence", cell(table, 2, 2))

        button.performClick()
        assertEquals("Start", button.text.toString())
        // Int.MAX_VALUE is never reached, so each await waits the full time. Equal counts after
        // 300 ms and after another 700 ms mean no run arrived after Stop.
        val runs = results.await(Int.MAX_VALUE, 300).size
        assertEquals(runs, results.await(Int.MAX_VALUE, 700).size)
    }

    @Test
    fun refusedMicrophoneStartsNothing() {
        val activity = launch()
        val button = activity.findViewById<Button>(R.id.buttonStartStop)
        val results = TestAudio.Results(activity)
        TestAudio.feed(0.5f)

        button.performClick()
        TestAudio.answerPermissions(activity, PackageManager.PERMISSION_DENIED)

        assertEquals("Start", button.text.toString())
        // No broadcast may arrive within 700 ms after the refusal.
        assertTrue(results.await(1, 700).isEmpty())
        // The main looper is drained so that any pending delivery would have reached the table;
        // only the header may remain.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.findViewById<TableLayout>(R.id.tableLayout).childCount)
    }

    @Test
    fun menuOpensSettingsAndLogView() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        // nextStartedActivity consumes the intent it returns, so the next check sees only the log
        // view.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        shadowOf(activity).clickMenuItem(R.id.action_logview)
        assertEquals(LogViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
