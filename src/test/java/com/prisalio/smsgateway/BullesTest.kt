package com.prisalio.smsgateway

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BullesTest : AppTest() {
  private val bulles by lazy { module<BullesModule>() }
  private val notifications by lazy { shadowOf(app.getSystemService(NotificationManager::class.java)) }

  @Before
  fun permission() = systeme.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

  private fun conversation(cle: String): Notification? =
    notifications.activeNotifications.firstOrNull { it.id == cle.hashCode() }?.notification

  private fun textes(cle: String) = NotificationCompat.MessagingStyle
    .extractMessagingStyleFromNotification(conversation(cle)!!)!!.messages.map { "${it.person?.name}: ${it.text}" }

  @Test
  fun modeAndMuteByTheDiscussionKey() {
    assertEquals(NotificationsConversation.TAG, bulles.name)
    assertEquals("bulles", appel { bulles.mode(it) }.valeur)
    bulles.definirMode("notifications")
    assertEquals("notifications", appel { bulles.mode(it) }.valeur)
    assertEquals(true, appel { bulles.bullesPossibles(it) }.valeur)

    val fin = System.currentTimeMillis() + 3_600_000.0
    bulles.definirSourdine(12.0, 0.0, fin)
    assertEquals(fin, appel { bulles.sourdineJusqua(12.0, null, it) }.valeur)
    // A group id names the group's discussion, not the contact's.
    assertEquals(0.0, appel { bulles.sourdineJusqua(12.0, 4.0, it) }.valeur)
    bulles.definirSourdine(12.0, null, 0.0)
    assertEquals(0.0, appel { bulles.sourdineJusqua(12.0, null, it) }.valeur)
  }

  @Test
  fun aDiscussionOpenedAsABubbleThenClosedAndForgotten() {
    assertEquals(true, appel { bulles.bulleDepuisApplication(5.0, null, "Dr Martin", it) }.valeur)
    val bulle = conversation("c5")!!
    assertEquals(MainApplication.CANAL_BULLES, bulle.channelId)
    val ouverture = shadowOf(bulle.bubbleMetadata!!.intent).savedIntent
    assertEquals(false, appel { bulles.estEnBulle(5.0, null, it) }.valeur)
    // The system shows it as a bubble.
    bulle.flags = bulle.flags or Notification.FLAG_BUBBLE
    assertEquals(true, appel { bulles.estEnBulle(5.0, null, it) }.valeur)

    Robolectric.buildActivity(BulleActivity::class.java, ouverture).setup()
    val (composant, options) = js.surfaces.single()
    assertEquals(composantPrincipal(), composant)
    assertEquals(5, options!!.getInt("contact"))
    assertEquals(0, options.getInt("groupe"))
    assertEquals("Dr Martin", options.getString("titre"))

    bulles.fermer(5.0, null)
    assertNull(conversation("c5"))
    appel { bulles.bulleDepuisApplication(null, 9.0, "Équipe", it) }
    bulles.oublier()
    assertTrue(notifications.activeNotifications.isEmpty())
  }

  @Test
  fun conversationNotificationsKeepTheEarlierMessages() {
    val fcm = Robolectric.setupService(GatewayFcmService::class.java)
    fun recevoir(vararg donnees: Pair<String, String>) =
      fcm.onMessageReceived(RemoteMessage.Builder("plateforme").setData(mapOf("notif_titre" to "Message", *donnees)).build())
    recevoir("contact" to "7", "titre" to "Dr Martin", "ligne" to "Bonjour")
    recevoir("contact" to "7", "titre" to "Dr Martin", "ligne" to "Vous êtes là ?")
    assertEquals(listOf("Dr Martin: Bonjour", "Dr Martin: Vous êtes là ?"), textes("c7"))
    // A group id of zero is no group: the contact's own discussion.
    recevoir("contact" to "8", "groupe" to "0", "titre" to "Dr Roux", "ligne" to "Bonjour")
    assertEquals(listOf("Dr Roux: Bonjour"), textes("c8"))
    for ((qui, texte) in listOf("Anne" to "Réunion à 12h", "Paul" to "OK", "Anne" to "Salle 2")) {
      recevoir("groupe" to "3", "titre" to "Équipe", "expediteur" to qui, "ligne" to texte)
    }
    assertEquals(listOf("Anne: Réunion à 12h", "Paul: OK", "Anne: Salle 2"), textes("g3"))
    val groupe = conversation("g3")!!
    assertEquals(MainApplication.CANAL_DISCUSSIONS, groupe.channelId)
    assertEquals("conversation_g3", groupe.shortcutId)
    assertNotNull(groupe.bubbleMetadata)
  }
}
