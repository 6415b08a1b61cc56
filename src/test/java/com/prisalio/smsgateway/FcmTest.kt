package com.prisalio.smsgateway

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.prisalio.smsgateway.stubs.Plateforme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FcmTest : AppTest() {
  private val fcm = Robolectric.setupService(GatewayFcmService::class.java)
  private val notifications by lazy { shadowOf(app.getSystemService(NotificationManager::class.java)) }

  @Before
  fun permission() = systeme.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

  private fun donnees(vararg d: Pair<String, String>) = RemoteMessage.Builder("plateforme").setData(mapOf(*d)).build()

  @Test
  fun notificationMessagesShowABannerOnTheirChannelWithTheDataAsExtras() {
    for ((canalNotification, canalDonnee, attendu) in listOf(
      Triple(MainApplication.CANAL_DISCUSSIONS, "x", MainApplication.CANAL_DISCUSSIONS),
      Triple(null, MainApplication.CANAL_DISCUSSIONS, MainApplication.CANAL_DISCUSSIONS),
      Triple(null, null, MainApplication.CANAL_ALERTES),
    )) {
      val bundle = Bundle().apply {
        putString("gcm.n.e", "1")
        putString("gcm.n.title", "Rendez-vous")
        putString("gcm.n.body", "Demande de Mme Roy")
        canalNotification?.let { putString("gcm.n.android_channel_id", it) }
        canalDonnee?.let { putString("canal", it) }
        putString("rdv", "42")
      }
      app.getSystemService(NotificationManager::class.java).cancelAll()
      fcm.onMessageReceived(RemoteMessage(bundle))
      val bandeau = notifications.allNotifications.single()
      assertEquals(attendu, bandeau.channelId)
      assertEquals("Demande de Mme Roy", bandeau.extras.getString("android.text"))
      assertEquals("42", shadowOf(bandeau.contentIntent).savedIntent.getStringExtra("rdv"))
    }
  }

  @Test
  fun dataMessagesWithoutADiscussionGiveAPlainNotification() {
    fcm.onMessageReceived(donnees("notif_titre" to "Annonce", "notif_corps" to "Nouvelle version du planning"))
    val simple = notifications.allNotifications.single()
    assertEquals(MainApplication.CANAL_DISCUSSIONS, simple.channelId)
    assertEquals("Annonce", simple.extras.getString("android.title"))
    assertNull(simple.shortcutId)
  }

  @Test
  fun silentMessagesWakeOnlyAPairedGatewayAndNewTokensReachTheService() {
    val etat = GatewayState(app)
    fcm.onMessageReceived(donnees("type" to "wake_up"))
    assertNull(systeme.peekNextStartedService())
    assertNull(etat.lastWake)

    Plateforme().demarrer().use { plateforme ->
      plateforme.codes.add("XY7423")
      etat.serverUrl = plateforme.adresse
      etat.pairingCode = "XY7423"
      fcm.onMessageReceived(donnees("type" to "sms"))
      assertTrue(etat.lastWake!!.startsWith("FCM sms à "))
      assertEquals(GatewayService.ACTION_RECONNECT, systeme.peekNextStartedService().action)
      attendre { etat.connectionState == "connected" }

      fcm.onNewToken("jeton-2")
      assertEquals("jeton-2", etat.fcmToken)
      attendre { plateforme.recus("register_fcm").any { it.getString("device_token") == "jeton-2" } }
    }
  }
}
