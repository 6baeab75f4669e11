/*
 * Main screen: a Start/Stop button drives listening through AudioUtils, and the results arrive as
 * local broadcasts that rebuild a table. onCreate creates AudioUtils and initialises its
 * classifier once, then registers the receiver. onResume pushes the stored settings into
 * AudioUtils every time the screen returns, so changes made on the settings screen apply to the
 * next run. A press on Start first requests any missing microphone or notification permission, and
 * onRequestPermissionsResult then starts listening if the microphone was granted. The listening
 * flag mirrors the button label and decides what the next press does. onDestroy stops listening
 * and unregisters the receiver.
 */
package com.daltevo.soundlog

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.appbar.MaterialToolbar

class MainActivity : AppCompatActivity() {

    private lateinit var audioUtils: AudioUtils
    private lateinit var prefsHelper: SharedPreferencesHelper
    private lateinit var buttonStartStop: Button
    private lateinit var tableLayout: TableLayout
    private var listening = false

    /**
     * A broadcast without the results extra is treated as "", which clears every row below the
     * header.
     */
    private val resultsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showResults(intent.getStringExtra(AudioUtils.EXTRA_RESULTS) ?: "")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar: MaterialToolbar = findViewById(R.id.mainToolBar)
        setSupportActionBar(toolbar)
        buttonStartStop = findViewById(R.id.buttonStartStop)
        tableLayout = findViewById(R.id.tableLayout)

        prefsHelper = SharedPreferencesHelper(this)
        audioUtils = AudioUtils(this)
        // Done once, before any start, so each startAudioClassification call reuses the same
        // classifier.
        audioUtils.initClassifier()

        buttonStartStop.setOnClickListener {
            if (listening) {
                stopListening()
            } else {
                val missing = missingPermissions()
                if (missing.isEmpty()) {
                    startListening()
                } else {
                    ActivityCompat.requestPermissions(this, missing, REQUEST_PERMISSIONS)
                }
            }
        }
        // The receiver stays registered from onCreate until onDestroy, so the table keeps updating
        // while the screen is paused or hidden.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(resultsReceiver, IntentFilter(AudioUtils.ACTION_COUNT_UPDATED))
    }

    override fun onResume() {
        super.onResume()
        // Settings saved since the last visit apply to the next runs.
        audioUtils.setEnableLog(prefsHelper.getBoolean("enableLog", false))
        try {
            audioUtils.setContentUri(prefsHelper.getString("contentUri", ""))
        } catch (e: Exception) {
            // A document that is gone is reported by AudioUtils on the next run.
            Log.e("MainActivity", "Log file can't be opened: ${e.message}")
        }
        // Defaults when nothing is saved: logging off, no document, confidence 0 and 5 classes.
        audioUtils.setConfidence(prefsHelper.getInt("confidence", 0))
        audioUtils.setClasses(prefsHelper.getInt("classes", 5))
        audioUtils.setSelectedLabels(prefsHelper.getSelectedLabels())
    }

    override fun onDestroy() {
        // This runs even if listening never started, because stopAudioClassification is called
        // without checking the flag.
        stopListening()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultsReceiver)
        super.onDestroy()
    }

    private fun missingPermissions(): Array<String> {
        val needed = mutableListOf(Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS exists only from API 33; on older platforms only the microphone is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Only permissions not yet granted are returned; an empty array lets the click start
        // listening directly.
        return needed.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
    }

    /**
     * The code reads the current grant state, not grantResults, so a granted microphone with
     * refused notifications still starts listening.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Listening needs the microphone; the notification permission is not required for it.
        if (requestCode == REQUEST_PERMISSIONS &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        ) {
            startListening()
        }
    }

    private fun startListening() {
        audioUtils.startAudioClassification()
        listening = true
        buttonStartStop.text = "Stop"
    }

    private fun stopListening() {
        audioUtils.stopAudioClassification()
        listening = false
        buttonStartStop.text = "Start"
    }

    private fun showResults(results: String) {
        // Row 0 is the header; each broadcast replaces the rows under it.
        tableLayout.removeViews(1, tableLayout.childCount - 1)
        // Blank lines, such as the one after a trailing newline, are skipped. "a#b#c" becomes one
        // row with three cells, one per '#'-separated field, in order.
        results.lines().filter { it.isNotEmpty() }.forEach { line ->
            val row = TableRow(this)
            line.split("#").forEach { field ->
                row.addView(TextView(this).apply { text = field })
            }
            tableLayout.addView(row)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both known items start a screen and report the click as handled by returning true;
            // other items go to the superclass.
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.action_logview -> startActivity(Intent(this, LogViewActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    companion object {
        const val REQUEST_PERMISSIONS = 1
    }
}
