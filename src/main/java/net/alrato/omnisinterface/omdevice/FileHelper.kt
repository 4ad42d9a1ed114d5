/*
 * Turns a content URI into a file path: first from the provider's DATA column and, failing that,
 * by copying the content into the cache folder.
 */
package net.alrato.omnisinterface.omdevice

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import java.io.File

object FileHelper {
    /**
     * The file path of a content URI's data: the provider's own path where it gives one, else a copy of the content in
     * the cache folder. Null when the content can't be read.
     */
    fun getPath(context: Context, uri: Uri): String? {
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // A path is returned only if the app can read that file; otherwise the copy
                    // below is made.
                    cursor.getString(0)?.let { if (File(it).canRead()) return it }
                }
            }
        } catch (e: Exception) {
            // No path column: fall back to a copy
        }
        return try {
            // Only the last part of the URI's path names the copy, so two picks with the same name
            // share one cache file. For example, "primary:Download/file.pdf" gives
            // "picked_file.pdf".
            val copy = File(context.cacheDir, "picked_" + (uri.lastPathSegment ?: "content").substringAfterLast('/'))
            context.contentResolver.openInputStream(uri)?.use { input ->
                copy.outputStream().use { input.copyTo(it) }
            } ?: return null
            copy.path
        } catch (e: Exception) {
            null
        }
    }
}
