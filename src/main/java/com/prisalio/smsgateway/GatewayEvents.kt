package com.prisalio.smsgateway

import android.content.Context
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Bus d'événements passerelle → JavaScript. Tant qu'aucune instance React
 * n'est active, l'émission est sans effet.
 */
object GatewayEvents {
    const val EVENT_NAME = "DentoLinkGateway"

    fun emit(context: Context, payload: WritableMap) {
        try {
            // The emission does nothing when the application is not MainApplication or no React
            // context exists yet.
            val app = context.applicationContext as? MainApplication ?: return
            val reactContext = app.currentReactContextOrNull() ?: return
            if (!reactContext.hasActiveReactInstance()) return
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT_NAME, payload)
        } catch (_: Exception) {
            // Émission impossible — sans conséquence pour la passerelle.
        }
    }
}
