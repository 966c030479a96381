package com.rm.frond.host

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

/**
 * The host's part only: MediaStore's picture store (authority `media`), standing in for the phone's: an
 * insert makes the file <root>/<RELATIVE_PATH or Pictures>/<DISPLAY_NAME> and answers a URI that opens it
 * for writing. [install] registers it with Robolectric; the root is -Dpictures, else Robolectric's
 * external storage. Each file made is printed, and listed in [saved].
 */
class HostPictures : ContentProvider() {
    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null
        val folder = File(root, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: Environment.DIRECTORY_PICTURES)
        val file = File(folder.apply { mkdirs() }, name)
        file.createNewFile()
        saved += file
        println("-> saved to the pictures: $file")
        return uri.buildUpon().appendPath(saved.size.toString()).build()
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(saved[uri.lastPathSegment!!.toInt() - 1], ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /** The pictures made since [install], in order. */
        val saved = ArrayList<File>()
        private var root = File(".")

        fun install() {
            root = System.getProperty("pictures")?.takeIf { it.isNotEmpty() }?.let(::File)
                ?: Environment.getExternalStorageDirectory()
            saved.clear()
            val info = ProviderInfo().apply {
                authority = MediaStore.AUTHORITY
                exported = true
            }
            Robolectric.buildContentProvider(HostPictures::class.java).create(info)
        }
    }
}
