package com.prisalio.smsgateway

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Pont React Native vers NotificationsConversation : mode des discussions,
 * bulles, sourdine et fermeture. Les identifiants arrivent de JavaScript en
 * nombres ; 0 ou rien veut dire aucun.
 */
class BullesModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NotificationsConversation.TAG

  private fun id(valeur: Double?): Int? = valeur?.toInt()?.takeIf { it > 0 }

  private fun cle(contact: Double?, groupe: Double?): String? =
    NotificationsConversation.cleDe(id(contact), id(groupe))

  @ReactMethod
  fun mode(promise: Promise) {
    promise.resolve(NotificationsConversation.mode(reactContext))
  }

  @ReactMethod
  fun definirMode(mode: String) {
    NotificationsConversation.definirMode(reactContext, mode)
  }

  @ReactMethod
  fun bullesPossibles(promise: Promise) {
    promise.resolve(NotificationsConversation.bullesPossibles)
  }

  @ReactMethod
  fun bulleDepuisApplication(contact: Double?, groupe: Double?, titre: String, promise: Promise) {
    promise.resolve(NotificationsConversation.bulleDepuisApplication(reactContext, id(contact), id(groupe), titre))
  }

  @ReactMethod
  fun estEnBulle(contact: Double?, groupe: Double?, promise: Promise) {
    promise.resolve(NotificationsConversation.estEnBulle(reactContext, id(contact), id(groupe)))
  }

  /** Fin de la sourdine en ms depuis l'époque, 0 sans sourdine. */
  @ReactMethod
  fun sourdineJusqua(contact: Double?, groupe: Double?, promise: Promise) {
    val cle = cle(contact, groupe)
    promise.resolve(if (cle == null) 0.0 else NotificationsConversation.sourdineJusqua(reactContext, cle).toDouble())
  }

  @ReactMethod
  fun definirSourdine(contact: Double?, groupe: Double?, jusqua: Double) {
    cle(contact, groupe)?.let { NotificationsConversation.definirSourdine(reactContext, it, jusqua.toLong()) }
  }

  @ReactMethod
  fun fermer(contact: Double?, groupe: Double?) {
    cle(contact, groupe)?.let { NotificationsConversation.fermer(reactContext, it) }
  }

  @ReactMethod
  fun oublier() {
    NotificationsConversation.oublier(reactContext)
  }
}
