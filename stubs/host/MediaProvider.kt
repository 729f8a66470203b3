// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks in a
// usable form: an SQLite table of files under filesDir/media, for what Downloader calls on
// MediaStore.Downloads. Rows still pending are left out of queries; SIZE is read from the file once
// it is no longer pending. The start and the tests register it.
package com.evneza.comic

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // In memory, so rows and ids are lost when the provider is created again, unlike
        // MediaStore, which keeps them on disk.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, " +
            "mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, _size INTEGER DEFAULT 0)")
        return true
    }

    private fun file(id: Long) = File(context!!.filesDir, "media/$id")

    /** A uri ending in an id names that one row. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
        return (if (selection == null) "_id=?" else "_id=? AND ($selection)") to arrayOf(id.toString()) + (args ?: emptyArray())
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val cv = ContentValues(values)
        cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)?.let {
            if (!it.endsWith("/")) cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "$it/")
        }
        val id = db.insertOrThrow("files", null, cv)
        file(id).apply { parentFile?.mkdirs(); createNewFile() }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val (sel, a) = where(uri, selection, args)
        return db.query("files", projection, if (sel == null) "is_pending=0" else "is_pending=0 AND ($sel)", a, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (sel, a) = where(uri, selection, args)
        val cv = ContentValues(values)
        if (cv.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0) {
            ContentUris.parseId(uri).let { cv.put(MediaStore.MediaColumns.SIZE, file(it).length()) }
        }
        return db.update("files", cv, sel, a)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (sel, a) = where(uri, selection, args)
        db.query("files", arrayOf("_id"), sel, a, null, null, null).use { c ->
            while (c.moveToNext()) file(c.getLong(0)).delete()
        }
        return db.delete("files", sel, a)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    /**
     * Always null here, where MediaStore answers an item's MIME type.
     */
    override fun getType(uri: Uri): String? = null
}
