package com.prisalio.smsgateway

import android.app.NotificationChannel
import android.app.NotificationManager
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DemarrageTest : AppTest() {
  private val nm = app.getSystemService(NotificationManager::class.java)

  @Test
  fun onCreateCreatesTheThreeChannelsAndDeletesTheOldOnes() {
    MainApplication.ANCIENS_CANAUX.forEach {
      nm.createNotificationChannel(NotificationChannel(it, it, NotificationManager.IMPORTANCE_HIGH))
    }
    app.onCreate()
    val alertes = nm.getNotificationChannel(MainApplication.CANAL_ALERTES)
    val discussions = nm.getNotificationChannel(MainApplication.CANAL_DISCUSSIONS)
    val bulles = nm.getNotificationChannel(MainApplication.CANAL_BULLES)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, alertes.importance)
    assertEquals(MainApplication.sonnerie(app, R.raw.dentolink_notification), alertes.sound)
    assertEquals(MainApplication.sonnerie(app, R.raw.dentolink_message), discussions.sound)
    assertNull(bulles.sound)
    assertFalse(bulles.shouldVibrate())
    assertTrue(bulles.canBubble())
    MainApplication.ANCIENS_CANAUX.forEach { assertNull(nm.getNotificationChannel(it)) }
  }

  @Test
  fun getStatusThroughTheHostResolvesTheSnapshotOfAnUnpairedPhone() {
    val etat = appel { module<GatewayModule>().getStatus(it) }.valeur as ReadableMap
    assertFalse(etat.getBoolean("paired"))
    assertFalse(etat.getBoolean("connected"))
    assertEquals("unpaired", etat.getString("state"))
    assertFalse(etat.getBoolean("serviceRunning"))
    assertEquals("2.8.0", etat.getString("appVersion"))
    assertEquals(-1, etat.getInt("simSubscriptionId"))
    assertEquals(GatewayState.DEFAULT_SERVER_URL, etat.getString("serverUrl"))
    assertEquals(0, etat.getArray("history")!!.size())
  }
}
