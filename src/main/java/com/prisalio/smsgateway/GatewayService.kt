/*
 * Runs a foreground Android service that keeps one WebSocket open to the server given by
 * GatewayState. It receives SMS jobs over that socket and sends them one at a time through
 * SmsSender, then reports each result to the server and to the React layer. connectNow opens every
 * connection. Each socket callback is reposted to the main looper and checked against the current
 * socket, so callbacks from a replaced socket do nothing. Drops go through scheduleReconnect with
 * exponential backoff, while a network callback or the RECONNECT action retries at once. SMS
 * confirmations that cannot be sent are persisted and replayed after the server's "connected"
 * event.
 */
package com.prisalio.smsgateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Service au premier plan : maintient la connexion WebSocket vers la
 * plateforme et envoie les SMS reçus avec la carte SIM du téléphone.
 *
 * En cas de coupure, la reconnexion est automatique avec un délai
 * croissant jusqu'à 1 minute.
 */
class GatewayService : Service() {

    /**
     * Actions and entry points shared with the rest of the app; since onBind returns null, other
     * code reaches the running service through instance.
     */
    companion object {
        const val ACTION_START = "com.prisalio.smsgateway.action.START"
        const val ACTION_STOP = "com.prisalio.smsgateway.action.STOP"
        const val ACTION_RECONNECT = "com.prisalio.smsgateway.action.RECONNECT"

        const val CHANNEL_ID = "dentolink_gateway"
        const val NOTIFICATION_ID = 1001
        private const val TAG = "DentoLinkGateway"
        private const val PING_INTERVAL_MS = 30_000L
        private const val MAX_BACKOFF_MS = 60_000L
        // Attente entre deux SMS envoyés.
        private const val SEND_SPACING_MS = 1500L

        /** Instance en cours d'exécution (null si le service est arrêté). */
        @Volatile
        var instance: GatewayService? = null
            private set

        /**
         * instance is set in onCreate and cleared at the very start of onDestroy, so this reports
         * false as soon as teardown begins.
         */
        fun isRunning(): Boolean = instance != null

        /**
         * startForegroundService obliges the service to call startForeground soon after creation,
         * which onCreate does through goForeground; a refused start is only logged.
         */
        fun start(context: Context, action: String = ACTION_START) {
            val intent = Intent(context, GatewayService::class.java).setAction(action)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                Log.e(TAG, "Impossible de démarrer le service", e)
            }
        }

        /**
         * stopService leads to onDestroy, which closes the socket and releases every lock; any
         * exception here is ignored.
         */
        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, GatewayService::class.java))
            } catch (_: Exception) {
            }
        }
    }

    private lateinit var state: GatewayState
    private lateinit var sender: SmsSender
    private val main = Handler(Looper.getMainLooper())
    /**
     * Built on first use by connectNow. A read timeout of 0 disables it, so a socket that stays
     * silent between jobs is not dropped. pingInterval makes OkHttp send protocol pings and fail
     * the socket when no pong returns, which arrives as onFailure.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * The identity every listener callback is compared against; nulling it before a close or
     * cancel turns that socket's later callbacks into no-ops.
     */
    private var socket: WebSocket? = null
    /**
     * Becomes true only on the server's "connected" event, not on onOpen; volatile so reads from
     * other threads see the latest write.
     */
    @Volatile private var connected = false
    /**
     * Consecutive retry count that drives the backoff; reset to 0 by onConnected, the RECONNECT
     * action and the network-available callback.
     */
    private var attempt = 0
    private var reconnectRunnable: Runnable? = null
    private var pingRunnable: Runnable? = null
    /**
     * Held only while one SMS is with SmsSender, unlike the two keep-alive locks below.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    // Verrous maintenus pendant toute la vie du service.
    private var keepAliveLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Jobs waiting to be sent; together with sendingId, the job currently being sent, it gives
     * enqueue its duplicate check.
     */
    private val queue = ArrayDeque<SmsJob>()
    private var sendingId: String? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        state = GatewayState(this)
        // Un état "connected" resté enregistré d'une exécution précédente :
        // on le rectifie pour l'écran.
        if (state.connectionState == GatewayState.STATE_CONNECTED) {
            // A CONNECTED value at creation means the previous run ended without onDestroy, which
            // would have written DISCONNECTED, so the drop is recorded with a hint for the user.
            state.recordDisconnect("Application arrêtée par le téléphone (économie d'énergie ${Build.MANUFACTURER}) : autorisez le lancement automatique et l'exécution en arrière-plan")
            state.connectionState = GatewayState.STATE_DISCONNECTED
        }
        // The stored SIM choice is applied before register so the first send already uses it.
        sender = SmsSender(this).apply {
            subscriptionId = state.simSubscriptionId
            register()
        }
        createChannel()
        // Must follow createChannel, because on Android 8 and later the notification's CHANNEL_ID
        // has to exist before it is posted.
        goForeground(buildNotification("Démarrage de la passerelle…"))
        registerNetworkCallback()
        acquireKeepAliveLocks()
        Log.i(TAG, "Service créé")
    }

    /**
     * START_STICKY lets the system recreate the service after killing it; on that restart the
     * intent may be null and falls through to the default branch.
     */
    override fun onStartCommand(intent: Intent?, startFlags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_RECONNECT -> {
                // Tentative manuelle : on repart d'un backoff à zéro.
                attempt = 0
                connectNow()
                return START_STICKY
            }
        }
        // ACTION_START and null intents connect only when idle, so repeated starts never open a
        // second socket.
        if (socket == null && !connected) connectNow()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * instance is cleared first so scheduleReconnect, reached from late callbacks, returns early.
     * socket is nulled before close so its onClosing and onClosed fail the identity check and
     * schedule nothing.
     */
    override fun onDestroy() {
        Log.i(TAG, "Service arrêté")
        instance = null
        cancelReconnect()
        stopPing()
        val current = socket
        socket = null
        connected = false
        current?.let {
            try {
                it.close(1000, "service arrêté")
            } catch (_: Exception) {
            }
        }
        unregisterNetworkCallback()
        releaseWakeLock()
        releaseKeepAliveLocks()
        sender.unregister()
        // UNPAIRED is kept so the screen still asks for pairing instead of showing a plain
        // disconnection.
        if (state.connectionState != GatewayState.STATE_UNPAIRED) {
            state.connectionState = GatewayState.STATE_DISCONNECTED
        }
        emitStatus()
        super.onDestroy()
    }

    // --- Connexion WebSocket -------------------------------------------------

    private fun connectNow() {
        // Without a pairing code there is nothing to connect to, so the state becomes UNPAIRED and
        // the service stops itself.
        val code = state.pairingCode
        if (code.isNullOrBlank()) {
            state.connectionState = GatewayState.STATE_UNPAIRED
            emitStatus()
            stopSelf()
            return
        }
        cancelReconnect()
        stopPing()
        if (socket != null && connected) {
            // Un lien actif est remplacé : la coupure est consignée.
            state.recordDisconnect("Reconnexion demandée (nouveau jumelage, bouton ou reprise)")
        }
        // cancel drops the old socket at once; because socket is replaced just after, anything it
        // still reports fails the identity check.
        socket?.cancel()

        socket = null
        connected = false
        state.connectionState = GatewayState.STATE_CONNECTING
        emitStatus()
        updateNotification("Connexion au serveur DentoLink…")

        // trimEnd avoids a double slash: base "srv/" with code "AB12" gives
        // "srv/sms-gateway/ws/AB12". The log line below prints only the base, without the code.
        val url = state.serverUrl.trimEnd('/') + "/sms-gateway/ws/" + code
        Log.i(TAG, "Connexion WebSocket : ${state.serverUrl.trimEnd('/')}")
        socket = client.newWebSocket(Request.Builder().url(url).build(), listener)
    }

    /**
     * One listener serves every socket; OkHttp calls it on its own threads, so each handler posts
     * its work to main.
     */
    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // "connected" arrive via un message serveur.
            Log.i(TAG, "WebSocket ouvert, attente de l'événement connected")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            main.post {
                if (webSocket !== socket) return@post // ancien socket obsolète
                handleMessage(text)
            }
        }

        // Echoing the close completes the closing handshake. Both onClosing and onClosed post
        // onSocketClosed; the first run nulls socket, so the second fails the check and does
        // nothing.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            try {
                webSocket.close(code, null)
            } catch (_: Exception) {
            }
            main.post { if (webSocket === socket) onSocketClosed(code, reason) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            main.post { if (webSocket === socket) onSocketClosed(code, reason) }
        }

        // response is the HTTP reply when the server refused the upgrade and is null when no reply
        // came at all.
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "WebSocket en échec : ${t.message}")
            main.post {
                if (webSocket !== socket) return@post
                socket = null
                connected = false
                stopPing()
                val httpCode = response?.code
                // Examples: a 503 reply gives "Serveur indisponible (HTTP 503)", a 404 gives the
                // unexpected-reply text, and no response gives the network text with the exception
                // message.
                val reason = when {
                    httpCode != null && httpCode >= 500 ->
                        "Serveur indisponible (HTTP $httpCode)"
                    httpCode != null -> "Réponse inattendue du serveur (HTTP $httpCode)"
                    else -> "Pas de connexion au serveur (${t.message ?: "réseau"})"
                }
                scheduleReconnect(reason)
            }
        }
    }

    /**
     * Codes 4001 and 4002 end the pairing: the code is cleared, the state becomes UNPAIRED and the
     * service stops without retrying. Every other code, including a normal 1000, goes to
     * scheduleReconnect.
     */
    private fun onSocketClosed(code: Int, reason: String) {
        socket = null
        connected = false
        stopPing()
        Log.i(TAG, "WebSocket fermé : $code $reason")
        // Tout sauf les codes de jumelage définitivement invalides compte
        // comme une déconnexion dans l'historique.
        if (code != 4001 && code != 4002) {
            state.recordDisconnect("Fermeture $code " + reason.ifBlank { "(sans motif)" })
        }
        when (code) {
            4001 -> {
                // Jumelage invalide ou remplacé : on ne s'acharne pas.
                state.lastError =
                    "Jumelage invalide ou remplacé par un autre téléphone : refaites le jumelage"
                state.pairingCode = null
                state.connectionState = GatewayState.STATE_UNPAIRED
                emitStatus()
                stopSelf()
            }
            4002 -> {
                state.lastError =
                    "Code de jumelage expiré : générez un nouveau code sur la plateforme"
                state.pairingCode = null
                state.connectionState = GatewayState.STATE_UNPAIRED
                emitStatus()
                stopSelf()
            }
            else -> scheduleReconnect(
                reason.ifBlank { "Connexion fermée par le serveur ($code)" },
            )
        }
    }

    private fun scheduleReconnect(reason: String?) {
        // Posted callbacks can still run after onDestroy; without this check they would write
        // state and queue a retry for a dead service.
        if (instance == null) return // service arrêté entre-temps
        state.connectionState = GatewayState.STATE_DISCONNECTED
        state.lastError = reason
        state.recordDisconnect(reason ?: "Connexion perdue")
        emitStatus()
        // delay = 3000 × 2^min(attempt, 5), capped at MAX_BACKOFF_MS. Attempts 0 to 4 wait 3, 6,
        // 12, 24 and 48 s. Attempt 5 or later would wait 96 s and is cut to 60 s. attempt is
        // incremented afterwards, so the first retry waits 3 s.
        val delay = (3000L * (1L shl minOf(attempt, 5))).coerceAtMost(MAX_BACKOFF_MS)
        attempt++
        updateNotification("Déconnecté · nouvel essai dans ${delay / 1000} s")
        cancelReconnect()
        // cancelReconnect first, so at most one delayed retry is ever pending.
        reconnectRunnable = Runnable { connectNow() }.also { main.postDelayed(it, delay) }
    }

    private fun cancelReconnect() {
        reconnectRunnable?.let { main.removeCallbacks(it) }
        reconnectRunnable = null
    }

    /**
     * Sends an application-level "ping" text every PING_INTERVAL_MS; the server's "pong" is
     * dropped in handleMessage. The Runnable reposts itself, and pingRunnable keeps the same
     * object so stopPing can remove the pending tick.
     */
    private fun startPing() {
        stopPing()
        val tick = object : Runnable {
            override fun run() {
                val s = socket
                if (s == null || !connected) return
                // OkHttp's send returns false when the socket is closing or closed, or when its
                // outgoing buffer is full.
                if (!s.send("ping")) {
                    // Envoi refusé : le lien est considéré comme perdu.
                    Log.w(TAG, "Ping impossible, reconnexion")
                    socket = null
                    connected = false
                    scheduleReconnect("Connexion perdue")
                    return
                }
                main.postDelayed(this, PING_INTERVAL_MS)
            }
        }
        main.postDelayed(tick, PING_INTERVAL_MS)
        pingRunnable = tick
    }

    private fun stopPing() {
        pingRunnable?.let { main.removeCallbacks(it) }
        pingRunnable = null
    }

    // --- Événements sortants -------------------------------------------------

    /**
     * Envoie un événement à la plateforme. Renvoie false si l'envoi
     * échoue : pour les deux confirmations de SMS, l'événement est mis en
     * attente (persistant) et rejoué à la reconnexion.
     */
    private fun sendEvent(event: String, data: JSONObject): Boolean {
        // sent stays false when there is no socket or send throws. A true result means OkHttp
        // queued the frame, not that the server received it.
        var sent = false
        socket?.let {
            try {
                sent = it.send(JSONObject().put("event", event).put("data", data).toString())
            } catch (e: Exception) {
                Log.w(TAG, "Envoi événement $event impossible : ${e.message}")
            }
        }
        // Only the two SMS confirmations are persisted; other events, such as phone_info or
        // register_fcm, are lost when sending fails.
        if (!sent && (event == "sms_sent" || event == "sms_failed")) {
            state.queueConfirmation(event, data)
            Log.i(TAG, "Confirmation $event mise en attente")
        }
        return sent
    }

    /** Rejoue les confirmations de SMS en attente (juste après "connected"). */
    private fun flushPendingConfirmations() {
        val pending = state.pendingConfirmations()
        if (pending.length() == 0) return
        // Clearing before the loop lets each failed replay re-queue itself through sendEvent, so
        // an entry that fails again is stored once, not twice.
        state.clearConfirmations()
        for (i in 0 until pending.length()) {
            // Entries without an object or without data are discarded for good.
            val entry = pending.optJSONObject(i) ?: continue
            val data = entry.optJSONObject("data") ?: continue
            sendEvent(entry.optString("event"), data)
        }
        Log.i(TAG, "${pending.length()} confirmation(s) rejouée(s)")
    }

    private fun handleMessage(text: String) {
        // The plain "pong" reply to startPing is not JSON and is dropped before parsing.
        if (text == "pong") return
        val json = try {
            JSONObject(text)
        } catch (_: Exception) {
            Log.w(TAG, "Message non JSON ignoré : $text")
            return
        }
        when (json.optString("event")) {
            "connected" -> onConnected(json.optJSONObject("data"))
            "new_sms" -> json.optJSONObject("data")?.let { enqueue(it) }
            "pending_sms" -> {
                // A missing or non-array data field yields an empty loop; every entry passes
                // through enqueue's duplicate checks.
                val arr = json.optJSONArray("data") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { enqueue(it) }
                }
            }
            else -> Log.d(TAG, "Événement ignoré : ${json.optString("event")}")
        }
    }

    private fun onConnected(data: JSONObject?) {
        // Resetting attempt here means the next drop retries after 3 s again.
        connected = true
        attempt = 0
        // A missing or blank practice_name keeps the name stored earlier.
        val name = data?.optString("practice_name")?.takeIf { !it.isNullOrBlank() }
        if (name != null) state.practiceName = name
        state.connectionState = GatewayState.STATE_CONNECTED
        state.lastError = null
        state.connectedSince = System.currentTimeMillis()

        // Caractéristiques du téléphone envoyées au serveur.
        sendEvent(
            "phone_info",
            JSONObject()
                .put("device_name", Build.MODEL ?: "Android")
                .put("device_model", "Android " + Build.VERSION.RELEASE)
                .put("manufacturer", Build.MANUFACTURER ?: "")
                .put("battery_exempt", state.batteryExempt())
                .put("app_version", "2.8.0")
                .put("app_version_code", AppUpdater.VERSION_CODE),
        )

        // Jeton FCM déjà obtenu ? On le (re)déclare au serveur.
        state.fcmToken?.let { sendEvent("register_fcm", JSONObject().put("device_token", it)) }

        // Confirmations restées en attente pendant une coupure : rejouées
        // maintenant que le lien est rétabli.
        flushPendingConfirmations()

        // Mise à jour éventuellement proposée par le serveur.
        AppUpdater.notifyIfNewer(this, data?.optJSONObject("app_update"))

        // Pings start only once the server has confirmed the link, so none are sent during the
        // handshake.
        startPing()
        updateNotification("Connecté · ${state.practiceName ?: "cabinet"}")
        emitStatus()
        Log.i(TAG, "Connecté au cabinet ${state.practiceName}")
    }

    // --- File d'envoi SMS ----------------------------------------------------

    private class SmsJob(val id: String, val phone: String, val message: String)

    private fun enqueue(data: JSONObject) {
        /**
         * Either key spelling is accepted: {"id":"7","recipient":"x","message":"m"} is queued like
         * sms_id and phone_number. A job missing any field is dropped without any reply to the
         * server.
         */
        val id = data.optString("sms_id").ifBlank { data.optString("id") }
        val phone = data.optString("phone_number").ifBlank { data.optString("recipient") }
        val message = data.optString("message")
        if (id.isBlank() || phone.isBlank() || message.isBlank()) {
            Log.w(TAG, "SMS incomplet ignoré : $data")
            return
        }
        /**
         * wasSent covers jobs marked by markSent in processQueue, so a job delivered again after a
         * reconnect is confirmed without a second SMS.
         */
        if (state.wasSent(id)) {
            // Déjà envoyé : on renvoie seulement la confirmation, sans
            // double envoi.
            sendEvent("sms_sent", JSONObject().put("sms_id", id))
            return
        }
        /**
         * A job already being sent or waiting in the queue is ignored with no reply; its
         * confirmation comes from the first copy.
         */
        if (id == sendingId || queue.any { it.id == id }) return
        queue.add(SmsJob(id, phone, message))
        processQueue()
    }

    private fun processQueue() {
        // Only one SMS is sent at a time. The send callback clears sendingId and schedules the
        // next job SEND_SPACING_MS later, whether the send succeeded or failed.
        if (sendingId != null) return
        // Three jobs arriving together: the first is sent at once, the second 1.5 s after the
        // first callback, and the third 1.5 s after the second callback.
        val job = queue.pollFirst() ?: return
        sendingId = job.id
        // The wake lock covers the span from the send request to its callback.
        acquireWakeLock()
        recordHistory(job, "sending", null)
        emitSms(job, "sending", null)
        sender.send(job.id, job.phone, job.message) { success, error ->
            if (success) {
                // markSent must happen before the confirmation so a redelivery arriving meanwhile
                // takes the wasSent path.
                state.markSent(job.id)
                state.sentTotal += 1
                sendEvent("sms_sent", JSONObject().put("sms_id", job.id))
                recordHistory(job, "sent", null)
                emitSms(job, "sent", null)
            } else {
                state.failedTotal += 1
                sendEvent(
                    "sms_failed",
                    JSONObject().put("sms_id", job.id).put("error", error ?: "Erreur inconnue"),
                )
                recordHistory(job, "failed", error)
                emitSms(job, "failed", error)
            }
            emitStatus()
            releaseWakeLock()
            // sendingId must be cleared before the next processQueue runs, or that call would
            // return at once and stall the queue.
            sendingId = null
            main.postDelayed({ processQueue() }, SEND_SPACING_MS)
        }
    }

    private fun recordHistory(job: SmsJob, status: String, error: String?) {
        // The same job id is written three times: once as sending, then once more as sent or
        // failed.
        state.upsertHistory(
            JSONObject()
                .put("id", job.id)
                .put("phone", job.phone)
                .put("status", status)
                .put("error", error)
                .put("at", System.currentTimeMillis()),
        )
    }

    // --- API appelée par le pont React ---------------------------------------

    fun setSim(subscriptionId: Int) {
        // Stored for the next onCreate and applied to the live sender, so the next send uses the
        // new SIM.
        state.simSubscriptionId = subscriptionId
        sender.subscriptionId = subscriptionId
    }

    fun updateFcmToken(token: String) {
        state.fcmToken = token
        // When not connected the token is only stored; onConnected sends it after the next
        // "connected" event.
        if (connected) sendEvent("register_fcm", JSONObject().put("device_token", token))
    }

    fun sendTest(phone: String, message: String, callback: (Boolean, String?) -> Unit) {
        // Test sends bypass the queue, the wasSent check, history and server confirmations; their
        // id is "test-" plus the current time in milliseconds.
        sender.send("test-" + System.currentTimeMillis(), phone, message, callback = callback)
    }

    // --- Réseau --------------------------------------------------------------

    private fun registerNetworkCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                main.post {
                    // Retries only when idle and paired. attempt is reset, and connectNow cancels
                    // any pending backoff retry, so the network's return skips the remaining wait.
                    if (instance != null && socket == null && !connected && state.isPaired()) {
                        Log.i(TAG, "Réseau disponible, reconnexion immédiate")
                        attempt = 0
                        connectNow()
                    }
                }
            }
        }
        // If registration throws, networkCallback stays null and unregisterNetworkCallback returns
        // at once.
        try {
            cm.registerNetworkCallback(request, callback)
            networkCallback = callback
        } catch (e: Exception) {
            Log.w(TAG, "Surveillance réseau indisponible : ${e.message}")
        }
    }

    private fun unregisterNetworkCallback() {
        val callback = networkCallback ?: return
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
        }
        networkCallback = null
    }

    // --- Verrous anti-doze ---------------------------------------------------

    /**
     * CPU et Wi-Fi restent actifs tant que le service tourne.
     */
    private fun acquireKeepAliveLocks() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // Not reference-counted, so one release frees it however often it was acquired. No
            // timeout is set; it stays held until releaseKeepAliveLocks runs in onDestroy.
            keepAliveLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DentoLink:gateway")
                .apply { setReferenceCounted(false) }
                .also { it.acquire() }
        } catch (e: Exception) {
            Log.w(TAG, "Wake lock indisponible : ${e.message}")
        }
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Low-latency mode exists only from Android 10; earlier versions fall back to the
            // deprecated high-performance mode.
            val mode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                else
                    @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
            wifiLock = wm.createWifiLock(mode, "DentoLink:gateway")
                .apply { setReferenceCounted(false) }
                .also { it.acquire() }
        } catch (e: Exception) {
            Log.w(TAG, "Wifi lock indisponible : ${e.message}")
        }
    }

    private fun releaseKeepAliveLocks() {
        try {
            // Only held locks are released; any error is ignored so teardown continues.
            keepAliveLock?.takeIf { it.isHeld }?.release()
        } catch (_: Exception) {
        }
        try {
            wifiLock?.takeIf { it.isHeld }?.release()
        } catch (_: Exception) {
        }
        keepAliveLock = null
        wifiLock = null
    }

    private fun acquireWakeLock() {
        try {
            // Created once and reused for every job.
            if (wakeLock == null) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DentoLink:sms")
            }
            // Reference-counted by default, so the isHeld check keeps each job to one acquire
            // matching one release; the 60 s timeout frees the lock if the send callback never
            // comes.
            if (wakeLock?.isHeld == false) wakeLock?.acquire(60_000L)
        } catch (_: Exception) {
        }
    }

    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Exception) {
        }
    }

    // --- Notification foreground ---------------------------------------------

    private fun createChannel() {
        // Channels exist only from Android 8; low importance keeps the permanent notification
        // silent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Passerelle SMS DentoLink",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Maintient la connexion avec la plateforme DentoLink"
            setShowBadge(false)
        }
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        // Tapping opens the app's launcher activity; with no launch intent, pending is null and
        // the notification has no tap action.
        val openApp = packageManager.getLaunchIntentForPackage(packageName)
        val pending = openApp?.let {
            PendingIntent.getActivity(
                this,
                0,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("DentoLink SMS")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.dentolink_notification))
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(pending)
            .build()
    }

    private fun goForeground(notification: Notification) {
        // From Android 14 a foreground service must name its type; earlier versions get 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    private fun updateNotification(text: String) {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting again under NOTIFICATION_ID replaces the foreground notification's text
            // instead of adding a new one.
            nm.notify(NOTIFICATION_ID, buildNotification(text))
        } catch (_: Exception) {
        }
    }

    // --- Événements vers le pont React ---------------------------------------

    private fun emitStatus() {
        val map = state.snapshot()
        // The state snapshot is tagged "status" so the React side can tell it from the "sms"
        // events built below.
        map.putString("type", "status")
        GatewayEvents.emit(this, map)
    }

    private fun emitSms(job: SmsJob, status: String, error: String?) {
        val map = Arguments.createMap().apply {
            putString("type", "sms")
            putString("id", job.id)
            putString("phone", job.phone)
            putString("status", status)
            putString("error", error)
            // The React bridge map has no long setter, so the millisecond timestamp is passed as a
            // double.
            putDouble("at", System.currentTimeMillis().toDouble())
        }
        GatewayEvents.emit(this, map)
    }
}
