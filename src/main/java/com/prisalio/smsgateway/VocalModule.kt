/*
 * Records microphone audio into an AAC .m4a file in the app cache and exposes the controls to
 * React Native. demarrer releases any earlier recorder and its unreturned file, then sets up and
 * starts a new one. arreter stops it and resolves with the file's uri, name, elapsed time and
 * size; annuler discards it; effacer removes a file returned earlier. The three fields are shared
 * state, cleared after every stop, cancel or failed start.
 */
package com.prisalio.smsgateway

import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

/**
 * Module natif d'enregistrement vocal (MediaRecorder).
 */
class VocalModule(private val contexte: ReactApplicationContext) : ReactContextBaseJavaModule(contexte) {

  /**
   * Non-null only from a start attempt until the next stop, cancel or failure; arreter rejects
   * when it or fichier is null.
   */
  private var enregistreur: MediaRecorder? = null
  private var fichier: File? = null
  /**
   * Start time on the elapsedRealtime clock, so duree_ms = stop minus start, e.g. 13500 - 10000 =
   * 3500.
   */
  private var debut = 0L

  override fun getName(): String = "DentoLinkVocal"

  /**
   * Release errors are swallowed so callers can always clear the field and go on cleaning up.
   */
  private fun liberer() {
    try {
      enregistreur?.release()
    } catch (_: Exception) {
    }
    enregistreur = null
  }

  @ReactMethod
  fun demarrer(promise: Promise) {
    try {
      liberer()
      // Files already returned by arreter are no longer tracked, so only an unfinished recording
      // is deleted here.
      fichier?.delete()
      val cible = File(contexte.cacheDir, "vocal-${System.currentTimeMillis()}.m4a")
      val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(contexte)
      } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
      }
      // Stored before setup, so a failed prepare or start is released and its file deleted below,
      // leaving nothing for arreter to stop.
      enregistreur = recorder
      fichier = cible
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      recorder.setAudioChannels(1)
      recorder.setAudioSamplingRate(44100)
      recorder.setAudioEncodingBitRate(64000)
      // The recorder stops capturing at this limit, but duree_ms still counts until arreter is
      // called.
      recorder.setMaxDuration(300000) // 5 min
      recorder.setOutputFile(cible.absolutePath)
      recorder.prepare()
      recorder.start()
      debut = SystemClock.elapsedRealtime()
      promise.resolve(true)
    } catch (erreur: Exception) {
      liberer()
      fichier?.delete()
      fichier = null
      promise.reject("vocal", erreur.message ?: "Micro indisponible", erreur)
    }
  }

  @ReactMethod
  fun arreter(promise: Promise) {
    val recorder = enregistreur
    val cible = fichier
    if (recorder == null || cible == null) {
      promise.reject("vocal", "Aucun enregistrement en cours")
      return
    }
    val duree = SystemClock.elapsedRealtime() - debut
    try {
      recorder.stop()
    } catch (erreur: Exception) {
      // Échec de l'arrêt : l'enregistrement est considéré trop court.
      liberer()
      cible.delete()
      fichier = null
      promise.reject("vocal", "Enregistrement trop court")
      return
    }
    liberer()
    fichier = null
    val resultat = Arguments.createMap()
    // effacer strips this same prefix to find the file again.
    resultat.putString("uri", "file://${cible.absolutePath}")
    resultat.putString("nom", cible.name)
    resultat.putDouble("duree_ms", duree.toDouble())
    resultat.putDouble("taille", cible.length().toDouble())
    promise.resolve(resultat)
  }

  @ReactMethod
  fun annuler() {
    liberer()
    fichier?.delete()
    fichier = null
  }

  @ReactMethod
  fun effacer(uri: String) {
    try {
      // Only a file whose parent equals the cache directory is deleted; other paths and any errors
      // are silently ignored.
      val cible = File(uri.removePrefix("file://"))
      // Ne supprime que les fichiers situés directement dans le cache.
      if (cible.parentFile == contexte.cacheDir) cible.delete()
    } catch (_: Exception) {
    }
  }
}
