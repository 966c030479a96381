package com.rm.frond

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Reading document names and sizes out of content [Uri]s.
 */
object HostFiles {

    /** The document's display name, or the URI's last path segment when the provider gives none. */
    fun displayName(resolver: ContentResolver, uri: Uri): String? =
        try {
            // Any provider error counts as a missing name and falls back to the URI.
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
        } catch (e: Exception) {
            // Only the text after the last '/' is kept, since a decoded segment may itself hold
            // slashes.
            null
        } ?: uri.lastPathSegment?.substringAfterLast('/')

    /** The byte count of a content [Uri], if the provider reports one. */
    fun size(resolver: ContentResolver, uri: Uri): Long? =
        try {
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
                }
        } catch (e: Exception) {
            null
        }
}
