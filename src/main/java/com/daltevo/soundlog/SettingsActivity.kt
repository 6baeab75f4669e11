/*
 * Edits sound-logging settings (the log on/off switch, output file URI, confidence, class count
 * and selected labels) and keeps them in SharedPreferencesHelper. onCreate sets up the toolbar and
 * both helpers, binds the views, attaches listeners, then loads stored values into fields and
 * widgets. Listeners, FileManager callbacks and the label picker's result change only the
 * in-memory fields. Those fields are written back by savePrefs, which runs from onBackPressed, and
 * Up navigation is routed there too. onStart separately loads a native ad into the template view.
 */
package com.daltevo.soundlog

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.appbar.MaterialToolbar

class SettingsActivity : AppCompatActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var buttonSelectLabels: Button
    /**
     * Replaced wholesale when the label picker returns a list, and saved as-is in savePrefs; no
     * widget on this screen shows it.
     */
    private var selectedLabels: MutableSet<String> = mutableSetOf()
    private lateinit var buttonCreateFile: Button
    private lateinit var buttonSelectFile: Button
    lateinit var textViewContentUri: TextView
    private lateinit var switchEnableLog: Switch
    private lateinit var editTextNumberConfidence: EditText
    private lateinit var editTextNumberClasses: EditText
    private var enableLog: Boolean = false
    /**
     * An empty string means no output file; savePrefs treats that as logging switched off.
     */
    var contentUri: String = ""
    private var confidence: Int = 0
    /**
     * These defaults match the fallbacks passed to prefsHelper in readPrefs.
     */
    private var classes: Int = 5

    private lateinit var fileManager: FileManager
    private lateinit var prefsHelper: SharedPreferencesHelper
    private var nativeAd: NativeAd? = null
    /**
     * Lets onActivityResult tell the label picker's result apart, although FileManager is also
     * handed every result.
     */
    val REQUEST_CODE_LABEL_SELECT = 101


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        initToolBar()
        fileManager = FileManager(this)
        // Must exist before initGUI, because initGUI ends by calling readPrefs, which reads
        // through prefsHelper.
        prefsHelper = SharedPreferencesHelper(this)

        initGUI()
    }

    override fun onStart() {

        super.onStart()

        // Runs on every start, so returning to this screen requests a new native ad each time; the
        // ad it replaces is destroyed.
        MobileAds.initialize(this) {}
        val adLoaderBuilder = AdLoader.Builder(this, resources.getString(R.string.admob_native))
            .forNativeAd { ad: NativeAd ->
                val styles = NativeTemplateStyle.Builder().withMainBackgroundColor(ColorDrawable(Color.BLACK)).build()
                val nativeAdView = findViewById<TemplateView>(R.id.my_template)
                // Destroys the previously shown ad before the new one replaces it, so only one
                // loaded ad is held at a time.
                nativeAd?.destroy()
                nativeAd = ad

                nativeAdView.setNativeAd(ad)
            }
        val adLoader = adLoaderBuilder.build()

        adLoader.loadAd(AdRequest.Builder().build())


    }

    override fun onDestroy() {
        nativeAd?.destroy()
        super.onDestroy()
    }



    private fun initGUI() {
        switchEnableLog = findViewById(R.id.switchEnableLog)
        buttonCreateFile = findViewById(R.id.buttonCreateFile)
        buttonSelectFile = findViewById(R.id.buttonSelectFile)
        textViewContentUri = findViewById(R.id.textViewContentUri)
        editTextNumberConfidence = findViewById(R.id.editTextNumberConfidence)
        editTextNumberClasses = findViewById(R.id.editTextNumberClasses)
        buttonSelectLabels = findViewById(R.id.buttonSelectLabels)

        // Listeners are attached before readPrefs, so updateGUIonPrefs fires them. They write back
        // the same values, e.g. setText("5") parses to classes = 5, so the fields stay unchanged.
        initGUIListeners()
        readPrefs()

    }

    private fun readPrefs() {
        enableLog = prefsHelper.getBoolean("enableLog", false)
        contentUri = prefsHelper.getString("contentUri", "")
        confidence = prefsHelper.getInt("confidence", 0)
        classes = prefsHelper.getInt("classes", 5)
        selectedLabels = prefsHelper.getSelectedLabels()

        updateGUIonPrefs()
    }

    private fun updateGUIonPrefs() {
        switchEnableLog.isChecked = enableLog
        buttonCreateFile.isEnabled = enableLog
        buttonSelectFile.isEnabled = enableLog
        textViewContentUri.text = contentUri
        editTextNumberConfidence.setText(confidence.toString())
        // selectedLabels has no widget here, so readPrefs only loads it into the field.
        editTextNumberClasses.setText(classes.toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded first, whatever the request code, so FileManager sees file-picker results
        // before the label check below.
        fileManager.handleActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_LABEL_SELECT) {
            if (resultCode == RESULT_OK) {
                // Retrieve the array of selected labels back
                val selectedLabelsStrings = data?.getStringArrayListExtra("selectedYamnetLabels")
                // Update the selectedLabels set
                selectedLabelsStrings?.let {
                    // A fresh set is built so labels deselected in the picker are dropped; if the
                    // extra is missing, the previous set is kept.
                    selectedLabels = mutableSetOf()
                    selectedLabels.addAll(it)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        fileManager.handlePermissionsResult(requestCode, permissions, grantResults)

    }

    private fun initGUIListeners() {
        buttonSelectLabels.setOnClickListener{
            val intent = Intent(this, LabelSelectActivity::class.java)
            startActivityForResult(intent, REQUEST_CODE_LABEL_SELECT)
        }
        // Both branches keep the file buttons' enabled state equal to the switch, so a file can be
        // chosen only while logging is on.
        switchEnableLog.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                enableLog = true
                buttonCreateFile.isEnabled = enableLog
                buttonSelectFile.isEnabled = enableLog
            } else {
                enableLog = false
                buttonCreateFile.isEnabled = enableLog
                buttonSelectFile.isEnabled = enableLog
            }

        }
        buttonCreateFile.setOnClickListener {
            // An empty URI passed to the callback is the failure signal, handled below.
            fileManager.createNewTextFile("data.txt", object : FileManager.FileCreationCallback {
                override fun onFileCreated(contentUri: String) {
                    val tv = textViewContentUri
                    // Clearing contentUri on failure makes savePrefs switch logging off, so a
                    // stale URI is never saved alongside a failed attempt.
                    if (contentUri == ""){
                        tv.text = "File Creation Error"
                        this@SettingsActivity.contentUri = ""
                    } else {
                        tv.text = contentUri
                        this@SettingsActivity.contentUri = contentUri
                    }
                }
            })
        }
        buttonSelectFile.setOnClickListener {
            fileManager.pickTextFile(object : FileManager.FileSelectionCallback {
                override fun onFileSelected(contentUri: String) {
                    val tv = textViewContentUri
                    if (contentUri == ""){
                        tv.text = "File Selection Error"
                        this@SettingsActivity.contentUri = ""
                    } else {
                        tv.text = contentUri
                        this@SettingsActivity.contentUri = contentUri
                    }
                }
            })

        }
        editTextNumberConfidence.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // toIntOrNull returns null for an empty, non-numeric or out-of-range entry, and
                // the previous value is then kept. For example, clearing a field that showed 0
                // leaves confidence at 0.
                val conf= s.toString().toIntOrNull()
                if (conf != null) {
                    this@SettingsActivity.confidence = conf
                }
            }
        })
        editTextNumberClasses.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val cl= s.toString().toIntOrNull()
                if (cl != null) {
                    this@SettingsActivity.classes = cl
                }
            }
        })
    }

    private fun savePrefs() {
        // Logging is saved as enabled only with a file. For example, enableLog = true and
        // contentUri = "" stores enableLog = false and an empty URI.
        if (contentUri.isNotEmpty()) {
            prefsHelper.setBoolean("enableLog", enableLog)
            prefsHelper.setString("contentUri", contentUri)
        } else {
            enableLog = false
            prefsHelper.setBoolean("enableLog", enableLog)
            contentUri = ""
            prefsHelper.setString("contentUri", contentUri)
        }
        // Confidence, classes and labels are saved whether or not a file is set.
        prefsHelper.setInt("confidence", confidence)
        prefsHelper.setInt("classes", classes)
        prefsHelper.setSelectedLabels(selectedLabels)

        showToast("Settings saved...")
    }

    private fun showToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    private fun initToolBar() {
        toolbar = findViewById(R.id.settingsToolBar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up goes through onBackPressed so savePrefs runs on both exit paths.
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Saving happens before super finishes the activity, while the fields still hold the
        // edited values.
        savePrefs()
        super.onBackPressed()
    }

}
