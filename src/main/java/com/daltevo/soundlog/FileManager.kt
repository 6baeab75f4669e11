/*
 * Runs the system document picker either to create a new plain-text document or to open an
 * existing one, and hands the chosen document back through a callback. createNewTextFile and
 * pickTextFile store their callback, then either start the picker at once or, before Android 10
 * and without the storage permission, request it first. The host activity must forward its
 * activity results and permission results to handleActivityResult and handlePermissionsResult.
 * These either start the picker or pass the outcome to deliver. The request code tells the two
 * flows apart on both paths, and each kind holds one pending callback, so a second call replaces
 * the first.
 */
package com.daltevo.soundlog

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Creates or picks the log document through the system's document picker. The chosen document's
 * uri string reaches the waiting callback; "" means the picker was cancelled or the storage
 * permission refused.
 */
class FileManager(private val activity: Activity) {

    interface FileCreationCallback {
        fun onFileCreated(contentUri: String)
    }

    interface FileSelectionCallback {
        fun onFileSelected(contentUri: String)
    }

    /**
     * The callbacks and fileName outlive the call that set them, because the answer arrives later
     * through a separate result method on the host activity.
     */
    private var creationCallback: FileCreationCallback? = null
    private var selectionCallback: FileSelectionCallback? = null
    /**
     * Read only by startPicker for the create flow; pickTextFile leaves it unchanged, so it keeps
     * the last name passed to createNewTextFile.
     */
    private var fileName = ""

    fun createNewTextFile(name: String, callback: FileCreationCallback) {
        creationCallback = callback
        fileName = name
        // When the permission is missing, hasStoragePermission has already sent the request and
        // returns false; the picker then starts from handlePermissionsResult, or "" is delivered
        // on refusal.
        if (hasStoragePermission(REQUEST_CREATE_FILE)) {
            startPicker(REQUEST_CREATE_FILE)
        }
    }

    fun pickTextFile(callback: FileSelectionCallback) {
        selectionCallback = callback
        if (hasStoragePermission(REQUEST_PICK_FILE)) {
            startPicker(REQUEST_PICK_FILE)
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Codes that belong to neither flow are ignored, so the host can forward every result here
        // unfiltered.
        if (requestCode != REQUEST_CREATE_FILE && requestCode != REQUEST_PICK_FILE) {
            return
        }
        // A cancelled picker, any result other than RESULT_OK, or an OK result carrying no data
        // all give null, and that becomes "" below.
        val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
        if (uri != null) {
            // Keep access to the document across restarts.
            activity.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        }
        deliver(requestCode, uri?.toString() ?: "")
    }

    fun handlePermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CREATE_FILE && requestCode != REQUEST_PICK_FILE) {
            return
        }
        // Only the first entry is checked because hasStoragePermission asks for one permission; an
        // empty array, which a dismissed request can produce, counts as a refusal.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPicker(requestCode)
        } else {
            deliver(requestCode, "")
        }
    }

    // Android 10 and later ask nothing for the document picker; older platforms ask for storage.
    private fun hasStoragePermission(requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }
        // The flow's own request code is reused, so handlePermissionsResult knows whether to
        // reopen the create picker or the open picker.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
        return false
    }

    private fun startPicker(requestCode: Int) {
        // Any code other than REQUEST_CREATE_FILE, which in practice is REQUEST_PICK_FILE, opens
        // an existing document.
        val action = if (requestCode == REQUEST_CREATE_FILE) Intent.ACTION_CREATE_DOCUMENT else Intent.ACTION_OPEN_DOCUMENT
        val intent = Intent(action).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "text/plain"
            if (requestCode == REQUEST_CREATE_FILE) {
                putExtra(Intent.EXTRA_TITLE, fileName)
            }
            // The persistable grant requested here is the one handleActivityResult keeps with
            // takePersistableUriPermission.
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
        }
        activity.startActivityForResult(intent, requestCode)
    }

    private fun deliver(requestCode: Int, contentUri: String) {
        // A null callback for the flow means nothing is delivered, and no error is raised.
        if (requestCode == REQUEST_CREATE_FILE) {
            creationCallback?.onFileCreated(contentUri)
        } else {
            selectionCallback?.onFileSelected(contentUri)
        }
    }

    companion object {
        /**
         * Each code serves both startActivityForResult and requestPermissions, so one number
         * identifies the flow on both result paths.
         */
        const val REQUEST_CREATE_FILE = 201
        const val REQUEST_PICK_FILE = 202
    }
}
