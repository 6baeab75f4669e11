/*
 * Lets the user pick YAMNet labels from a searchable list read from the labels.txt asset, and
 * shows each pick as a removable chip. onCreate first restores the saved selection from the
 * AppPrefs store, then loads the asset lines, wires up list clicks and search filtering, and
 * finally draws chips for the restored picks. The selectedLabels set is the one piece of state
 * shared by list clicks, chip close buttons and saving. Only leaving through onBackPressed writes
 * the selection back to preferences and returns it to the caller as a result.
 */
package com.daltevo.soundlog

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.io.BufferedReader
import java.io.InputStreamReader

class LabelSelectActivity : AppCompatActivity() {

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var labelAdapter: ArrayAdapter<String>
    /**
     * This is the adapter's backing list, so filtering rewrites it; the full list lives in
     * originalLines.
     */
    private val yamnetLabels: MutableList<String> = mutableListOf()
    private var originalLines: MutableList<String> = mutableListOf()
    private val selectedLabels = mutableSetOf<String>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_label_select)

        val labelListView = findViewById<ListView>(R.id.labelListView)
        val chipGroup = findViewById<ChipGroup>(R.id.chipGroup)
        val searchView = findViewById<SearchView>(R.id.searchView)

        sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

        // Load selected labels from SharedPreferences
        loadSelectedLabelsFromPreferences()

        // Load YAMNet labels from assets
        loadYamnetLabelsFromAssets()
        // The snapshot is taken before the adapter exists, because clearing the adapter empties
        // yamnetLabels itself, and filtering needs the full set to search.
        originalLines.addAll(yamnetLabels)

        // Set up the ListView adapter
        labelAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, yamnetLabels)
        labelListView.adapter = labelAdapter

        labelListView.setOnItemClickListener { _, _, position, _ ->
            val selectedLabel = labelAdapter.getItem(position)
            selectedLabel?.let {
                // Picking a label that is already selected adds no second chip.
                if (!selectedLabels.contains(it)) {
                    selectedLabels.add(it)
                    addChipToGroup(it, chipGroup)
                }
            }
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean = false

            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null) {
                    filterList(newText)
                }
                return false
            }
        })



        // Restore existing chips for selected labels
        selectedLabels.forEach {
            addChipToGroup(it, chipGroup)
        }
    }

    private fun filterList(filterText: String) {
        // This is a case-insensitive substring match: "dog" keeps "Dog", and an empty query
        // matches every line, restoring the whole list.
        val filteredList = originalLines.filter {it.contains(filterText, true)}

        labelAdapter.clear()
        labelAdapter.addAll(filteredList)
        labelAdapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        // Save the selected labels to SharedPreferences
        saveSelectedLabelsToPreferences()

        // Pass the selected labels back to the caller
        val intent = Intent()
        intent.putStringArrayListExtra("selectedYamnetLabels", ArrayList(selectedLabels))
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    private fun loadSelectedLabelsFromPreferences() {
        // A null result means nothing was ever saved, which leaves the selection empty.
        val selectedLabelsSet = sharedPreferences.getStringSet("selectedYamnetLabels", null)
        if (selectedLabelsSet != null) {
            selectedLabels.addAll(selectedLabelsSet)
        }
    }

    private fun saveSelectedLabelsToPreferences() {
        val editor = sharedPreferences.edit()
        editor.putStringSet("selectedYamnetLabels", selectedLabels)
        editor.apply()
    }

    private fun loadYamnetLabelsFromAssets() {
        try {
            val inputStream = assets.open("labels.txt")
            val reader = BufferedReader(InputStreamReader(inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // Each line of the asset becomes one label; if reading fails partway, the lines
                // read so far stay in the list.
                yamnetLabels.add(line!!)
            }
            reader.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun addChipToGroup(label: String, chipGroup: ChipGroup) {
        val chip = Chip(this).apply {
            text = label
            isCloseIconVisible = true
            // Closing a chip also removes its label from the set, so the label is left out of the
            // next save.
            setOnCloseIconClickListener {
                selectedLabels.remove(label)
                chipGroup.removeView(this)
            }
        }
        // Index 0 puts the newest chip first, so restored chips appear in the reverse of the set's
        // iteration order.
        chipGroup.addView(chip, 0)  // Add to the beginning
    }

}
