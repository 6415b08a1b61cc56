package com.prisalio.smsgateway.stubs

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Small working replacement for the practice-management platform, on loopback: the SMS
 * gateway's WebSocket (/sms-gateway/ws/{CODE}), the APK version document and the JS bundle
 * document, with the files they point at. It holds SMS jobs for the paired phone and records
 * what the phone sends it.
 */
class Plateforme(private val cabinet: String = "Cabinet du Parc") : Closeable {

  class Travail(val id: String, val numero: String, val message: String) {
    @Volatile var statut = "en attente"
    @Volatile var erreur: String? = null
  }

  private val serveur = MockWebServer()
  /** Codes paired with a phone, and codes that have expired. */
  val codes: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
  val codesExpires: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
  val travaux = CopyOnWriteArrayList<Travail>()
  /** Each event received from the phone, as {"event", "data"}. */
  val recus = CopyOnWriteArrayList<JSONObject>()
  @Volatile var connexions = 0
  @Volatile private var lien: WebSocket? = null

  /**
   * Answers of the HTTP documents; null gives 404. When enPanne, they answer 500. The version
   * document also goes with "connected" as app_update.
   */
  @Volatile var versionApp: JSONObject? = null
  @Volatile var apk: ByteArray? = null
  @Volatile var paquet: JSONObject? = null
  @Volatile var paquetOctets: ByteArray? = null
  @Volatile var enPanne = false

  /** The server URL that the app stores (GatewayState.serverUrl): ws://127.0.0.1:port/api. */
  val adresse: String get() = serveur.url("/api").toString().replaceFirst("http", "ws")

  /** HTTP address of a path of this platform. */
  fun http(chemin: String): String = serveur.url("/api$chemin").toString()

  fun demarrer(): Plateforme {
    serveur.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = repondre(request)
    }
    serveur.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    return this
  }

  private fun repondre(request: RecordedRequest): MockResponse {
    val chemin = request.requestUrl!!.encodedPath.removePrefix("/api")
    if (chemin.startsWith("/sms-gateway/ws/")) return lienTelephone(chemin.substringAfterLast('/'))
    if (enPanne) return MockResponse().setResponseCode(500)
    val corps: Any? = when (chemin) {
      "/sms-gateway/app-version" -> versionApp
      "/sms-gateway/bundle" -> paquet
      "/fichiers/app.apk" -> apk
      "/fichiers/index.bundle" -> paquetOctets
      else -> null
    }
    return when (corps) {
      is JSONObject -> MockResponse().setHeader("Content-Type", "application/json").setBody(corps.toString())
      is ByteArray -> MockResponse().setBody(Buffer().write(corps))
      else -> MockResponse().setResponseCode(404)
    }
  }

  private fun lienTelephone(code: String) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
      when (code) {
        in codes -> {
          lien = webSocket
          connexions++
          envoyer(webSocket, "connected", JSONObject().put("practice_name", cabinet).putOpt("app_update", versionApp))
          val attente = JSONArray()
          travaux.filter { it.statut == "en attente" }.forEach { attente.put(job(it)) }
          if (attente.length() > 0) envoyer(webSocket, "pending_sms", attente)
        }
        in codesExpires -> webSocket.close(4002, "Code expiré")
        else -> webSocket.close(4001, "Code inconnu")
      }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      if (text == "ping") {
        webSocket.send("pong")
        return
      }
      val message = JSONObject(text)
      recus.add(message)
      val data = message.optJSONObject("data") ?: return
      val travail = travaux.firstOrNull { it.id == data.optString("sms_id") } ?: return
      when (message.optString("event")) {
        "sms_sent" -> travail.statut = "envoyé"
        "sms_failed" -> {
          travail.statut = "échoué"
          travail.erreur = data.optString("error")
        }
      }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      webSocket.close(code, null)
      if (lien === webSocket) lien = null
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      if (lien === webSocket) lien = null
    }
  })

  private fun job(t: Travail) = JSONObject().put("sms_id", t.id).put("phone_number", t.numero).put("message", t.message)

  private fun envoyer(webSocket: WebSocket, event: String, data: Any) {
    webSocket.send(JSONObject().put("event", event).put("data", data).toString())
  }

  /** Holds an SMS job for the phone; sent at once as new_sms when the phone is connected. */
  fun ajouter(id: String, numero: String, message: String): Travail {
    val travail = Travail(id, numero, message)
    travaux.add(travail)
    lien?.let { envoyer(it, "new_sms", job(travail)) }
    return travail
  }

  /** Pushes a job as new_sms whatever it holds (a repeat, an incomplete one). */
  fun pousser(data: JSONObject) {
    lien?.let { envoyer(it, "new_sms", data) }
  }

  /** Drops the link to the phone, as a restarting server does. */
  fun couper() {
    lien?.close(1012, "Redémarrage du serveur")
    lien = null
  }

  /** The events of one kind received from the phone. */
  fun recus(event: String): List<JSONObject> = recus.filter { it.optString("event") == event }.map { it.optJSONObject("data") ?: JSONObject() }

  override fun close() {
    serveur.shutdown()
  }
}
