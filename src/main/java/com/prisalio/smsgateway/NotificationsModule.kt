/*
 * Gives JavaScript the module "DentoLinkNotifications". It reports whether notifications and the
 * two app channels are allowed, previews the bundled sounds and opens the system settings page.
 * The last Ringtone played is kept in lecture, so a new preview stops the previous one before
 * starting. Channel ids come from MainApplication, and the sound URI comes from
 * MainApplication.sonnerie.
 */
package com.prisalio.smsgateway

import android.app.NotificationManager
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Pont minimal vers les réglages de notification Android et les sons
 * livrés avec l'application.
 */
class NotificationsModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Written only by ecouterSon. It is replaced on each call and is null when no ringtone could be
   * created.
   */
  private var lecture: Ringtone? = null

  override fun getName() = "DentoLinkNotifications"

  /**
   * Any channel name other than "messages", including "alertes", maps to the notification sound.
   */
  private fun son(canal: String): Int = when (canal) {
    "messages" -> R.raw.dentolink_message
    else -> R.raw.dentolink_notification
  }

  private fun canalBloque(gestionnaire: NotificationManager?, id: String): Boolean {
    // Before Android O there are no channels. A missing manager or an unknown channel also counts
    // as not blocked, so only an explicit IMPORTANCE_NONE reports true.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || gestionnaire == null) return false
    val canal = gestionnaire.getNotificationChannel(id) ?: return false
    return canal.importance == NotificationManager.IMPORTANCE_NONE
  }

  /** Renvoie l'état des notifications et des canaux de l'application. */
  @ReactMethod
  fun etat(promise: Promise) {
    val gestionnaire = reactContext.getSystemService(NotificationManager::class.java)
    // The entries sonDentoLink and nom are fixed values here (true and null). Only the last three
    // entries depend on the device.
    val carte = Arguments.createMap().apply {
      putBoolean("sonDentoLink", true)
      putString("nom", null)
      // A null manager gives null, and null != false, so notifications are reported as enabled
      // when the service is unavailable.
      putBoolean("notificationsActives", gestionnaire?.areNotificationsEnabled() != false)
      putBoolean("messagesBloques", canalBloque(gestionnaire, MainApplication.CANAL_DISCUSSIONS))
      putBoolean("alertesBloquees", canalBloque(gestionnaire, MainApplication.CANAL_ALERTES))
    }
    promise.resolve(carte)
  }

  /** Joue le son associé au canal donné. */
  @ReactMethod
  fun ecouterSon(canal: String, promise: Promise) {
    try {
      lecture?.stop()
      lecture = RingtoneManager.getRingtone(
        reactContext,
        MainApplication.sonnerie(reactContext, son(canal))
      )?.also { it.play() }
      // Resolves false, without rejecting, when RingtoneManager returned no ringtone for the URI.
      promise.resolve(lecture != null)
    } catch (e: Exception) {
      promise.reject("SONNERIE", e.message ?: "Lecture impossible", e)
    }
  }

  @ReactMethod
  fun ecouter(promise: Promise) = ecouterSon("alertes", promise)

  /** Ouvre les réglages système de notifications pour cette application. */
  @ReactMethod
  fun ouvrirReglages(promise: Promise) {
    try {
      // Android O and later have a per-app notification settings screen. Older versions fall back
      // to the app details screen, addressed by a package: URI.
      val intention = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.packageName)
      } else {
        Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:${reactContext.packageName}")
        )
      }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // FLAG_ACTIVITY_NEW_TASK is added because the activity is started from the application
      // context rather than from an Activity.
      reactContext.startActivity(intention)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("SONNERIE", e.message ?: "Réglages indisponibles", e)
    }
  }
}
