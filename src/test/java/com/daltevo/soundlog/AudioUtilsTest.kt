/*
 * Robolectric tests that run AudioUtils end to end on fed audio and inspect the broadcast lines
 * split on '#': the count is field 0, the label field 2 and the score field 3. Each test has its
 * own AudioUtils with the classifier already initialised, changes at most one setting, and then
 * listens one or more times.
 */
package com.daltevo.soundlog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioUtilsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * One instance per test; settings changed on it carry over to every later listen call in the
     * same test.
     */
    private val audioUtils = AudioUtils(app).apply { initClassifier() }

    /** Listens until [runs] broadcasts arrived (or [millis] passed) and returns their lines' fields. */
    private fun listen(amplitude: Float, runs: Int, millis: Long = 5000): List<List<List<String>>> {
        val results = TestAudio.Results(app)
        TestAudio.feed(amplitude)
        audioUtils.startAudioClassification()
        results.await(runs, millis)
        audioUtils.stopAudioClassification()
        results.await(Int.MAX_VALUE, 100) // lets a run in flight end before the next listen
        // More broadcasts than requested may have arrived before stop, so only the first runs are
        // kept.
        return results.lines.take(runs).map { lines -> lines.map { it.split("#") } }
    }

    private fun labels(run: List<List<String>>) = run.map { it[2] }

    @Test
    fun reportsLabelsAndScoresComputedFromTheAudio() {
        val tone = listen(0.5f, 1)[0]
        assertEquals(listOf("Noise", "Silence"), labels(tone))
        assertEquals("84.95", tone[0][3])
        assertEquals("15.05", tone[1][3])

        // The stand-in's score threshold drops "Noise" at 0.
        val silence = listen(0f, 1)[0]
        assertEquals(listOf("Silence"), labels(silence))
        assertEquals("100.00", silence[0][3])
    }

    @Test
    fun confidenceIsAWholePercent() {
        // 50 keeps Noise at 84.95 but drops Silence at 15.05, which shows the threshold is
        // compared on the percent scale.
        audioUtils.setConfidence(50)
        assertEquals(listOf("Noise"), labels(listen(0.5f, 1)[0]))
        audioUtils.setConfidence(90)
        // At 90 neither score passes, and the test expects no broadcast at all within 800 ms
        // rather than an empty one.
        assertTrue(listen(0.5f, 1, 800).isEmpty())
    }

    @Test
    fun classesCapsTheCategoriesLookedAt() {
        audioUtils.setClasses(1)
        assertEquals(listOf("Noise"), labels(listen(0.5f, 1)[0]))
    }

    @Test
    fun aLabelSetKeepsOnlyItsLabels() {
        audioUtils.setSelectedLabels(setOf("Silence"))
        assertEquals(listOf("Silence"), labels(listen(0.5f, 1)[0]))
    }

    @Test
    fun countRisesOncePerRunWithMatches() {
        val runs = listen(0.5f, 2)
        // Both lines of a run carry the same count: 2 in the first run and 3 in the second.
        assertEquals(listOf("2", "2"), runs[0].map { it[0] })
        assertEquals(listOf("3", "3"), runs[1].map { it[0] })
    }
}
