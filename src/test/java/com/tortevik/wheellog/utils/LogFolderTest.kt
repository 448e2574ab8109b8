/*
 * Runs LogFolder.scan over a folder picked through the Storage Access Framework, with DirProvider
 * serving a temporary folder as the document tree. The scan must keep only CSV files and sort them
 * by header into own logs, route-only tracks and foreign tables. It must also read the wheel MAC
 * from the folder name and keep the result for lastScan. The temporary folder reaches the provider
 * through the companion's root, so the test sets it before the provider is built.
 */
package com.tortevik.wheellog.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.test.core.app.ApplicationProvider
import com.tortevik.wheellog.logHeaderLine
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogFolderTest {
    /**
     * Дерево документов поверх обычной папки: id документа — путь от корня. Простой
     * ContentProvider, потому что Robolectric зовёт query старого вида, а DocumentsProvider его не берёт.
     */
    class DirProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * The document id is a path under root. A children URI lists that folder and yields one
         * row per entry, with the id "parent/name". Any other URI yields one row for the document
         * itself.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
            val id = DocumentsContract.getDocumentId(uri)
            // Without a projection, only the id column is returned.
            val cols = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID)
            val c = MatrixCursor(cols)
            // File.list gives null for a missing or unreadable folder, and orEmpty turns that into
            // an empty listing.
            val ids = if (uri.lastPathSegment == "children") File(root, id).list().orEmpty().map { "$id/$it" } else listOf(id)
            ids.forEach {
                val f = File(root, it)
                val row = mapOf<String, Any>(
                    Document.COLUMN_DOCUMENT_ID to it, Document.COLUMN_DISPLAY_NAME to f.name,
                    Document.COLUMN_MIME_TYPE to if (f.isDirectory) Document.MIME_TYPE_DIR else "text/csv",
                    Document.COLUMN_SIZE to f.length(),
                )
                // Values follow the requested column order, and a column this map lacks gets null.
                c.addRow(cols.map { col -> row[col] })
            }
            return c
        }
        /**
         * Files always open read-only, whatever mode is asked for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Type lookups and writes do nothing here; they return null or 0.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    companion object {
        /**
         * This is the authority the provider is registered under and the tree URI is built on.
         */
        const val AUTH = "test.logs"
        /**
         * This is the shared folder the provider resolves ids against. Each test must set it
         * before the provider is queried.
         */
        lateinit var root: File
    }

    @After
    fun tearDown() {
        org.koin.core.context.stopKoin()
    }

    @Test
    fun scanSortsCsvByHeader() {
        root = Files.createTempDirectory("logs").toFile()
        val mac = File(root, "WheelLog/AA_BB_CC_DD_EE_FF").apply { mkdirs() }
        // An app log: the header from logHeaderLine and one data row, inside a MAC-named folder.
        File(mac, "2024_01_02_03_04_05.csv").writeText(logHeaderLine(true, true, true, false, true) + "\n1,2\n")
        // A header with time, latitude, longitude and ele should count as a route-only track. The
        // next file, with unrelated columns, should count as a foreign table.
        File(root, "WheelLog/track.csv").writeText("time,latitude,longitude,ele\n")
        File(root, "WheelLog/table.csv").writeText("a,b,c\n")
        // Its header looks like a log, but it is not a CSV and must be skipped.
        File(root, "WheelLog/notes.txt").writeText("date,time\n")
        // Registers DirProvider under AUTH so that the tree URI resolves to it.
        Robolectric.buildContentProvider(DirProvider::class.java).create(AUTH)
        // The tree's root document is "WheelLog", so its children get ids like
        // "WheelLog/track.csv", which resolve under root.
        val tree = DocumentsContract.buildTreeDocumentUri(AUTH, "WheelLog")

        val found = LogFolder.scan(ApplicationProvider.getApplicationContext(), tree).associateBy { it.name }

        assertEquals(setOf("2024_01_02_03_04_05.csv", "track.csv", "table.csv"), found.keys)
        val own = found.getValue("2024_01_02_03_04_05.csv")
        assertEquals(LogFolder.TrackKind.OWN_LOG, own.kind)
        // The MAC comes from the parent folder name, with underscores turned into colons.
        assertEquals("AA:BB:CC:DD:EE:FF", own.wheelMac)
        // The size comes from COLUMN_SIZE, which the provider fills from the file length.
        assertEquals(File(mac, own.name).length(), own.size)
        assertEquals(LogFolder.TrackKind.ROUTE_ONLY, found.getValue("track.csv").kind)
        assertEquals(LogFolder.TrackKind.FOREIGN_TABLE, found.getValue("table.csv").kind)
        // The last scan is kept under the tree URI string and holds the same three entries.
        assertEquals(3, LogFolder.lastScan(tree.toString())?.size)
        // The title is the name of the tree's root folder.
        assertEquals("WheelLog", LogFolder.title(tree))
    }
}
