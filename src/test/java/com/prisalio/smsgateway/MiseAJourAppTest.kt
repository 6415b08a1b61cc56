package com.prisalio.smsgateway

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import com.prisalio.smsgateway.stubs.Plateforme
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MiseAJourAppTest : AppTest() {
  private val plateforme = Plateforme().demarrer().also { GatewayState(app).serverUrl = it.adresse }
  private val passerelle by lazy { module<GatewayModule>() }

  private fun version(code: Int, minimum: Int) = JSONObject().put("latest_version", "2.9.0")
    .put("latest_version_code", code).put("min_version_code", minimum)
    .put("apk_url", plateforme.http("/fichiers/app.apk")).put("notes", "Corrections")

  @After
  fun fermer() = plateforme.close()

  @Test
  fun checkUpdateResolvesTheDocumentAndRejectsWhenThePlatformFails() {
    plateforme.versionApp = version(28, 27)
    val m = appel { passerelle.checkUpdate(it) }.valeur as ReadableMap
    assertEquals("2.9.0", m.getString("latestVersion"))
    assertEquals(28, m.getInt("latestVersionCode"))
    assertEquals(true, m.getBoolean("updateAvailable"))
    assertEquals(false, m.getBoolean("updateRequired"))
    plateforme.versionApp = version(27, 28)
    val requise = appel { passerelle.checkUpdate(it) }.valeur as ReadableMap
    assertEquals(false, requise.getBoolean("updateAvailable"))
    assertEquals(true, requise.getBoolean("updateRequired"))
    plateforme.enPanne = true
    assertEquals("UPDATE_CHECK", appel { passerelle.checkUpdate(it) }.code)
  }

  @Test
  fun installUpdateAsksForThePermissionThenDownloadsAndStartsTheInstaller() {
    val pm = shadowOf(app.packageManager)
    pm.setCanRequestPackageInstalls(false)
    val refus = appel { passerelle.installUpdate(plateforme.http("/fichiers/app.apk"), it) }
    assertEquals("NEED_INSTALL_PERMISSION", refus.code)
    val reglages = systeme.nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, reglages.action)
    assertEquals("package:${app.packageName}", reglages.dataString)

    pm.setCanRequestPackageInstalls(true)
    plateforme.apk = ByteArray(300_000) { it.toByte() }
    assertEquals(true, appel { passerelle.installUpdate(plateforme.http("/fichiers/app.apk"), it) }.valeur)
    val pourcents = js.evenements("update_progress").map { it.getInt("percent") }
    assertEquals(100, pourcents.last())
    assertEquals(pourcents.sorted(), pourcents)
    val installeur = systeme.nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installeur.action)
    assertEquals("application/vnd.android.package-archive", installeur.type)
    assertTrue(installeur.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    val apk = app.contentResolver.openInputStream(installeur.data!!)!!.use { it.readBytes() }
    assertTrue(apk.contentEquals(plateforme.apk))
  }

  @Test
  fun connectedWithANewerVersionPostsTheNotice() {
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    plateforme.codes.add("XY7423")
    plateforme.versionApp = version(27, 0)
    appel { passerelle.pair("XY7423", null, it) }
    attendre { GatewayState(app).connectionState == "connected" }
    assertTrue(notifications.allNotifications.none { it.channelId == MainApplication.CANAL_ALERTES })

    plateforme.versionApp = version(28, 0)
    plateforme.couper()
    attendre(pas = 1000) { plateforme.connexions == 2 && GatewayState(app).connectionState == "connected" }
    val avis = notifications.allNotifications.single { it.channelId == MainApplication.CANAL_ALERTES }
    assertEquals("Version 2.9.0 : Corrections", avis.extras.getString("android.text"))
    assertEquals(app.packageName, shadowOf(avis.contentIntent).savedIntent.`package`)
  }
}
