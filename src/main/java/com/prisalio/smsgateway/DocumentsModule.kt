/*
 * Lets JavaScript pick a PDF or image through the system document picker and get back a cached
 * copy with its name, type and size. choisir stores the pending promise and opens the picker. The
 * listener registered in init catches the result and hands the copy work to recevoir on a single
 * background thread. Only one request is pending at a time, and the size limit is a shared field
 * set by each call and read later by the worker.
 */
package com.prisalio.smsgateway

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Sélecteur de documents (PDF / images).
 *
 * Le document choisi est copié dans le cache de l'application (dossier
 * "pieces") et son uri est renvoyé à JavaScript, avec son nom, son type et sa
 * taille. Au-delà de la limite demandée, seul "tropGros" est signalé.
 *
 * Le cache est nettoyé à chaque appel : les fichiers de plus de 24 h sont
 * supprimés.
 */
class DocumentsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Cleared before it is settled, so a repeated or late result cannot resolve the same promise
     * twice.
     */
    private var attente: Promise? = null
    /**
     * The single thread runs copies one after another, away from the main thread.
     */
    private val fil: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The default is 10 × 1024 × 1024 = 10,485,760 bytes, replaced on every choisir call.
     */
    private var limiteOctets: Long = 10 * 1024 * 1024L

    override fun getName(): String = "DentoLinkDocuments"

    private val ecouteur: ActivityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            // Results carrying other request codes are ignored here.
            if (requestCode != CODE_SELECTION) return
            val promise = attente ?: return
            attente = null
            val uri = data?.data
            // A cancelled picker or a missing uri resolves with null instead of rejecting.
            if (resultCode != Activity.RESULT_OK || uri == null) {
                promise.resolve(null)
                return
            }
            fil.execute { recevoir(uri, promise) }
        }
    }

    init {
        reactContext.addActivityEventListener(ecouteur)
    }

    @ReactMethod
    fun choisir(limite: Double, promise: Promise) {
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("DOCUMENTS", "Application en arrière-plan")
            return
        }
        // A previous unanswered request is resolved with null so its JavaScript caller stops
        // waiting.
        attente?.resolve(null)
        attente = promise
        // toLong drops any fraction, so 5242880.7 becomes 5242880.
        limiteOctets = limite.toLong()
        val intention = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf("application/pdf", "image/jpeg", "image/png", "image/webp", "image/gif")
            )
        }
        try {
            activity.startActivityForResult(intention, CODE_SELECTION)
        } catch (e: Exception) {
            // Clearing the pending promise stops a later picker result from being matched to this
            // rejected call.
            attente = null
            promise.reject("DOCUMENTS", e.message ?: "Sélecteur de fichiers indisponible", e)
        }
    }

    private fun recevoir(uri: Uri, promesse: Promise) {
        try {
            val resolver = reactContext.contentResolver
            var nom = "document"
            // -1 marks an unknown size. It is never above the limit, so the file is still copied
            // and then checked by counting bytes.
            var taille = -1L
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { curseur ->
                    if (curseur.moveToFirst()) {
                        val iNom = curseur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val iTaille = curseur.getColumnIndex(OpenableColumns.SIZE)
                        if (iNom >= 0 && !curseur.isNull(iNom)) nom = curseur.getString(iNom)
                        if (iTaille >= 0 && !curseur.isNull(iTaille)) taille = curseur.getLong(iTaille)
                    }
                }
            val type = resolver.getType(uri) ?: "application/octet-stream"

            val resultat = Arguments.createMap().apply {
                putString("nom", nom)
                putString("type", type)
            }

            // Taille annoncée déjà au-delà de la limite : rien n'est copié.
            if (taille > limiteOctets) {
                resultat.putDouble("taille", taille.toDouble())
                resultat.putBoolean("tropGros", true)
                promesse.resolve(resultat)
                return
            }

            val dossier = File(reactContext.cacheDir, "pieces").apply { mkdirs() }
            // Deletes cached copies older than 24 × 60 × 60 × 1000 = 86,400,000 ms.
            dossier.listFiles()?.forEach { ancien ->
                if (System.currentTimeMillis() - ancien.lastModified() > 24 * 60 * 60 * 1000L) {
                    ancien.delete()
                }
            }

            // Any character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, so "Radio été.pdf" becomes "Radio__t_.pdf". takeLast keeps the end of
            // the name, which holds the extension.
            val sureNom = nom.replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(80).ifEmpty { "document" }
            // The millisecond prefix keeps two picks of the same name from overwriting each other.
            val cible = File(dossier, "${System.currentTimeMillis()}-$sureNom")

            // Le comptage porte sur les octets réellement lus : la taille
            // annoncée peut être absente ou fausse.
            var ecrits = 0L
            resolver.openInputStream(uri)?.use { entree ->
                FileOutputStream(cible).use { sortie ->
                    val tampon = ByteArray(64 * 1024)
                    while (true) {
                        val lus = entree.read(tampon)
                        if (lus < 0) break
                        ecrits += lus
                        // The chunk that crosses the limit is not written. ecrits then includes
                        // that whole chunk, so with a limit of 100,000 and 65,536-byte reads, the
                        // reported size is 131,072.
                        if (ecrits > limiteOctets) break
                        sortie.write(tampon, 0, lus)
                    }
                }
            } ?: throw IllegalStateException("Fichier illisible")

            if (ecrits > limiteOctets) {
                // Deletes the partial copy so no truncated file is left behind.
                cible.delete()
                resultat.putDouble("taille", ecrits.toDouble())
                resultat.putBoolean("tropGros", true)
                promesse.resolve(resultat)
                return
            }

            resultat.putString("uri", Uri.fromFile(cible).toString())
            resultat.putDouble("taille", ecrits.toDouble())
            resultat.putBoolean("tropGros", false)
            promesse.resolve(resultat)
        } catch (e: Exception) {
            // Any failure, including an unreadable stream, rejects with the error message.
            promesse.reject("DOCUMENTS", e.message ?: "Document illisible", e)
        }
    }

    companion object {
        private const val CODE_SELECTION = 4711
    }
}
