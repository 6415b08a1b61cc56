/*
 * Exposes MiseAJourDirecte to JavaScript as the native module "DentoLinkMiseAJour". The state read
 * and the confirm and forget calls run on the calling bridge thread. The check runs on a private
 * single-thread executor, so it does not block the caller. Every JSONObject returned by
 * MiseAJourDirecte is flattened by versCarte before the promise is resolved. appliquer reloads the
 * React host only when MiseAJourDirecte.pret reports true.
 */
package com.prisalio.smsgateway

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Pont React Native vers MiseAJourDirecte : état, vérification et
 * application de la nouvelle version.
 */
class MiseAJourModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * A single worker thread, so concurrent verifier calls run one after another rather than in
   * parallel.
   */
  private val fil: ExecutorService = Executors.newSingleThreadExecutor()

  override fun getName() = "DentoLinkMiseAJour"

  @ReactMethod
  fun etat(promise: Promise) {
    promise.resolve(versCarte(MiseAJourDirecte.etat(reactContext)))
  }

  @ReactMethod
  fun verifier(promise: Promise) {
    fil.execute {
      try {
        promise.resolve(versCarte(MiseAJourDirecte.verifier(reactContext)))
      } catch (e: Exception) {
        promise.reject("MISE_A_JOUR", e.message ?: "Vérification impossible", e)
      }
    }
  }

  @ReactMethod
  fun confirmer() {
    MiseAJourDirecte.confirmer(reactContext)
  }

  @ReactMethod
  fun oublierChangement() {
    MiseAJourDirecte.oublierChangement(reactContext)
  }

  /** Recharge l'hôte React pour appliquer la mise à jour prête. */
  @ReactMethod
  fun appliquer(promise: Promise) {
    if (!MiseAJourDirecte.pret(reactContext)) {
      promise.resolve(false)
      return
    }
    // The promise is resolved before the reload is queued on the UI thread, so JavaScript receives
    // true before its host is reloaded.
    promise.resolve(true)
    UiThreadUtil.runOnUiThread {
      // If the application object is not a MainApplication, the safe cast yields null and nothing
      // is reloaded, even though true was already returned.
      val application = reactContext.applicationContext as? MainApplication
      application?.reactHost?.reload("Mise à jour directe")
    }
  }

  /** JSONObject → WritableMap ; les valeurs non simples deviennent des chaînes. */
  private fun versCarte(json: JSONObject): WritableMap {
    val carte = Arguments.createMap()
    val clés = json.keys()
    while (clés.hasNext()) {
      val clé = clés.next()
      // Nested JSONObject or JSONArray values fall to the else branch and are stored as their JSON
      // text. A Long is stored as a double because WritableMap has no long entry, so values above
      // 2^53 lose precision.
      when (val valeur = json.get(clé)) {
        is Boolean -> carte.putBoolean(clé, valeur)
        is Int -> carte.putInt(clé, valeur)
        is Long -> carte.putDouble(clé, valeur.toDouble())
        is Double -> carte.putDouble(clé, valeur)
        // Matched by equality with the JSONObject.NULL sentinel, so JSON null becomes a real null
        // in the map rather than the string "null".
        JSONObject.NULL -> carte.putNull(clé)
        else -> carte.putString(clé, valeur.toString())
      }
    }
    return carte
  }

  override fun invalidate() {
    // shutdown lets a verifier task that is already queued finish, but refuses new tasks.
    fil.shutdown()
    super.invalidate()
  }
}
