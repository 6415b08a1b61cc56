/*
 * Registers the gateway's native modules with React Native: the bridge receives one instance of
 * each module, all sharing the given context, and no native views.
 */
package com.prisalio.smsgateway

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class GatewayPackage : ReactPackage {
    /**
     * Each call builds new instances; JS finds each one by its getName value, such as
     * "DentoLinkGateway" for GatewayModule.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> =
        mutableListOf(
            GatewayModule(reactContext),
            MiseAJourModule(reactContext),
            DocumentsModule(reactContext),
            NotificationsModule(reactContext),
            VocalModule(reactContext),
            BullesModule(reactContext)
        )

    /**
     * The list is empty, so no native view components are exposed to JS.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> =
        mutableListOf()
}
