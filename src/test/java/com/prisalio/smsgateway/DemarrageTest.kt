package com.prisalio.smsgateway

import android.app.NotificationChannel
import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.ReadableMap
import com.prisalio.smsgateway.stubs.CoteJs
import com.prisalio.smsgateway.stubs.PromesseJs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemarrageTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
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
    val cote = app.reactHost.currentReactContext as CoteJs
    val promesse = PromesseJs()
    cote.module(GatewayModule::class.java).getStatus(promesse)
    val etat = promesse.valeur as ReadableMap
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
