package com.prisalio.smsgateway.stubs

import android.Manifest
import android.app.Activity
import com.facebook.react.bridge.ReadableMap
import com.prisalio.smsgateway.GatewayModule
import com.prisalio.smsgateway.GatewayState
import com.prisalio.smsgateway.MainApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (see the README): the app started here as a phone would start it. Robolectric
 * creates MainApplication; the platform stand-in runs on loopback with the SMS jobs given; the
 * app's own GatewayModule.pair is called with the code given; GatewayService runs and the radio
 * stand-in accepts each SMS. It prints what the JS side gets, what SmsManager was handed and what
 * the platform received, and stops once the jobs are confirmed, or after -Dduree seconds.
 *
 *   -Dcode=XY7423                     the code typed into the app
 *   -Dsms="0611223344=Bonjour|…"      the platform's SMS jobs
 *   -Dduree=30                        the time bound, in seconds
 *
 * The platform knows the code XY7423 (-Dcode.plateforme); another code shows the app's answer.
 */
@RunWith(RobolectricTestRunner::class)
class Lancement {
  @Test
  fun lancer() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val code = System.getProperty("code", "XY7423")
    val fin = System.currentTimeMillis() + System.getProperty("duree", "30").toLong() * 1000
    Plateforme().demarrer().use { plateforme ->
      plateforme.codes.add(System.getProperty("code.plateforme", "XY7423"))
      System.getProperty("sms", "0611223344=Bonjour, votre rendez-vous est confirmé.")
        .split('|').filter { it.isNotBlank() }.forEachIndexed { i, job ->
          plateforme.ajouter("sms-${i + 1}", job.substringBefore('='), job.substringAfter('='))
        }
      println("Plateforme sur ${plateforme.adresse}, ${plateforme.travaux.size} SMS en attente")
      val etat = GatewayState(app)
      etat.serverUrl = plateforme.adresse
      shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)

      val js = app.reactHost.currentReactContext as CoteJs
      val promesse = PromesseJs()
      js.module(GatewayModule::class.java).pair(code, null, promesse)
      println("pair(\"$code\") → " + (promesse.code?.let { "rejet $it : ${promesse.message}" } ?: promesse.valeur))

      var lus = 0
      if (promesse.code == null) Hote.attendre(app, ms = fin - System.currentTimeMillis(), pas = 250) {
        while (lus < js.evenements.size) afficher(js.evenements[lus++].second)
        Hote.repondre(app, Activity.RESULT_OK)?.let {
          println("SmsManager ← ${it.numero} : ${it.parties.size} partie(s) « ${it.parties.joinToString("")} »")
        }
        val etatLien = etat.connectionState
        lus > 0 && (etatLien == "unpaired" ||
          etatLien == "connected" && plateforme.travaux.none { it.statut == "en attente" })
      }
      while (lus < js.evenements.size) afficher(js.evenements[lus++].second)
      println("Plateforme a reçu :")
      plateforme.recus.forEach { println("  $it") }
      plateforme.travaux.forEach { println("  SMS ${it.id} → ${it.numero} : ${it.statut}${it.erreur?.let { e -> " ($e)" } ?: ""}") }
      Hote.arreter()
    }
  }

  private fun afficher(e: ReadableMap) {
    when (e.getString("type")) {
      "status" -> println("JS ← status ${e.getString("state")} · cabinet ${e.getString("practiceName")} · " +
        "envoyés ${e.getInt("sentTotal")} · échecs ${e.getInt("failedTotal")}" +
        (e.getString("lastError")?.let { " · erreur : $it" } ?: ""))
      else -> println("JS ← ${e.toHashMap()}")
    }
  }
}
