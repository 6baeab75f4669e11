package com.daltevo.soundlog

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.sin

/** Feeds the microphone and collects what AudioUtils broadcasts, for the tests and the launcher. */
object TestAudio {

    /** From now on every read returns a 440 Hz sine of this amplitude at 16 kHz; 0 is silence. */
    fun feed(amplitude: Float) {
        // Shared by all reads, so the sine runs on across buffers without a phase jump.
        var phase = 0L
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInFloatArray(data: FloatArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    for (i in 0 until size) {
                        // One cycle spans 16000 / 440, about 36.4 samples.
                        data[offset + i] = amplitude * sin(2 * Math.PI * 440 * phase++ / 16000).toFloat()
                    }
                    return size
                }
            }
        }
    }

    /** Answers the permission request that pressing Start made, as a user would. */
    fun answerPermissions(activity: Activity, result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granted before the callback, so a permission check made there passes; a denial
            // grants nothing.
            shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    class Results(context: Context) {
        val lines = mutableListOf<List<String>>()
        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // trim keeps a trailing newline from adding an empty last line; a missing extra
                // throws.
                lines.add(intent.getStringExtra(AudioUtils.EXTRA_RESULTS)!!.trim().lines())
            }
        }

        init {
            LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver, IntentFilter(AudioUtils.ACTION_COUNT_UPDATED))
        }

        /** Runs the main looper until [count] broadcasts arrived or [millis] passed. */
        fun await(count: Int, millis: Long = 5000): List<List<String>> {
            val end = System.currentTimeMillis() + millis
            // Broadcasts are delivered only when the main looper idles; on timeout fewer than
            // count may return.
            while (lines.size < count && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            return lines
        }
    }
}
