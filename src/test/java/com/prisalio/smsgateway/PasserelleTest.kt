/*
 * Drives GatewayModule against a platform server started per test, with SEND_SMS granted and the
 * server address written to GatewayState before the module is first used. Pairing, SMS jobs,
 * reconnection and token updates are then checked in three places: the state store, the platform's
 * received messages and the events sent to JavaScript. SMS sending is completed by hand: radio
 * waits until SmsManager was handed a message, then answers each part's sent intent with a result
 * code. attendre keeps the main thread and the started services running, so every asynchronous
 * step is awaited on a condition.
 */
package com.prisalio.smsgateway

import android.Manifest
import android.app.Activity
import android.telephony.SmsManager
import com.prisalio.smsgateway.stubs.Hote
import com.prisalio.smsgateway.stubs.Plateforme
import com.prisalio.smsgateway.stubs.PromesseJs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.util.ReflectionHelpers

class PasserelleTest : AppTest() {
  /**
   * A new platform per test instance; fermer closes it after each test.
   */
  private val plateforme = Plateforme("Cabinet du Parc").demarrer()
  private val etat = GatewayState(app)
  /**
   * Built at first use inside a test, so after platformAndPermission has set the server URL.
   */
  private val passerelle by lazy { module<GatewayModule>() }

  @Before
  fun platformAndPermission() {
    etat.serverUrl = plateforme.adresse
    plateforme.codes.add("XY7423")
    systeme.grantPermissions(Manifest.permission.SEND_SMS)
  }

  @After
  fun fermer() = plateforme.close()

  private fun jumeler() {
    // The spaced lower-case code must still pair; pair resolves before the link is up, hence the
    // wait.
    assertEquals(true, appel { passerelle.pair(" xy7423 ", null, it) }.valeur)
    attendre { etat.connectionState == "connected" }
  }

  private fun radio(code: Int): Hote.Envoi {
    // Steps the main clock 500 ms a round until an SMS is handed, then fires its sent intents with
    // code.
    attendre(pas = 500) { Hote.smsEnAttente(app) != null }
    return Hote.repondre(app, code)!!
  }

  @Test
  fun pairNormalisesTheCodeConnectsAndDeclaresThePhone() {
    // A blank code rejects with INVALID_CODE and leaves the phone unpaired.
    assertEquals("INVALID_CODE", appel { passerelle.pair("   ", "jeton", it) }.code)
    assertFalse(etat.isPaired())
    // Set before pairing, the token must be registered with the platform once connected.
    etat.fcmToken = "jeton-fcm"
    jumeler()
    assertEquals("XY7423", etat.pairingCode)
    assertEquals("Cabinet du Parc", etat.practiceName)
    assertTrue(GatewayService.isRunning())
    attendre { plateforme.recus("register_fcm").isNotEmpty() }
    assertEquals("2.8.0", plateforme.recus("phone_info").single().getString("app_version"))
    assertEquals("jeton-fcm", plateforme.recus("register_fcm").single().getString("device_token"))
    assertEquals("connected", js.evenements("status").last().getString("state"))
  }

  @Test
  fun smsJobsAreSentOneAtATimeAndConfirmed() {
    // Spaces, dots and dashes are stripped and the plus kept: "+33 6 12.34-56" is sent to
    // "+336123456".
    plateforme.ajouter("s1", "+33 6 12.34-56", "Rappel : rendez-vous demain 9h")
    jumeler()
    val premier = radio(Activity.RESULT_OK)
    assertEquals("+336123456", premier.numero)
    attendre { plateforme.travaux[0].statut == "envoyé" }
    assertEquals(1, etat.sentTotal)

    // 22 characters repeated 12 times gives 264, too long for one SMS, so it goes as several parts
    // that rejoin to the text.
    val long = "Votre devis est prêt. ".repeat(12)
    plateforme.ajouter("s2", "0611223344", long)
    // The radio-off code is reported to the platform as a failure with a readable reason.
    val second = radio(SmsManager.RESULT_ERROR_RADIO_OFF)
    assertTrue(second.parties.size > 1)
    assertEquals(long, second.parties.joinToString(""))
    attendre { plateforme.travaux[1].statut == "échoué" }
    assertEquals("Radio désactivée (mode avion ?)", plateforme.travaux[1].erreur)
    assertEquals(1, etat.failedTotal)
    // History lists the newest job first.
    assertEquals(listOf("s2", "s1"), (0..1).map { etat.history().getJSONObject(it).getString("id") })
    // Each job emits "sending" and then its outcome, in order.
    assertEquals(listOf("sending", "sent", "sending", "failed"), js.evenements("sms").map { it.getString("status") })

    // A job already sent is confirmed again without a second SMS; an incomplete one is dropped.
    plateforme.pousser(JSONObject().put("sms_id", "s3").put("message", "sans numéro"))
    plateforme.pousser(JSONObject().put("sms_id", "s1").put("phone_number", "0600000000").put("message", "x"))
    // s1 is confirmed twice in all, and no new SMS is handed to the radio.
    attendre(pas = 500) { plateforme.recus("sms_sent").size == 2 }
    assertNull(Hote.smsEnAttente(app))
    // Only s2's failure was reported; the job without a number produced no sms_failed.
    assertEquals(1, plateforme.recus("sms_failed").size)
  }

  @Test
  fun confirmationsMadeWhileTheLinkIsDownAreReplayedAfterReconnecting() {
    jumeler()
    plateforme.ajouter("s1", "0611223344", "Bonjour")
    attendre { Hote.smsEnAttente(app) != null }
    plateforme.couper()
    attendre { etat.connectionState == "disconnected" }
    // The radio answers while the link is down, so the confirmation is queued rather than sent.
    Hote.repondre(app, Activity.RESULT_OK)
    attendre { etat.pendingConfirmations().length() == 1 }
    assertEquals(1, plateforme.connexions)
    // The first reconnection waits 3 s.
    attendre(pas = 1000) { etat.connectionState == "connected" }
    attendre { plateforme.travaux[0].statut == "envoyé" }
    // The queued confirmation went out over the second connection, leaving the queue empty.
    assertEquals(2, plateforme.connexions)
    assertEquals(0, etat.pendingConfirmations().length())
  }

  @Test
  fun unknownOrExpiredCodesClearThePairingAndStopTheService() {
    // One code expired and one unknown; each must clear the pairing, stop the service and leave
    // its own reason in lastError.
    plateforme.codesExpires.add("OLD111")
    for ((code, erreur) in listOf("ZZ0000" to "Jumelage invalide", "OLD111" to "Code de jumelage expiré")) {
      appel { passerelle.pair(code, null, it) }
      attendre { etat.connectionState == "unpaired" && !GatewayService.isRunning() }
      assertFalse(etat.isPaired())
      assertTrue(etat.lastError!!.startsWith(erreur))
    }
  }

  @Test
  fun unpairReconnectAndEnsureRunning() {
    // Unpaired, reconnect and ensureRunning resolve false and start no service.
    assertEquals(false, appel { passerelle.reconnect(it) }.valeur)
    assertEquals(false, appel { passerelle.ensureRunning(it) }.valeur)
    assertNull(systeme.peekNextStartedService())

    // Writing the code into the store is enough for the module to count as paired.
    etat.pairingCode = "XY7423"
    assertEquals(true, PromesseJs().also { passerelle.ensureRunning(it) }.valeur)
    // peek leaves the intent queued, so attendre still starts the service from it.
    assertEquals(GatewayService.ACTION_START, systeme.peekNextStartedService().action)
    attendre { etat.connectionState == "connected" }
    plateforme.couper()
    attendre { etat.connectionState == "disconnected" }
    // With the service running but disconnected, ensureRunning asks it to reconnect instead of
    // starting it.
    assertEquals(true, PromesseJs().also { passerelle.ensureRunning(it) }.valeur)
    assertEquals(GatewayService.ACTION_RECONNECT, systeme.peekNextStartedService().action)
    attendre { etat.connectionState == "connected" }

    assertEquals(true, appel { passerelle.unpair(it) }.valeur)
    attendre { !GatewayService.isRunning() }
    assertFalse(etat.isPaired())
    assertEquals("unpaired", etat.connectionState)
  }

  @Test
  fun fcmTokenAndSimReachTheStoreAndTheLiveService() {
    jumeler()
    // A blank token clears the stored one.
    passerelle.setFcmToken("  ")
    assertNull(etat.fcmToken)
    passerelle.setFcmToken("nouveau")
    assertEquals("nouveau", etat.fcmToken)
    // The new token reaches the platform over the live link.
    attendre { plateforme.recus("register_fcm").any { it.getString("device_token") == "nouveau" } }

    appel { passerelle.setSim(3, it) }
    assertEquals(3, etat.simSubscriptionId)
    // The SIM choice is both stored and pushed to the running service's sender.
    val sender = ReflectionHelpers.getField<SmsSender>(GatewayService.instance, "sender")
    assertEquals(3, sender.subscriptionId)
  }

  @Test
  fun sendTestSmsWithAndWithoutTheServiceAndWithoutPermission() {
    // The test SMS succeeds before pairing, with no service running.
    val sansService = envoyerUnTest()
    assertEquals(true, sansService.valeur)
    jumeler()
    assertEquals(true, envoyerUnTest().valeur)

    systeme.denyPermissions(Manifest.permission.SEND_SMS)
    val refus = appel { passerelle.sendTestSms("0611223344", "Test", it) }
    // Without SEND_SMS the promise rejects with SMS_FAILED and the message below.
    assertEquals("SMS_FAILED", refus.code)
    assertEquals("Permission SMS non accordée sur le téléphone", refus.message)
  }

  /**
   * Holds the promise itself because it settles only after the radio answers, which happens after
   * sendTestSms returns.
   */
  private fun envoyerUnTest() = PromesseJs().also { p ->
    passerelle.sendTestSms("0611223344", "Test", p)
    radio(Activity.RESULT_OK)
    attendre { p.reglee }
  }
}
