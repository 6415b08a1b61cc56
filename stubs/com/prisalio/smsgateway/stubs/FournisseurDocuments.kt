package com.prisalio.smsgateway.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection

/**
 * Stand-in for the phone's documents app, the provider behind what the system picker returns:
 * it serves the files put in it as content://documents.telephone/{name}, with their name, size
 * and type.
 */
class FournisseurDocuments : ContentProvider() {
  private val dossier by lazy { File(context!!.cacheDir, "telephone-documents").apply { mkdirs() } }

  override fun onCreate() = true

  /** Puts a document in the phone and gives its uri. */
  fun deposer(nom: String, octets: ByteArray): Uri {
    File(dossier, nom).writeBytes(octets)
    return Uri.parse("content://$AUTORITE/$nom")
  }

  private fun fichier(uri: Uri) = File(dossier, uri.lastPathSegment!!)

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
      addRow(arrayOf<Any>(fichier(uri).name, fichier(uri).length()))
    }

  override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(fichier(uri).name)

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(fichier(uri), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

  companion object {
    const val AUTORITE = "documents.telephone"
  }
}
