/*
 * Shows the lines of a user-chosen log file in a searchable list, with a share action and a native
 * ad; the file is read through a content URI saved in the AppPrefs store. onCreate reads the whole
 * file once into lines, copies it to originalLines and binds the adapter; search then refills the
 * adapter from that copy. The share menu item and the empty-URI warning both depend on
 * contentUriString, which onCreate sets from preferences. onStart requests an ad each time the
 * screen becomes visible, and onDestroy releases the last one shown.
 */
package com.daltevo.soundlog

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.SearchView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import java.io.BufferedReader
import java.io.InputStreamReader

class LogViewActivity : AppCompatActivity() {
    private lateinit var listView: ListView
    private lateinit var searchView: SearchView
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * This is the adapter's backing list; filtering clears and refills it, so it holds only the
     * matching lines.
     */
    private var lines: MutableList<String> = mutableListOf()
    /**
     * An empty value means no log file has been chosen; both the share action and loading check
     * for this.
     */
    private var contentUriString : String = ""
    private var originalLines: MutableList<String> = mutableListOf()
    private var nativeAd: NativeAd? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.log_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.itemId) {
            R.id.action_share -> {
                // Without a saved URI there is nothing to attach, so the share intent is not
                // built.
                if(contentUriString.isEmpty()){
                    Toast.makeText(applicationContext, "No Log File exists. Create file in settings!", Toast.LENGTH_LONG).show()
                } else {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    // The file is sent as an attached stream URI rather than as inline text, so
                    // the receiving app reads it through that URI.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(contentUriString))
                    startActivity(
                        Intent.createChooser(
                            shareIntent,
                            "Share Log File"
                        )
                    )
                    Toast.makeText(applicationContext, "Share log file", Toast.LENGTH_LONG)
                        .show()
                }
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }


    override fun onStart() {
        super.onStart()

        // This runs in onStart, so SDK setup and a new ad request happen each time the screen
        // becomes visible again, not only once. The ad it replaces is destroyed.
        MobileAds.initialize(this) { }
        val adLoader: AdLoader = AdLoader.Builder(this, resources.getString(R.string.admob_native))
            .forNativeAd { ad: NativeAd ->
                val styles = NativeTemplateStyle.Builder()
                    .withMainBackgroundColor(ColorDrawable(Color.BLACK)).build()
                val template: TemplateView = findViewById(R.id.my_template)
                // Destroying the previous ad before storing the new one keeps at most one native
                // ad held by this screen.
                nativeAd?.destroy()
                nativeAd = ad
                template.setNativeAd(ad)
            }.build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    override fun onDestroy() {
        // Releases the ad currently shown; earlier ads were destroyed as they were replaced.
        nativeAd?.destroy()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_view)

        listView = findViewById(R.id.listView)
        searchView = findViewById(R.id.searchView)

        val toolbar: MaterialToolbar = findViewById(R.id.logViewToolbar)
        setSupportActionBar(toolbar)

        val sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // The empty-string default marks the case where no file has been created, which is handled
        // below.
        contentUriString = sharedPreferences.getString("contentUri", "")!!

        if(contentUriString.isEmpty()){
            Toast.makeText(applicationContext,"No Log File exists. Create file in settings!", Toast.LENGTH_LONG).show()
        }

        try {
            // The read is attempted even for an empty URI; any failure lands in the catch and
            // leaves lines holding whatever was read before it.
            val inputStream = contentResolver.openInputStream(Uri.parse(contentUriString))
            val reader = BufferedReader(InputStreamReader(inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                lines.add(line!!)
            }
            reader.close()
            inputStream?.close()
        } catch (e: Exception) {
            e.printStackTrace()
            // A chosen file that can't be read is reported instead of shown as an empty log.
            if (contentUriString.isNotEmpty()) {
                Toast.makeText(applicationContext, "Log file can't be read. Select one in settings!", Toast.LENGTH_LONG).show()
            }
        }

        // The copy is taken before the adapter is bound, because adapter.clear() in filterList
        // empties lines itself.
        originalLines.addAll(lines)

        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, lines)
        listView.adapter = adapter

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                filterList(newText)
                return false
            }
        })
    }

    private fun filterList(filterText: String) {
        // This is a case-insensitive substring match against the full copy: "err" keeps a line
        // containing "ERROR", and an empty query matches every line, restoring the unfiltered log.
        val filteredList = originalLines.filter {it.contains(filterText, true)}

        adapter.clear()
        adapter.addAll(filteredList)
        adapter.notifyDataSetChanged()
    }
}
