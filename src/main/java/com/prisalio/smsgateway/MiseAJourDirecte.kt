package com.prisalio.smsgateway

import android.content.Context
import java.io.File
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/**
 * Mise à jour directe du paquet JavaScript, sans nouvel APK : la plateforme
 * annonce une version, elle est téléchargée puis prise au prochain chargement
 * de React (ChargeurPaquet). Un paquet qui n'a pas été confirmé avant le
 * chargement suivant est abandonné au profit du paquet livré dans l'APK.
 */
object MiseAJourDirecte {

  private const val PREFS = "mise_a_jour_directe"
  private const val CLE_VERSION = "version"
  private const val CLE_FICHIER = "fichier"
  private const val CLE_ATTENTE = "attente"
  private const val CLE_FICHIER_ATTENTE = "fichier_attente"
  private const val CLE_CHANGEMENT = "changement"
  private const val CLE_A_CONFIRMER = "a_confirmer"

  /** Vrai quand l'écran de l'application est ouvert (MainActivity). */
  @Volatile
  private var ecranOuvert = false

  fun setEcranOuvert(ouvert: Boolean) {
    ecranOuvert = ouvert
  }

  /**
   * The record is written with commit(), not apply(): it must be on disk before a bundle runs, so
   * that a bundle which brings the app down is still dropped at the next start.
   */
  private fun prefs(context: Context) =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** Version en usage (null : paquet de l'APK), version en attente, pret, changement, ecranOuvert. */
  fun etat(context: Context): JSONObject {
    val p = prefs(context)
    return JSONObject()
      .put("version", p.getString(CLE_VERSION, null) ?: JSONObject.NULL)
      .put("attente", p.getString(CLE_ATTENTE, null) ?: JSONObject.NULL)
      .put("pret", pret(context))
      .put("changement", p.getBoolean(CLE_CHANGEMENT, false))
      .put("ecranOuvert", ecranOuvert)
  }

  /** Interroge la plateforme et télécharge une version nouvelle ; renvoie l'état. */
  fun verifier(context: Context): JSONObject {
    val adresse = AppUpdater.urlHttp(context, "/sms-gateway/bundle")
    val document = AppUpdater.obtenir(adresse, "Paquet").use { JSONObject(it.body!!.string()) }
    val version = document.getString("version")
    val p = prefs(context)
    if (version != p.getString(CLE_VERSION, null) && version != p.getString(CLE_ATTENTE, null)) {
      val url = adresse.toHttpUrl().resolve(document.getString("url"))
        ?: throw IOException("Adresse du paquet invalide")
      val dossier = File(context.filesDir, "paquets").apply { mkdirs() }
      val cible = File(dossier, "index-${version.replace(Regex("[^A-Za-z0-9._-]"), "_")}.bundle")
      AppUpdater.obtenir(url.toString(), "Paquet").use {
        cible.outputStream().use { sortie -> it.body!!.byteStream().copyTo(sortie) }
      }
      // The previous waiting file is replaced by the new one.
      p.getString(CLE_FICHIER_ATTENTE, null)?.let { if (it != cible.path) File(it).delete() }
      p.edit().putString(CLE_ATTENTE, version).putString(CLE_FICHIER_ATTENTE, cible.path).commit()
    }
    return etat(context)
  }

  /** Le paquet en usage a bien démarré : il est gardé. */
  fun confirmer(context: Context) {
    prefs(context).edit().putBoolean(CLE_A_CONFIRMER, false).commit()
  }

  fun oublierChangement(context: Context) {
    prefs(context).edit().putBoolean(CLE_CHANGEMENT, false).commit()
  }

  /** Un paquet téléchargé attend le prochain chargement. */
  fun pret(context: Context): Boolean =
    prefs(context).getString(CLE_FICHIER_ATTENTE, null)?.let { File(it).isFile } ?: false

  /**
   * Paquet à charger maintenant, ou null pour celui de l'APK. Un paquet pris au chargement
   * précédent et jamais confirmé est abandonné ; un paquet en attente devient celui en usage.
   */
  fun paquetAuChargement(context: Context): File? {
    val p = prefs(context)
    val edition = p.edit()
    if (p.getBoolean(CLE_A_CONFIRMER, false)) {
      p.getString(CLE_FICHIER, null)?.let { File(it).delete() }
      edition.remove(CLE_VERSION).remove(CLE_FICHIER)
        .putBoolean(CLE_A_CONFIRMER, false).putBoolean(CLE_CHANGEMENT, true)
    }
    if (pret(context)) {
      edition.putString(CLE_VERSION, p.getString(CLE_ATTENTE, null))
        .putString(CLE_FICHIER, p.getString(CLE_FICHIER_ATTENTE, null))
        .remove(CLE_ATTENTE).remove(CLE_FICHIER_ATTENTE)
        .putBoolean(CLE_A_CONFIRMER, true).putBoolean(CLE_CHANGEMENT, true)
    }
    edition.commit()
    return p.getString(CLE_FICHIER, null)?.let(::File)?.takeIf { it.isFile }
  }
}
