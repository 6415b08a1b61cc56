package com.prisalio.smsgateway.stubs

import android.content.Context
import android.content.res.AssetManager
import android.os.Bundle
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JSBundleLoaderDelegate
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UIManager
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder
import com.prisalio.smsgateway.GatewayPackage
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for React Native's JavaScript side, which can't run on the JVM: the React context that
 * the app's modules get from GatewayPackage and that MainApplication's reactHost reports as
 * current (ShadowReactHostImpl). It records what the app sends to JavaScript (the events of
 * GatewayEvents.emit) and the surfaces that activities start, and plays the runtime's part when
 * the host loads a JS bundle.
 */
class CoteJs(base: Context) : ReactApplicationContext(base) {

  /** Events emitted to JavaScript, in order, with their name. */
  val evenements = CopyOnWriteArrayList<Pair<String, ReadableMap>>()

  /** Bundles the runtime was asked to load: "fichier:<path>" or "assets:<url>". */
  val paquetsCharges = CopyOnWriteArrayList<String>()

  /** The surfaces that activities started: their component and launch options. */
  val surfaces = CopyOnWriteArrayList<Pair<String, Bundle?>>()

  /** The reasons of the host reloads asked for. */
  val rechargements = CopyOnWriteArrayList<String>()

  private val modules: List<NativeModule> by lazy { GatewayPackage().createNativeModules(this) }

  private val emetteur = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      evenements.add(eventName to data as ReadableMap)
    }
  }

  /** The runtime's part in loading a bundle: it records what it is handed. */
  val chargeur = object : JSBundleLoaderDelegate {
    override fun loadScriptFromAssets(assetManager: AssetManager, assetURL: String, loadSynchronously: Boolean) {
      paquetsCharges.add("assets:$assetURL")
    }

    override fun loadScriptFromFile(fileName: String, sourceURL: String, loadSynchronously: Boolean) {
      paquetsCharges.add("fichier:$fileName")
    }

    override fun loadSplitBundleFromFile(fileName: String, sourceURL: String) {}

    override fun setSourceURLs(deviceURL: String, remoteURL: String) {}
  }

  /** Event maps of one type ("status", "sms", "update_progress"). */
  fun evenements(type: String): List<ReadableMap> =
    evenements.map { it.second }.filter { it.hasKey("type") && it.getString("type") == type }

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(classe: Class<T>): T = modules.first { classe.isInstance(it) } as T

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emetteur as T

  override fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>): Boolean =
    modules.any { nativeModuleInterface.isInstance(it) }

  override fun getNativeModules(): Collection<NativeModule> = modules

  @Suppress("UNCHECKED_CAST")
  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
    modules.firstOrNull { nativeModuleInterface.isInstance(it) } as T?

  override fun getNativeModule(moduleName: String): NativeModule? = modules.firstOrNull { it.name == moduleName }

  override fun getCatalystInstance(): CatalystInstance = throw UnsupportedOperationException("bridgeless")

  override fun hasActiveCatalystInstance(): Boolean = true

  override fun hasActiveReactInstance(): Boolean = true

  override fun hasCatalystInstance(): Boolean = false

  override fun hasReactInstance(): Boolean = true

  override fun destroy() {}

  override fun handleException(e: Exception) = throw e

  override fun isBridgeless(): Boolean = true

  override fun getJavaScriptContextHolder(): JavaScriptContextHolder? = null

  override fun getJSCallInvokerHolder(): CallInvokerHolder? = null

  override fun getFabricUIManager(): UIManager? = null

  override fun getSourceURL(): String? = paquetsCharges.lastOrNull()

  override fun registerSegment(segmentId: Int, path: String, callback: Callback) {}

  companion object {
    private var courant: CoteJs? = null

    /** The JS side of this application, made on first use. */
    @JvmStatic
    @Synchronized
    fun de(context: Context): CoteJs {
      val app = context.applicationContext
      courant?.takeIf { it.baseContext === app }?.let { return it }
      return CoteJs(app).also { courant = it }
    }
  }
}
