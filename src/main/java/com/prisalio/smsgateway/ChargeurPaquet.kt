package com.prisalio.smsgateway

import android.content.Context
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JSBundleLoaderDelegate

/**
 * Chargeur du paquet JavaScript de l'hôte React : le paquet de la mise à jour
 * directe s'il y en a un, sinon celui livré dans l'APK.
 */
class ChargeurPaquet(private val context: Context) : JSBundleLoader() {

  override fun loadScript(delegate: JSBundleLoaderDelegate): String {
    val fichier = MiseAJourDirecte.paquetAuChargement(context)
    if (fichier != null) {
      delegate.loadScriptFromFile(fichier.absolutePath, fichier.absolutePath, false)
      return fichier.absolutePath
    }
    delegate.loadScriptFromAssets(context.assets, PAQUET_APK, false)
    return PAQUET_APK
  }

  companion object {
    private const val PAQUET_APK = "assets://index.android.bundle"
  }
}
