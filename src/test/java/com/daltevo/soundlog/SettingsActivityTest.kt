/*
 * Tests SettingsActivity through its widgets. Create file must start a text/plain
 * ACTION_CREATE_DOCUMENT picker titled data.txt; the chosen uri must appear on screen and its
 * write grant be persisted. Pressing back must save the switch, the uri, confidence and classes,
 * and finish the screen. Logging is stored off when no file was chosen, a cancelled picker shows
 * an error text, and a field that holds no number keeps its last value. JUnit builds a new
 * instance for each test, so each test starts from a fresh activity.
 */
package com.daltevo.soundlog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private val prefs = SharedPreferencesHelper(activity)
    /**
     * Only used as the picker's answer; no document behind it is ever opened.
     */
    private val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Adata.txt")

    /** Presses Create file and answers the document picker with [result]. */
    private fun createFile(resultCode: Int, result: Intent?) {
        activity.findViewById<Button>(R.id.buttonCreateFile).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("text/plain", picker.intent.type)
        assertEquals("data.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        // Robolectric does not run the picker, so its answer is delivered to the activity by hand.
        shadowOf(activity).receiveResult(picker.intent, resultCode, result)
    }

    @Test
    fun backSavesWhatTheScreenWasGiven() {
        activity.findViewById<Switch>(R.id.switchEnableLog).isChecked = true
        createFile(Activity.RESULT_OK, Intent().setData(document))
        assertEquals(document.toString(), activity.findViewById<TextView>(R.id.textViewContentUri).text.toString())
        // The returned uri must be persisted with write access.
        assertTrue(activity.contentResolver.persistedUriPermissions.any { it.uri == document && it.isWritePermission })
        activity.findViewById<EditText>(R.id.editTextNumberConfidence).setText("40")
        activity.findViewById<EditText>(R.id.editTextNumberClasses).setText("3")

        activity.onBackPressed()

        assertEquals("Settings saved...", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("enableLog", false))
        assertEquals(document.toString(), prefs.getString("contentUri", ""))
        assertEquals(40, prefs.getInt("confidence", 0))
        assertEquals(3, prefs.getInt("classes", 5))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loggingIsSavedOffWithoutAFile() {
        activity.findViewById<Switch>(R.id.switchEnableLog).isChecked = true
        // The switch is on but no file was chosen, so the saved value must be false.
        activity.onBackPressed()
        assertFalse(prefs.getBoolean("enableLog", true))
    }

    @Test
    fun aCancelledPickerIsAFileCreationError() {
        createFile(Activity.RESULT_CANCELED, null)
        // A cancelled picker delivers "" and the screen shows this error text in place of a uri.
        assertEquals("File Creation Error", activity.findViewById<TextView>(R.id.textViewContentUri).text.toString())
    }

    @Test
    fun textThatIsNoNumberKeepsTheLastValue() {
        val confidence = activity.findViewById<EditText>(R.id.editTextNumberConfidence)
        confidence.setText("40")
        // Clearing the field leaves 40 saved, so only text that parses as a number replaces the
        // value.
        confidence.setText("")
        activity.onBackPressed()
        assertEquals(40, prefs.getInt("confidence", 0))
    }
}
