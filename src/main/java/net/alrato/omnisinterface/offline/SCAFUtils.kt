/*
 * Reads SCAF files through read-only SQLite opens. One helper fetches a single text value by
 * query; the other writes every jsfiles row out as a file under the html folder. Both log failures
 * under OMNIS_INTERFACE and return null or false instead of throwing.
 */
package net.alrato.omnisinterface.offline

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import java.io.File

/**
 * A SCAF is an SQLite file: a header table (jsappheader or jsomnisheader, with hdr_version), the app's forms (jsforms)
 * and the files the offline page loads (jsfiles: file_name, file_data), extracted into the html folder.
 */
object SCAFUtils {
    /**
     * Throws NoSuchElementException for an index that no SCAFType has, for example 2.
     */
    fun scafTypeForIndex(index: Int): SCAFType = SCAFType.entries.first { it.index == index }

    /** The first column of the query's first row, or null when the SCAF or the value is missing. */
    fun getStringDataFromScaf(query: String, scafFile: File): String? {
        if (!scafFile.exists()) return null
        return try {
            // use closes the cursor and the database even when the query throws; a query error is
            // logged and gives null.
            SQLiteDatabase.openDatabase(scafFile.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery(query, null).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            }
        } catch (e: Exception) {
            Log.e("OMNIS_INTERFACE", "SCAF query failed: ${e.message}")
            null
        }
    }

    /** Writes the SCAF's files into htmlFolder; false when the SCAF can't be read. */
    fun extractScafDatabase(scafFile: File, scafType: SCAFType, htmlFolder: File): Boolean {
        return try {
            SQLiteDatabase.openDatabase(scafFile.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT file_name, file_data FROM jsfiles", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        // file_name may hold subfolders, for example "js/app.js", whose parent
                        // folders mkdirs creates. Files that already exist are overwritten.
                        val file = File(htmlFolder, cursor.getString(0))
                        file.parentFile?.mkdirs()
                        file.writeBytes(cursor.getBlob(1))
                    }
                }
            }
            // True only once every row has been written. A failure midway leaves the files already
            // written in place.
            true
        } catch (e: Exception) {
            Log.e("OMNIS_INTERFACE", "Unable to extract the $scafType SCAF: ${e.message}")
            false
        }
    }
}
