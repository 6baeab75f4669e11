/*
 * Records microphone audio and runs a TensorFlow Lite audio classifier on it at a fixed rate, then
 * writes and broadcasts the top results. Log settings and the label filter are read from
 * SharedPreferencesHelper at construction and can be changed later through setters. initClassifier
 * must run before startAudioClassification, because it builds the classifier, input tensor and
 * AudioRecord that every scheduled run uses. Each run loads samples, classifies them, filters the
 * categories by count, confidence and selected labels, appends CSV lines to a chosen document
 * through a shared output stream, and sends a local broadcast with '#'-separated fields.
 */
package com.daltevo.soundlog

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.DocumentsContract
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.documentfile.provider.DocumentFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.OutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.tensorflow.lite.support.audio.TensorAudio
import org.tensorflow.lite.task.audio.classifier.AudioClassifier
import org.tensorflow.lite.task.core.BaseOptions

/**
 * The model, threshold, overlap, result count, delegate and thread values are read only in
 * initClassifier and startAudioClassification, so they take effect at the next call to those
 * methods.
 */
class AudioUtils (
    private val context: Context,
    private var currentModel: String = YAMNET_MODEL,
    private var classificationThreshold: Float = DISPLAY_THRESHOLD,
    private var overlap: Float = DEFAULT_OVERLAP_VALUE,
    private var numOfResults: Int = DEFAULT_NUM_OF_RESULTS,
    private var currentDelegate: Int = DELEGATE_CPU,
    private var numThreads: Int = 4,
) {


    /**
     * These lateinit fields are set by initClassifier and startAudioClassification; reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var classifier: AudioClassifier
    private var resultCount:Int=1
    /**
     * Shared between setContentUri and writeToContentUri, which are both synchronized on this
     * instance, so the stream is never swapped during a write.
     */
    private var outputStream: OutputStream? = null
    private lateinit var tensorAudio: TensorAudio
    private lateinit var recorder: AudioRecord
    private lateinit var executor: ScheduledThreadPoolExecutor
    private lateinit var   pendingIntent: PendingIntent
    /**
     * An empty set means no label filter: every category that passes the confidence check is kept.
     */
    private var selectedLabels: Set<String> = linkedSetOf()
    private lateinit var   prefsHelper: SharedPreferencesHelper

    fun setSelectedLabels(labels: Set<String>) {
        selectedLabels = labels
    }

    /**
     * Scheduled by the executor, so classifyAudio runs on a pool thread, not the caller's thread.
     */
    private val classifyRunnable = Runnable {
        classifyAudio()
    }

    private var enableLog=false
    private var contentUri=""
    /**
     * A percentage from 0 to 100, compared against scores as confidence/100.0; 30 means a score
     * must be at least 0.3.
     */
    private var confidence=0
    /**
     * Caps how many of the top categories each run examines.
     */
    private var classes=5

    init {
        // Restore the saved settings
        this.prefsHelper = SharedPreferencesHelper(context)
        enableLog=prefsHelper.getBoolean("enableLog",false)
        contentUri=prefsHelper.getString("contentUri","")
        confidence = prefsHelper.getInt("confidence",0)
        classes=prefsHelper.getInt("classes",5)
        this.selectedLabels = prefsHelper.getSelectedLabels()
    }
    fun setEnableLog(value: Boolean) {
        this.enableLog=value
    }
    /**
     * Any open stream is flushed and closed first. An empty value leaves no stream, and any other
     * value opens the document in write-append mode ("wa"). Exceptions from openOutputStream are
     * not caught here and reach the caller.
     */
    @Synchronized
    fun setContentUri(value: String) {
        if(value.length==0){
            this.contentUri=value
            outputStream?.flush()
            outputStream?.close()
            outputStream = null
        }
        else{
            this.contentUri=value
            outputStream?.flush()
            outputStream?.close()
            outputStream = null

            val contentResolver = context.contentResolver
            val uri = Uri.parse(contentUri)
            outputStream = contentResolver.openOutputStream(uri, "wa")
        }
    }
    fun setConfidence(value: Int) {
        this.confidence=value
    }

    fun setClasses(value: Int) {
        this.classes=value
    }


    /**
     * Builds the classifier options from the constructor values, then replaces any earlier
     * classifier and recorder with new ones.
     */
    fun initClassifier() {
        // Create the base options for the classifier
        val baseOptionsBuilder = BaseOptions.builder()
            .setNumThreads(numThreads)
        // Only NNAPI changes the base options; any other delegate value, DELEGATE_GPU included,
        // keeps the default path.
        if (currentDelegate == DELEGATE_NNAPI) {
            baseOptionsBuilder.useNnapi()
        }

        // Create the audio classifier options
        val options = AudioClassifier.AudioClassifierOptions.builder()
            .setScoreThreshold(classificationThreshold)
            .setMaxResults(numOfResults)
            .setBaseOptions(baseOptionsBuilder.build())
            .build()

        // Only IllegalStateException is caught and logged; any other exception reaches the caller.
        try {
            // Setting up again releases the recorder and classifier made before.
            if (::recorder.isInitialized) recorder.release()
            if (::classifier.isInitialized) classifier.close()
            // currentModel is a model file path, by default "model.tflite".
            classifier = AudioClassifier.createFromFileAndOptions(context, currentModel, options)

            // Create input audio tensor using the TFLAudioClassifier
            tensorAudio = classifier.createInputTensorAudio()

            // Create audio record with the specified format using the TFLAudioClassifier
            recorder = classifier.createAudioRecord()
        } catch (e: IllegalStateException) {
            Log.e("AudioClassification", "TFLite failed to load with error: ${e.message}")
        }
    }

    /**
     * Requires initClassifier to have set up the recorder; if it is already recording, no second
     * executor is started.
     */
    fun startAudioClassification() {
        // Nothing to do if already recording
        if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            return
        }

        recorder.startRecording()

        // Executor to run classification periodically
        executor= ScheduledThreadPoolExecutor(2)

        // Determine the model input size
        val modelInputSize = classifier.requiredInputBufferSize * 1.0f /
                classifier.requiredTensorAudioFormat.sampleRate * 1000

        // Determine the time between inference runs based on overlap
        val lag = ((1.0f - overlap) * modelInputSize).toLong()

        // Schedule the classification task to run at a fixed rate
        executor.scheduleAtFixedRate(
            classifyRunnable,
            0,
            lag,
            TimeUnit.MILLISECONDS
        )
    }
    /**
     * Runs once per scheduled tick: it classifies the latest window, builds the log text and the
     * broadcast text together, then writes one and sends the other.
     */
    private fun classifyAudio() {
        // Load the latest audio samples
        tensorAudio.load(recorder)
        var inferenceTime = SystemClock.uptimeMillis()

        // Run the audio classification model
        val output = classifier.classify(tensorAudio)

        // Covers only the classify call, not the time spent loading samples.
        inferenceTime = SystemClock.uptimeMillis() - inferenceTime

        var detectedCnt=0

        var itemsFound: StringBuilder = StringBuilder("")
        var broadcastString: StringBuilder = StringBuilder("")

        // Limits the loop to the smaller of classes and the number of categories in the first
        // classification result.
        var count=classes
        if(output[0].categories.size<count)
        {
            count=output[0].categories.size
        }


        for (idx in 0 until   count  ) {
            val classificationResult = output[0].categories[idx]
            val label = classificationResult.label
            val score = classificationResult.score
            // With confidence 30, a score of 0.25 is skipped and a score of 0.31 is kept.
            if(score<(confidence/100.0)){
                continue
            }
            if(!selectedLabels.isEmpty() && !selectedLabels.contains(label)){
                continue
            }
            else{
                // detectedCnt keeps the counter to one increment per run, so every line from the
                // same run shares one number.
                if(detectedCnt==0){
                    resultCount+=1
                    detectedCnt=1
                }
                System.out.print("contains label go ahead");
                var nowDate=getCurrentTimestamp();
                val formattedLabel = formatLabel(label)
                val formattedScore = formatFloatToTwoDecimals(score*100)
                // Log line format is count,timestamp,label,score%, where a score of 0.8734 is
                // written as 87.34.
                itemsFound.append("${resultCount},${nowDate},${formattedLabel},${formattedScore}%\n")
                // Broadcast lines use '#' separators and add the inference time in milliseconds,
                // one line per kept category.
                broadcastString.append("${resultCount}#${nowDate}#${formattedLabel}#${formattedScore}#${inferenceTime}\n")
            }
        }
        val textToSave = itemsFound.toString()
        // The checks run in order: the document must exist, then be writable, and only text that
        // is not empty is written.
        if(enableLog){
            if(isDocumentExists(context,contentUri)){
                if(isContentUriWritable(contentUri)){
                    if(textToSave.length != 0){
                        writeToContentUri(contentUri, textToSave )
                    }
                }
                else{
                    // Only the stored preferences are cleared; the in-memory enableLog and
                    // contentUri keep their values.
                    showNotification("File is not writable. Check settings");
                    prefsHelper.setBoolean("enableLog",false);
                    prefsHelper.setString("contentUri","");
                }
            }
            else{
                showNotification("Log file not exist. Create or Select one");
                prefsHelper.setBoolean("enableLog",false);
                prefsHelper.setString("contentUri","");
            }
        }

        // Receivers get an intent only when at least one category passed both filters.
        if(broadcastString.length == 0){
            return
        }
        val intent = Intent(ACTION_COUNT_UPDATED)
        intent.putExtra(EXTRA_RESULTS, broadcastString.toString())
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun formatFloatToTwoDecimals(number: Float): String {
        // Uses the default locale, so the decimal separator follows the device settings.
        return String.format("%.2f", number)
    }

    fun getCurrentTimestamp(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val currentTimeMillis = System.currentTimeMillis()
        return sdf.format(Date(currentTimeMillis))
    }

    /**
     * Returns 0 when parse yields null, and throws ParseException for text that does not match the
     * pattern.
     */
    @Throws(ParseException::class)
    fun getTimeInMillisFromFormattedString(formattedString: String): Long {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val date: Date? = sdf.parse(formattedString)
        return date?.time ?: 0L
    }

    /**
     * Strips leading whitespace and the digits after it, so "12 Speech" becomes " Speech" with its
     * space kept, and a label that starts with no digits is unchanged.
     */
    fun formatLabel(inputString: String = ""): String {
        val regex = Regex("^\\s*\\d+")
        println(inputString.replaceFirst(regex, ""))
        return inputString.replaceFirst(regex, "")
    }



    /**
     * Does nothing unless recording was started; the log stream stays open for later writes.
     */
    fun stopAudioClassification() {
        // Check if recorder is initialized and stop recording
        if (::recorder.isInitialized && ::executor.isInitialized) {
            recorder.stop()
            executor.shutdownNow()
        }
    }
    /**
     * By the time classifyAudio calls this, isDocumentExists has passed, so the URI is a document
     * URI and has an authority for the non-null assertion.
     */
    private fun isContentUriWritable(contentUri: String): Boolean {
        if (contentUri.isEmpty()) {
            return false
        }

        val uri = Uri.parse(contentUri)

        // Check the permissions: the document's provider is installed and this app holds a write
        // grant on the document, as the document picker gives it.
        val providerInfo = context.packageManager.resolveContentProvider(uri.authority!!, 0)
        val packageName = providerInfo?.packageName
        if (packageName != null) {
            // This checks the write grant held by this process, as given by the document picker,
            // and does not open the document.
            return context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED
        }

        return false
    }

    @Synchronized
    private fun writeToContentUri(contentUri: String, textToSave: String) {
        if (contentUri.isEmpty()) {
            return
        }

        val contentResolver: ContentResolver = context.contentResolver
        val uri = Uri.parse(contentUri)

        try {
            // The stream is kept open between runs so each result avoids reopening the document.
            // It is reopened in append mode if a previous switch or a failed write cleared it.
            if (outputStream != null) {
                outputStream!!.write(textToSave.toByteArray())
                outputStream!!.flush()
            } else {
                outputStream = contentResolver.openOutputStream(uri, "wa")
                if (outputStream != null) {
                    outputStream!!.write(textToSave.toByteArray())
                    outputStream!!.flush()
                }
            }
            // Do not close the output stream here, so we can reuse it later.
        } catch (e: Exception) {
            e.printStackTrace()
            // A stream that failed is dropped, so the next run opens the document again.
            runCatching { outputStream?.close() }
            outputStream = null
        }
    }

    /**
     * Each call posts notification id 0, so a new message replaces the earlier one rather than
     * stacking.
     */
    private fun showNotification(text:String="") {
        val channelId = "your_channel_id"
        val title="Attention";
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create a notification channel (Android 8.0 and above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Your Channel Name", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // Create an intent to open your main activity when the notification is tapped
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        val smallIcon = R.drawable.ic_notification_icon


        // Build the notification
        val builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setSmallIcon(smallIcon)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // Show the notification
        val notificationId = 0
        notificationManager.notify(notificationId, builder.build())

    }

    /**
     * Takes the context and URI as parameters rather than using the instance fields.
     */
    fun isDocumentExists(context: Context, uriString: String): Boolean {
        val uri = Uri.parse(uriString)
        // getDocumentId throws IllegalArgumentException for a URI that is not a document URI, such
        // as an empty string; such an address names no document.
        try {
            DocumentsContract.getDocumentId(uri)
        } catch (e: IllegalArgumentException) {
            return false
        }
        // fromSingleUri may return null, and that case is reported as a missing document.
        val documentFile = DocumentFile.fromSingleUri(context, uri)
        return documentFile?.exists() == true
    }

    /**
     * ACTION_COUNT_UPDATED and EXTRA_RESULTS are the keys that broadcast receivers must match to
     * read the results.
     */
    companion object {
        const val ACTION_COUNT_UPDATED = "count_updated"
        const val EXTRA_RESULTS = "Results"
        const val YAMNET_MODEL = "model.tflite"
        const val DISPLAY_THRESHOLD = 0.01f
        const val DEFAULT_OVERLAP_VALUE = 0.75f
        const val DEFAULT_NUM_OF_RESULTS = 10
        const val DELEGATE_CPU = 0
        const val DELEGATE_NNAPI = 1
        const val DELEGATE_GPU = 2
    }
}
