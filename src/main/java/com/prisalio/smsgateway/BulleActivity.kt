package com.prisalio.smsgateway

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

/**
 * L'écran d'une discussion ouverte en bulle (NotificationsConversation) : le
 * même composant que MainActivity, lancé sur la discussion de l'intention.
 */
class BulleActivity : ReactActivity() {

  override fun getMainComponentName(): String = "DentoLinkSMSGateway"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      object : DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled) {
        override fun getLaunchOptions(): Bundle =
            Bundle().apply {
              putInt("contact", intent.getIntExtra("dentolink.contact", 0))
              putInt("groupe", intent.getIntExtra("dentolink.groupe", 0))
              putString("titre", intent.getStringExtra("dentolink.titre"))
            }
      }
}
