/*
 * A single test follows chosen labels from the settings screen to the classifier. It opens
 * LabelSelectActivity with the intent SettingsActivity started for a result, filters the list and
 * picks and removes chips. It then hands the result back to settings, saves by pressing back, and
 * checks that a newly built AudioUtils reports only the kept label. Each step depends on the one
 * before through the shared preferences and intents, so the order matters.
 */
package com.daltevo.soundlog

import android.app.Activity
import android.widget.Button
import android.widget.ListView
import android.widget.SearchView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LabelSelectActivityTest {

    @Test
    fun pickedLabelsReachTheClassifier() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.buttonSelectLabels).performClick()
        val request = shadowOf(settings).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(LabelSelectActivity::class.java, request.intent).setup().get()
        val list = picker.findViewById<ListView>(R.id.labelListView)
        val chips = picker.findViewById<ChipGroup>(R.id.chipGroup)
        val search = picker.findViewById<SearchView>(R.id.searchView)
        // Unfiltered, the list holds both labels, Noise first.
        assertEquals(listOf("Noise", "Silence"), (0 until list.count).map { list.getItemAtPosition(it) })

        // The upper-case query "SIL" still matches "Silence", so the filter ignores case.
        search.setQuery("SIL", false)
        assertEquals(listOf("Silence"), (0 until list.count).map { list.getItemAtPosition(it) })
        // Clicking the same item twice must leave a single chip, so a repeated pick adds no
        // duplicate.
        shadowOf(list).performItemClick(0)
        shadowOf(list).performItemClick(0)
        assertEquals(1, chips.childCount)
        search.setQuery("", false)
        shadowOf(list).performItemClick(0)
        // After Noise is picked, chip 0 is Noise; closing it leaves only the Silence chip.
        assertEquals("Noise", (chips.getChildAt(0) as Chip).text.toString())
        (chips.getChildAt(0) as Chip).performCloseIconClick()
        assertEquals(1, chips.childCount)

        // Back ends the picker, and the remaining chips come back as a string array list under the
        // preference key's name.
        picker.onBackPressed()
        val result = shadowOf(picker).resultIntent
        assertEquals(listOf("Silence"), result.getStringArrayListExtra("selectedYamnetLabels"))
        // Robolectric does not pass results between the two controllers, so the result is handed
        // back by hand.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, result)
        settings.onBackPressed()
        assertEquals(setOf("Silence"), SharedPreferencesHelper(settings).getSelectedLabels())

        val results = TestAudio.Results(settings)
        TestAudio.feed(0.5f)
        // No setSelectedLabels call is made here, so the Silence-only filter must come from the
        // saved preferences.
        val audioUtils = AudioUtils(settings.applicationContext).apply { initClassifier() }
        audioUtils.startAudioClassification()
        val lines = results.await(1)[0]
        audioUtils.stopAudioClassification()
        assertEquals(listOf("Silence"), lines.map { it.split("#")[2] })
    }
}
