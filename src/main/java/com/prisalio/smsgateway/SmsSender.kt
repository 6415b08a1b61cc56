/*
 * Sends SMS through SmsManager and reports each outcome once, via a callback posted to the main
 * thread. send validates the input, splits the text, records a Job under its smsId and gives each
 * part its own one-shot ACTION_SENT PendingIntent. The receiver, which register must install
 * beforehand, counts confirmed parts. It finishes the job on the first failure or when all parts
 * succeed. A delayed task fails the job if confirmations are missing after timeoutMs. finish is
 * the only exit: it marks the job done, removes it from jobs and posts the callback.
 */
package com.prisalio.smsgateway

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Envoie les SMS et suit la confirmation de chaque partie grâce au
 * `PendingIntent` d'envoi.
 */
class SmsSender(context: Context) {

  /**
   * Registration, PendingIntents and permission checks all use this one context, so unregister
   * removes the receiver from the same context that register added it to.
   */
  private val appContext = context.applicationContext
  /**
   * Main-thread handler on which every callback and the timeout run.
   */
  private val handler = Handler(Looper.getMainLooper())

  /** Carte SIM de départ (subscription id). -1 = SIM par défaut de l'appareil. */
  var subscriptionId: Int = -1

  /**
   * Per-send state. parts is the number of confirmations expected, okParts counts those received
   * with RESULT_OK, and done lets finish act only once.
   */
  private class Job(
    val smsId: String,
    val parts: Int,
    val callback: (Boolean, String?) -> Unit,
  ) {
    /**
     * Volatile because finish can set it on the thread calling send (the exception path), while
     * the receiver and the timeout read it on the main thread.
     */
    @Volatile
    var done = false
    var okParts = 0
  }

  /**
   * Keyed by smsId. An entry exists only between send storing it and finish removing it, which is
   * also how duplicate sends are detected.
   */
  private val jobs = ConcurrentHashMap<String, Job>()

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
      // Broadcasts without sms_id, or for an id no longer in jobs because it already finished or
      // timed out, are ignored.
      val smsId = intent.getStringExtra("sms_id") ?: return
      val job = jobs[smsId] ?: return
      if (job.done) return

      // resultCode is the result the platform attached to the sent-broadcast for this part.
      val code = resultCode
      if (code != Activity.RESULT_OK) {
        // One failing part fails the whole SMS at once. Confirmations for later parts then find no
        // job and are dropped.
        finish(job, false, describe(code))
        return
      }

      // Example: a message split into 3 parts finishes true only on the third RESULT_OK. Two
      // successes followed by silence end in the timeout failure.
      job.okParts++
      if (job.okParts >= job.parts) {
        finish(job, true, null)
      }
    }
  }

  private var registered = false

  /** Enregistre le récepteur des confirmations d'envoi (une seule fois). */
  fun register() {
    // The flag keeps a second register call from adding the receiver twice.
    if (registered) return
    // The receiver is not exported. The sent-intents built in send target this package explicitly,
    // so they still reach it.
    ContextCompat.registerReceiver(
      appContext,
      receiver,
      IntentFilter(ACTION_SENT),
      ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    registered = true
  }

  fun unregister() {
    if (!registered) return
    // Errors from unregisterReceiver are ignored, so the flag is reset in every case.
    try {
      appContext.unregisterReceiver(receiver)
    } catch (_: Exception) {
    }
    registered = false
  }

  fun hasPermission(): Boolean =
    ContextCompat.checkSelfPermission(appContext, Manifest.permission.SEND_SMS) ==
      PackageManager.PERMISSION_GRANTED

  /**
   * Envoie un SMS. Le rappel est appelé sur le thread principal, une seule
   * fois par envoi.
   */
  fun send(
    smsId: String,
    rawPhone: String,
    message: String,
    timeoutMs: Long = 45_000L,
    callback: (Boolean, String?) -> Unit,
  ) {
    // Each validation failure posts the callback instead of calling it directly. Callers therefore
    // always get results on the main thread and never inside send itself.
    if (!hasPermission()) {
      handler.post { callback(false, "Permission SMS non accordée sur le téléphone") }
      return
    }

    // A number made only of spaces, dots, hyphens or parentheses normalizes to an empty string and
    // is rejected below.
    val phone = normalizePhone(rawPhone)
    if (phone.isEmpty()) {
      handler.post { callback(false, "Numéro de téléphone vide") }
      return
    }
    if (message.isBlank()) {
      handler.post { callback(false, "Message vide") }
      return
    }
    // A second send with an smsId that is still awaiting confirmation is refused rather than
    // replacing the pending job.
    if (jobs.containsKey(smsId)) {
      handler.post { callback(false, "Envoi déjà en cours pour ce SMS") }
      return
    }

    val smsManager = smsManager()
    // If divideMessage throws, the whole text is sent as a single part.
    val parts: ArrayList<String> = try {
      smsManager.divideMessage(message)
    } catch (_: Exception) {
      arrayListOf(message)
    }

    // The job is stored before anything is sent, so confirmations that arrive quickly already find
    // it.
    val job = Job(smsId, parts.size, callback)
    jobs[smsId] = job

    val sentIntents = ArrayList<PendingIntent>(parts.size)
    for (i in parts.indices) {
      val intent = Intent(ACTION_SENT)
        .setPackage(appContext.packageName)
        .putExtra("sms_id", smsId)
        .putExtra("part", i)
      // Each PendingIntent gets a fresh request code from requestSeq. Intents that differ only in
      // their extras are treated as equal, so without distinct codes the system would hand back
      // the same PendingIntent for several parts.
      val pi = PendingIntent.getBroadcast(
        appContext,
        requestSeq.incrementAndGet(),
        intent,
        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
      )
      sentIntents.add(pi)
    }

    try {
      // One part uses sendTextMessage. Several parts use sendMultipartTextMessage with one
      // sent-intent per part, matching job.parts.
      if (parts.size == 1) {
        smsManager.sendTextMessage(phone, null, parts[0], sentIntents[0], null)
      } else {
        smsManager.sendMultipartTextMessage(phone, null, parts, sentIntents, null)
      }
      // Only the last four digits of the number reach the log, through mask.
      Log.i(TAG, "SMS $smsId → ${mask(phone)} (${parts.size} partie(s)) remis au système")
    } catch (e: Exception) {
      Log.e(TAG, "Exception envoi SMS $smsId", e)
      // An exception thrown while handing off the message ends the job immediately and skips
      // scheduling the timeout.
      finish(job, false, e.message ?: "Erreur d'envoi SMS")
      return
    }

    // The timeout starts after the hand-off to the system. If the job has already finished, done
    // is true and nothing happens.
    handler.postDelayed({
      if (!job.done) {
        finish(job, false, "Aucune confirmation de l'opérateur (délai dépassé)")
      }
    }, timeoutMs)
  }

  private fun finish(job: Job, ok: Boolean, error: String?) {
    // The done check makes finish idempotent. The receiver, the timeout and the exception path can
    // all reach it, yet the callback is posted once.
    if (job.done) return
    job.done = true
    jobs.remove(job.smsId)
    handler.post { job.callback(ok, error) }
  }

  /** SmsManager de la SIM de départ (sinon celle par défaut de l'appareil). */
  private fun smsManager(): SmsManager {
    // From Android S the manager comes from the system service; earlier versions use the
    // deprecated getDefault.
    val base = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      appContext.getSystemService(SmsManager::class.java)!!
    } else {
      @Suppress("DEPRECATION")
      SmsManager.getDefault()!!
    }
    // Any subscriptionId below zero, including the default -1, keeps the device default SIM.
    if (subscriptionId < 0) return base
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        base.createForSubscriptionId(subscriptionId)
      } else {
        @Suppress("DEPRECATION")
        SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
      }
    } catch (e: Exception) {
      // An unusable subscription falls back to the default manager with a warning instead of
      // failing the send.
      Log.w(TAG, "SIM $subscriptionId indisponible, SIM par défaut utilisée : ${e.message}")
      base
    }
  }

  /**
   * Example: "0123456789" is logged as "…6789". Numbers of four characters or fewer are logged
   * unchanged.
   */
  private fun mask(phone: String): String =
    if (phone.length > 4) "…" + phone.takeLast(4) else phone

  /** Traduit un code de résultat d'envoi en message lisible. */
  private fun describe(code: Int): String = when (code) {
    // Any other code is reported with its value.
    SmsManager.RESULT_ERROR_GENERIC_FAILURE ->
      "Refus générique de l'opérateur : vérifiez la carte SIM choisie dans l'app (réseau, crédit SMS)"
    SmsManager.RESULT_ERROR_RADIO_OFF -> "Radio désactivée (mode avion ?)"
    SmsManager.RESULT_ERROR_NULL_PDU -> "Message invalide (PDU nul)"
    SmsManager.RESULT_ERROR_NO_SERVICE -> "Aucun réseau mobile sur cette SIM"
    SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "Limite d'envoi Android atteinte, réessayez plus tard"
    SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE -> "Numéro bloqué par la liste FDN de la SIM"
    SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED -> "Numéro court non autorisé"
    SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED -> "Numéro court non autorisé"
    SmsManager.RESULT_RADIO_NOT_AVAILABLE -> "Radio indisponible (téléphone hors réseau ?)"
    SmsManager.RESULT_NETWORK_REJECT ->
      "Rejeté par le réseau de l'opérateur : vérifiez la carte SIM choisie dans l'app (réseau, crédit SMS)"
    SmsManager.RESULT_INVALID_ARGUMENTS -> "Numéro ou message invalide"
    SmsManager.RESULT_INVALID_STATE -> "Téléphone dans un état invalide pour l'envoi (appel en cours ?)"
    SmsManager.RESULT_NO_MEMORY -> "Mémoire SMS pleine"
    SmsManager.RESULT_INVALID_SMS_FORMAT -> "Format de SMS invalide"
    SmsManager.RESULT_SYSTEM_ERROR -> "Erreur système du téléphone"
    // Only these modem errors and the final fallback put the numeric code in the text.
    SmsManager.RESULT_MODEM_ERROR, SmsManager.RESULT_RIL_MODEM_ERR ->
      "Erreur du modem (code $code) : vérifiez la carte SIM choisie dans l'app (réseau, crédit SMS), et vérifiez le numéro du centre SMS dans l'application Messages"
    SmsManager.RESULT_NETWORK_ERROR -> "Erreur réseau de l'opérateur"
    SmsManager.RESULT_ENCODING_ERROR -> "Erreur d'encodage du message"
    SmsManager.RESULT_INVALID_SMSC_ADDRESS ->
      "Numéro du centre SMS (SMSC) manquant ou invalide sur la SIM"
    SmsManager.RESULT_OPERATION_NOT_ALLOWED -> "Envoi non autorisé par l'opérateur"
    SmsManager.RESULT_INTERNAL_ERROR -> "Erreur interne Android"
    SmsManager.RESULT_CANCELLED -> "Envoi annulé"
    SmsManager.RESULT_REQUEST_NOT_SUPPORTED -> "Envoi de SMS non supporté par cette SIM"
    SmsManager.RESULT_SMS_SEND_RETRY_FAILED ->
      "Échec après plusieurs tentatives : vérifiez la carte SIM choisie dans l'app (réseau, crédit SMS)"
    SmsManager.RESULT_NO_DEFAULT_SMS_APP -> "Aucune application SMS par défaut"
    SmsManager.RESULT_USER_NOT_ALLOWED -> "Envoi refusé par l'utilisateur ou l'administrateur"
    SmsManager.RESULT_RIL_RADIO_NOT_AVAILABLE -> "Radio indisponible (téléphone hors réseau ?)"
    SmsManager.RESULT_RIL_SMS_SEND_FAIL_RETRY ->
      "Échec après plusieurs tentatives : vérifiez la carte SIM choisie dans l'app (réseau, crédit SMS)"
    SmsManager.RESULT_RIL_NETWORK_REJECT ->
      "Rejeté par le réseau de l'opérateur : vérifiez la carte SIM choisie dans l'app (réseau, crédit SMS)"
    SmsManager.RESULT_RIL_INVALID_STATE, SmsManager.RESULT_RIL_INVALID_MODEM_STATE ->
      "Téléphone dans un état invalide pour l'envoi (appel en cours ?)"
    SmsManager.RESULT_RIL_INVALID_ARGUMENTS -> "Numéro ou message invalide"
    SmsManager.RESULT_RIL_NO_MEMORY -> "Mémoire SMS pleine"
    SmsManager.RESULT_RIL_REQUEST_RATE_LIMITED -> "Trop de SMS envoyés d'un coup, réessayez plus tard"
    SmsManager.RESULT_RIL_INVALID_SMS_FORMAT -> "Format de SMS invalide"
    SmsManager.RESULT_RIL_SYSTEM_ERR -> "Erreur système du téléphone"
    SmsManager.RESULT_RIL_ENCODING_ERR -> "Erreur d'encodage du message"
    SmsManager.RESULT_RIL_INVALID_SMSC_ADDRESS ->
      "Numéro du centre SMS (SMSC) manquant ou invalide sur la SIM"
    SmsManager.RESULT_RIL_NETWORK_ERR -> "Erreur réseau de l'opérateur"
    SmsManager.RESULT_RIL_INTERNAL_ERR -> "Erreur interne Android"
    SmsManager.RESULT_RIL_REQUEST_NOT_SUPPORTED -> "Envoi de SMS non supporté par cette SIM"
    SmsManager.RESULT_RIL_NETWORK_NOT_READY -> "Réseau mobile pas encore prêt, réessayez"
    SmsManager.RESULT_RIL_OPERATION_NOT_ALLOWED -> "Envoi non autorisé par l'opérateur"
    SmsManager.RESULT_RIL_CANCELLED -> "Envoi annulé"
    SmsManager.RESULT_RIL_SIM_ABSENT -> "Aucune carte SIM détectée"
    SmsManager.RESULT_RIL_SIMULTANEOUS_SMS_AND_CALL_NOT_ALLOWED, SmsManager.RESULT_RIL_BLOCKED_DUE_TO_CALL ->
      "Envoi impossible pendant un appel"
    SmsManager.RESULT_RIL_ACCESS_BARRED -> "Accès au réseau interdit (SIM bloquée ?)"
    else -> "Erreur d'envoi (code $code)"
  }

  companion object {
    /**
     * Used both by the receiver's filter and by every sent-intent, so the two must stay identical.
     */
    const val ACTION_SENT = "com.prisalio.smsgateway.SMS_SENT"
    private const val TAG = "DentoLinkSms"
    /**
     * Shared by every SmsSender instance, so request codes stay distinct across senders in the
     * process.
     */
    private val requestSeq = AtomicInteger(1000)

    /**
     * Trims, then removes whitespace, dots, hyphens and parentheses; a leading plus and any
     * letters are kept. Example: " (01) 23.45-67 " becomes "01234567".
     */
    fun normalizePhone(raw: String): String =
      raw.trim().replace(Regex("[\\s.\\-()]"), "")
  }
}
