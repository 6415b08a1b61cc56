package com.prisalio.smsgateway

import com.facebook.react.bridge.ReadableMap
import com.prisalio.smsgateway.stubs.Plateforme
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MiseAJourDirecteTest : AppTest() {
  private val plateforme = Plateforme().demarrer().also { GatewayState(app).serverUrl = it.adresse }
  private val maj by lazy { module<MiseAJourModule>() }

  @After
  fun fermer() = plateforme.close()

  private fun etat() = appel { maj.etat(it) }.valeur as ReadableMap

  private fun publier(version: String) {
    plateforme.paquet = JSONObject().put("version", version).put("url", "/api/fichiers/index.bundle")
    plateforme.paquetOctets = "console.log('$version')".toByteArray()
  }

  @Test
  fun verifierDownloadsOnlyANewBundle() {
    MiseAJourDirecte.setEcranOuvert(true)
    val initial = etat()
    assertNull(initial.getString("version"))
    assertFalse(initial.getBoolean("pret"))
    assertTrue(initial.getBoolean("ecranOuvert"))

    publier("1.4.0")
    val apres = appel { maj.verifier(it) }.valeur as ReadableMap
    assertEquals("1.4.0", apres.getString("attente"))
    assertTrue(apres.getBoolean("pret"))

    plateforme.enPanne = true
    assertEquals("MISE_A_JOUR", appel { maj.verifier(it) }.code)
  }

  @Test
  fun appliquerReloadsTheHostWhichSwitchesToTheBundleUntilItIsConfirmed() {
    assertEquals(false, appel { maj.appliquer(it) }.valeur)
    assertTrue(js.rechargements.isEmpty())

    publier("1.4.0")
    appel { maj.verifier(it) }
    assertEquals(true, appel { maj.appliquer(it) }.valeur)
    attendre { js.paquetsCharges.isNotEmpty() }
    assertTrue(js.paquetsCharges.last().matches(Regex("fichier:.*index-1\\.4\\.0\\.bundle")))
    val charge = etat()
    assertEquals("1.4.0", charge.getString("version"))
    assertTrue(charge.getBoolean("changement"))
    assertFalse(charge.getBoolean("pret"))
    maj.oublierChangement()
    assertFalse(etat().getBoolean("changement"))
    // The same version published again is nothing new.
    assertFalse((appel { maj.verifier(it) }.valeur as ReadableMap).getBoolean("pret"))

    // Confirmed: kept at the next load.
    maj.confirmer()
    ChargeurPaquet(app).loadScript(js.chargeur)
    assertEquals("1.4.0", etat().getString("version"))

    // A new bundle never confirmed is dropped for the built-in one at the load after.
    publier("1.5.0")
    appel { maj.verifier(it) }
    ChargeurPaquet(app).loadScript(js.chargeur)
    assertEquals("1.5.0", etat().getString("version"))
    assertEquals("assets://index.android.bundle", ChargeurPaquet(app).loadScript(js.chargeur))
    assertEquals("assets:assets://index.android.bundle", js.paquetsCharges.last())
    assertNull(etat().getString("version"))
  }
}
