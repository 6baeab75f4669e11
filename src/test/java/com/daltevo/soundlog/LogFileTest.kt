/*
 * Tests the log document path. A DocumentsProvider that keeps each document as a file in the app's
 * files folder is registered under the downloads documents authority. The stored settings point
 * logging at one of its documents, and MainActivity is then run through Start and Stop so
 * AudioUtils writes there. The checks cover the written lines, how LogViewActivity shows, filters
 * and shares them, and what happens when the document is missing or none is set: logging is
 * switched off and a notification is posted. ShadowDocumentsProvider lets the resolver's queries
 * reach the provider.
 */
package com.daltevo.soundlog

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import android.widget.Button
import android.widget.ListView
import android.widget.SearchView
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowToast

/** Plays the system's documents provider: documents are files in one folder. */
class TestDocumentsProvider : DocumentsProvider() {
    override fun onCreate() = true
    /**
     * Roots and children are always empty; only queryDocument and openDocument take part in the
     * tests.
     */
    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection)
    override fun queryChildDocuments(parentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection)

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor {
        val cursor = MatrixCursor(projection)
        // A row appears only when the file exists, with every column except the document id left
        // null, so a missing document gives an empty cursor.
        if (file(documentId).exists()) {
            cursor.addRow(projection!!.map { if (it == Document.COLUMN_DOCUMENT_ID) documentId else null })
        }
        return cursor
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        // A missing file raises FileNotFoundException, which is how
        // aMissingDocumentSwitchesLoggingOffAndNotifies reaches its error path.
        if (!file(documentId).exists()) throw FileNotFoundException(documentId)
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * The document id is used directly as a file name, so "data.txt" maps to filesDir/data.txt.
     */
    private fun file(documentId: String) = File(context!!.filesDir, documentId)
}

/** Robolectric's resolver asks with the old query form, which DocumentsProvider refuses: pass it on. */
@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @RealObject
    private lateinit var provider: DocumentsProvider

    /**
     * Selection, its arguments and the sort order are dropped; the provider ignores them anyway.
     */
    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? =
        provider.query(uri, projection, null as Bundle?, null)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDocumentsProvider::class])
class LogFileTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPreferencesHelper(app)
    private val authority = "com.android.providers.downloads.documents"

    /** Registers the provider as the system's downloads provider; logging on to [documentId]. */
    private fun logTo(documentId: String): String {
        val info = ProviderInfo().apply {
            this.authority = this@LogFileTest.authority
            packageName = "com.android.providers.downloads"
            name = TestDocumentsProvider::class.java.name
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
            applicationInfo = ApplicationInfo().also { it.packageName = packageName }
        }
        // The provider is registered with the package manager first so the resolver can find the
        // authority, then an instance is created and attached to that info.
        shadowOf(app.packageManager).addOrUpdateProvider(info)
        Robolectric.buildContentProvider(TestDocumentsProvider::class.java).create(info)
        val uri = DocumentsContract.buildDocumentUri(authority, documentId).toString()
        prefs.setBoolean("enableLog", true)
        prefs.setString("contentUri", uri)
        return uri
    }

    private fun listenOnTheMainScreen(runs: Int): List<List<String>> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val results = TestAudio.Results(main)
        TestAudio.feed(0.5f)
        // The permissions are granted before the click, so Start begins listening directly without
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        main.findViewById<Button>(R.id.buttonStartStop).performClick()
        results.await(runs)
        main.findViewById<Button>(R.id.buttonStartStop).performClick()
        return results.lines
    }

    @Test
    fun listeningFillsTheFileThatTheLogViewShowsAndShares() {
        val uri = logTo("data.txt")
        // The empty file has to exist before listening, or the provider treats the document as
        // missing.
        val file = File(app.filesDir, "data.txt").apply { writeText("") }
        listenOnTheMainScreen(2)

        val lines = file.readLines()
        // Two runs of two lines each give at least 4 lines; more runs may finish before Stop.
        assertTrue(lines.size >= 4)
        // Each line holds count, timestamp, label and the score with two decimals and '%'; the
        // first run's count is 2.
        assertTrue(lines[0], lines[0].matches(Regex("2,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,Noise,84.95%")))
        assertTrue(lines[3], lines[3].matches(Regex("3,.*,Silence,15.05%")))

        val log = Robolectric.buildActivity(LogViewActivity::class.java).setup().get()
        val list = log.findViewById<ListView>(R.id.listView)
        // The log view lists the file's lines in file order.
        assertEquals(lines, (0 until list.count).map { list.getItemAtPosition(it) })
        // The lower-case query matches "Silence", so this filter also ignores case.
        log.findViewById<SearchView>(R.id.searchView).setQuery("silence", false)
        assertEquals(lines.filter { "Silence" in it }, (0 until list.count).map { list.getItemAtPosition(it) })

        shadowOf(log).clickMenuItem(R.id.action_share)
        val chooser = shadowOf(log).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, whose stream is the same uri that was saved in the
        // settings.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(uri, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun aMissingDocumentSwitchesLoggingOffAndNotifies() {
        logTo("gone.txt")
        listenOnTheMainScreen(1)

        // The fallbacks true and "-" would show through if the keys had been removed, so these
        // checks prove false and "" were actually stored.
        assertFalse(prefs.getBoolean("enableLog", true))
        assertEquals("", prefs.getString("contentUri", "-"))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Attention", shadowOf(notification).contentTitle)
        // Tapping the notification opens MainActivity.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
    }

    @Test
    fun loggingOnWithoutAFileKeepsListeningAndNotifies() {
        prefs.setBoolean("enableLog", true)
        // Without a document, listening still produces at least two broadcasts.
        assertTrue(listenOnTheMainScreen(2).size >= 2)

        assertFalse(prefs.getBoolean("enableLog", true))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // "android.text" is the key of the notification's main text.
        assertEquals("Log file not exist. Create or Select one",
            shadowOf(manager).allNotifications.single().extras.getString("android.text"))
    }

    @Test
    fun theLogViewWithoutAFileSaysSo() {
        // No document is stored in this test, so opening the log view shows only the toast.
        Robolectric.buildActivity(LogViewActivity::class.java).setup()
        assertEquals("No Log File exists. Create file in settings!", ShadowToast.getTextOfLatestToast())
    }
}
