/*
 * Keeps the gateway's persistent state in one private SharedPreferences file, and most scalar
 * values are properties whose getter and setter go straight to that file, so every instance sees
 * the same data whatever Context built it. Lists (pending confirmations, send history, sent ids)
 * are stored as JSON array strings that are parsed on each read and rewritten whole on each
 * change. clear() wipes the file but keeps fcmToken, and snapshot() gathers all of it, plus live
 * permission and battery checks, into a WritableMap for the React side.
 */
package com.prisalio.smsgateway

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local store (SharedPreferences) for pairing info, runtime flags and a
 * small ring buffer of recent SMS send history shown in the UI.
 */
class GatewayState(context: Context) {

  /**
   * The application context is kept instead of the caller's, so a long-lived instance does not
   * hold on to an Activity.
   */
  private val appContext = context.applicationContext

  /**
   * Setters use apply(), which writes to disk in the background, but later getters on this file
   * already see the new value in memory.
   */
  private val prefs: SharedPreferences =
    appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  // --- Pairing & session -----------------------------------------------------

  var pairingCode: String?
    get() = prefs.getString(KEY_PAIRING_CODE, null)
    set(value) = prefs.edit().putString(KEY_PAIRING_CODE, value).apply()

  var practiceName: String?
    get() = prefs.getString(KEY_PRACTICE_NAME, null)
    set(value) = prefs.edit().putString(KEY_PRACTICE_NAME, value).apply()

  var fcmToken: String?
    get() = prefs.getString(KEY_FCM_TOKEN, null)
    set(value) = prefs.edit().putString(KEY_FCM_TOKEN, value).apply()

  /** URL du serveur, ou la valeur par défaut si aucune n'est enregistrée. */
  var serverUrl: String
    get() = prefs.getString(KEY_SERVER_URL, null) ?: DEFAULT_SERVER_URL
    set(value) = prefs.edit().putString(KEY_SERVER_URL, value).apply()

  /**
   * A blank code counts as unpaired as well as a missing one, and snapshot() relies on this to
   * report STATE_UNPAIRED.
   */
  fun isPaired(): Boolean = !pairingCode.isNullOrBlank()

  var lastError: String?
    get() = prefs.getString(KEY_LAST_ERROR, null)
    set(value) = prefs.edit().putString(KEY_LAST_ERROR, value).apply()

  /**
   * A missing value reads as STATE_DISCONNECTED, so a fresh install starts disconnected.
   */
  var connectionState: String
    get() = prefs.getString(KEY_CONN_STATE, STATE_DISCONNECTED) ?: STATE_DISCONNECTED
    set(value) = prefs.edit().putString(KEY_CONN_STATE, value).apply()

  var sentTotal: Int
    get() = prefs.getInt(KEY_SENT_TOTAL, 0)
    set(value) = prefs.edit().putInt(KEY_SENT_TOTAL, value).apply()

  var failedTotal: Int
    get() = prefs.getInt(KEY_FAILED_TOTAL, 0)
    set(value) = prefs.edit().putInt(KEY_FAILED_TOTAL, value).apply()

  /** Identifiant de la carte SIM choisie pour l'envoi (-1 si non défini). */
  var simSubscriptionId: Int
    get() = prefs.getInt(KEY_SIM_SUB_ID, -1)
    set(value) = prefs.edit().putInt(KEY_SIM_SUB_ID, value).apply()

  /** Start of the current connection, 0 if unset. */
  var connectedSince: Long
    get() = prefs.getLong(KEY_CONNECTED_SINCE, 0L)
    set(value) = prefs.edit().putLong(KEY_CONNECTED_SINCE, value).apply()

  /** Raison de la dernière déconnexion enregistrée. */
  var lastDisconnectReason: String?
    get() = prefs.getString(KEY_LAST_DISCONNECT_REASON, null)
    set(value) = prefs.edit().putString(KEY_LAST_DISCONNECT_REASON, value).apply()

  /** Moment (epoch ms) de la dernière chute, 0 si jamais. */
  var lastDisconnectAt: Long
    get() = prefs.getLong(KEY_LAST_DISCONNECT_AT, 0L)
    set(value) = prefs.edit().putLong(KEY_LAST_DISCONNECT_AT, value).apply()

  /** Nombre de déconnexions enregistrées. */
  var disconnectCount: Int
    get() = prefs.getInt(KEY_DISCONNECT_COUNT, 0)
    set(value) = prefs.edit().putInt(KEY_DISCONNECT_COUNT, value).apply()

  /** Confirmations en attente, conservées jusqu'à clearConfirmations(). */
  fun queueConfirmation(event: String, data: JSONObject) {
    // Read, append, write back: each entry wraps the event name and its data, and the array only
    // grows until clearConfirmations() removes the key.
    val queue = pendingConfirmations()
    queue.put(JSONObject().put("event", event).put("data", data))
    prefs.edit().putString(KEY_PENDING_CONFIRMATIONS, queue.toString()).apply()
  }

  /**
   * A stored value that will not parse gives an empty array instead of throwing, so the next
   * queueConfirmation() replaces it with a one-item queue.
   */
  fun pendingConfirmations(): JSONArray = try {
    JSONArray(prefs.getString(KEY_PENDING_CONFIRMATIONS, "[]") ?: "[]")
  } catch (_: Exception) {
    JSONArray()
  }

  fun clearConfirmations() {
    prefs.edit().remove(KEY_PENDING_CONFIRMATIONS).apply()
  }

  /** Source et heure du dernier réveil. */
  var lastWake: String?
    get() = prefs.getString(KEY_LAST_WAKE, null)
    set(value) = prefs.edit().putString(KEY_LAST_WAKE, value).apply()

  fun recordWake(source: String) {
    // Stores a readable label rather than a timestamp; with source "X" at 9:30 local time it reads
    // "X à 09:30".
    lastWake = "$source à ${SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date())}"
  }

  /**
   * The count is read and then written back plus one, and each of the three values is its own
   * apply().
   */
  fun recordDisconnect(reason: String) {
    lastDisconnectReason = reason
    lastDisconnectAt = System.currentTimeMillis()
    disconnectCount = disconnectCount + 1
  }

  // --- History ---------------------------------------------------------------

  fun history(): JSONArray =
    try {
      // Same fallback as pendingConfirmations(): an unreadable history is treated as empty.
      JSONArray(prefs.getString(KEY_HISTORY, "[]") ?: "[]")
    } catch (_: Exception) {
      JSONArray()
    }

  /**
   * Puts the entry first, dropping any older entry with the same id, and
   * keeps at most HISTORY_MAX entries.
   */
  fun upsertHistory(entry: JSONObject) {
    val id = entry.optString("id")
    val current = history()
    val next = JSONArray()
    next.put(entry)
    // kept counts the new entry, so at most HISTORY_MAX - 1 older entries follow it. With 50
    // stored and a new id, 49 are copied and the oldest is dropped; if the id was already stored,
    // that copy is skipped and does not use a slot.
    var kept = 1
    for (i in 0 until current.length()) {
      val existing = current.optJSONObject(i) ?: continue
      if (existing.optString("id") == id) continue
      if (kept >= HISTORY_MAX) break
      next.put(existing)
      kept++
    }
    prefs.edit().putString(KEY_HISTORY, next.toString()).apply()
  }

  /** Identifiants d'envois récents, gardés en file pour éviter les doublons. */
  fun wasSent(id: String): Boolean = sentIds().contains(id)

  /**
   * Removing and then adding moves an existing id to the end of the insertion order, so the set
   * runs from oldest to newest. With 300 ids stored, a new one makes 301 and the loop drops the
   * first, oldest one.
   */
  fun markSent(id: String) {
    val ids = sentIds()
    ids.remove(id)
    ids.add(id)
    while (ids.size > SENT_IDS_MAX) ids.remove(ids.first())
    prefs.edit().putString(KEY_SENT_IDS, JSONArray(ids.toList()).toString()).apply()
  }

  private fun sentIds(): LinkedHashSet<String> {
    val set = LinkedHashSet<String>()
    try {
      // Ids are added one by one, so a bad element stops the read but keeps the ids that come
      // before it.
      val array = JSONArray(prefs.getString(KEY_SENT_IDS, "[]") ?: "[]")
      for (i in 0 until array.length()) set.add(array.getString(i))
    } catch (_: Exception) {
      // Liste illisible : on garde ce qui a pu être lu.
    }
    return set
  }

  /**
   * After this, every key falls back to its default (serverUrl to DEFAULT_SERVER_URL, counters to
   * 0). Both writes below run after clear(), because apply() calls on one file are applied in
   * order.
   */
  fun clear() {
    // The FCM token survives the reset.
    val token = fcmToken
    prefs.edit().clear().apply()
    fcmToken = token
    connectionState = STATE_UNPAIRED
  }

  // --- Permissions & battery ---------------------------------------------------

  fun hasSmsPermission(): Boolean =
    ContextCompat.checkSelfPermission(appContext, Manifest.permission.SEND_SMS) ==
      PackageManager.PERMISSION_GRANTED

  fun notificationsEnabled(): Boolean =
    NotificationManagerCompat.from(appContext).areNotificationsEnabled()

  /**
   * Asks the system each time; nothing here is cached in the preferences.
   */
  fun batteryExempt(): Boolean {
    val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    return pm.isIgnoringBatteryOptimizations(appContext.packageName)
  }

  // --- Snapshot for React ------------------------------------------------------

  fun snapshot(): WritableMap = Arguments.createMap().apply {
    val state = connectionState
    putBoolean("paired", isPaired())
    // Needs both the stored state and GatewayService.isRunning(), so a stored "connected" left
    // behind by a service that is no longer running shows as not connected.
    putBoolean("connected", state == STATE_CONNECTED && GatewayService.isRunning())
    // Pairing wins over the stored state: without a pairing code the UI always gets
    // STATE_UNPAIRED.
    putString("state", if (!isPaired()) STATE_UNPAIRED else state)
    putString("practiceName", practiceName)
    putString("lastError", lastError)
    putInt("sentTotal", sentTotal)
    putInt("failedTotal", failedTotal)
    // WritableMap has no setter for Long, so epoch milliseconds travel as doubles, which hold them
    // exactly. A value of 0 means unset.
    putDouble("connectedSince", connectedSince.toDouble())
    putBoolean("serviceRunning", GatewayService.isRunning())
    putBoolean("smsPermission", hasSmsPermission())
    putBoolean("notificationsEnabled", notificationsEnabled())
    putBoolean("batteryExempt", batteryExempt())
    putString("appVersion", "2.8.0")
    putInt("simSubscriptionId", simSubscriptionId)
    putString("lastDisconnectReason", lastDisconnectReason)
    putString("lastWake", lastWake)
    putInt("pendingConfirmations", pendingConfirmations().length())
    putDouble("lastDisconnectAt", lastDisconnectAt.toDouble())
    putInt("disconnectCount", disconnectCount)
    putString("serverUrl", serverUrl)

    val history = Arguments.createArray()
    // The labelled this picks the class's history() over anything in the apply block's receiver
    // scope.
    val h = this@GatewayState.history()
    for (i in 0 until h.length()) {
      val e = h.optJSONObject(i) ?: continue
      history.pushMap(
        Arguments.createMap().apply {
          putString("id", e.optString("id"))
          putString("phone", e.optString("phone"))
          putString("status", e.optString("status"))
          // With a null fallback, a missing "error" reaches JavaScript as null and not as a
          // string.
          putString("error", e.optString("error", null))
          putDouble("at", e.optLong("at").toDouble())
        }
      )
    }
    putArray("history", history)
  }

  /**
   * The STATE_ values are the strings stored under connectionState and compared in snapshot(). The
   * KEY_ values name the preference entries, so renaming one orphans data already saved.
   */
  companion object {
    const val STATE_UNPAIRED = "unpaired"
    const val STATE_CONNECTED = "connected"
    const val STATE_CONNECTING = "connecting"
    const val STATE_DISCONNECTED = "disconnected"

    /** URL du serveur par défaut. */
    val DEFAULT_SERVER_URL = "wss://management.smsgateway.example/api"

    private const val PREFS = "dentolink_gateway"
    private const val KEY_PAIRING_CODE = "pairing_code"
    private const val KEY_PRACTICE_NAME = "practice_name"
    private const val KEY_FCM_TOKEN = "fcm_token"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_LAST_ERROR = "last_error"
    private const val KEY_CONN_STATE = "connection_state"
    private const val KEY_SENT_TOTAL = "sent_total"
    private const val KEY_FAILED_TOTAL = "failed_total"
    private const val KEY_SIM_SUB_ID = "sim_subscription_id"
    private const val KEY_CONNECTED_SINCE = "connected_since"
    private const val KEY_PENDING_CONFIRMATIONS = "pending_confirmations"
    private const val KEY_LAST_DISCONNECT_REASON = "last_disconnect_reason"
    private const val KEY_LAST_DISCONNECT_AT = "last_disconnect_at"
    private const val KEY_DISCONNECT_COUNT = "disconnect_count"
    private const val KEY_LAST_WAKE = "last_wake"
    private const val KEY_SENT_IDS = "sent_ids"
    private const val KEY_HISTORY = "history"
    private const val HISTORY_MAX = 50
    private const val SENT_IDS_MAX = 300
  }
}
