package com.prisalio.smsgateway

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.build.ReactBuildConfig
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.hermes.HermesInstance

class MainApplication : Application(), ReactApplication {

  /**
   * Crée les canaux de notification avant de charger React Native.
   */
  override fun onCreate() {
    super.onCreate()
    creerCanaux()
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }

  private fun creerCanaux() {
    // Notification channels exist only from API 26. Older versions create and delete nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(NotificationManager::class.java)

    // Attributs audio communs aux canaux sonores.
    val usage = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    // Messages et discussions, avec leur propre son.
    nm.createNotificationChannel(
        creerCanal(
            this, usage, CANAL_DISCUSSIONS, "Messages",
            "Messages de l'équipe, des confrères et des autres utilisateurs de Orisano",
            R.raw.dentolink_message,
        ),
    )

    // Rendez-vous et alertes, avec le son de notification.
    nm.createNotificationChannel(
        creerCanal(
            this, usage, CANAL_ALERTES, "Rendez-vous et alertes",
            "Demandes de rendez-vous, rappels et nouveautés de Orisano",
            R.raw.dentolink_notification,
        ),
    )

    // Conversations en bulle : ni son ni vibration, bulles permises à partir
    // d'Android 10.
    val bulles = NotificationChannel(CANAL_BULLES, "Conversations en bulle", NotificationManager.IMPORTANCE_HIGH)
    bulles.description = "Les conversations que vous gardez en bulle, par-dessus les autres applications"
    // A null sound makes the channel silent.
    bulles.setSound(null, null)
    bulles.enableVibration(false)
    // setAllowBubbles is only available from API 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) bulles.setAllowBubbles(true)
    nm.createNotificationChannel(bulles)

    // Supprime les anciens canaux.
    ANCIENS_CANAUX.forEach { nm.deleteNotificationChannel(it) }
  }

  private fun creerCanal(
      application: Context,
      usage: AudioAttributes,
      id: String,
      nom: String,
      description: String,
      son: Int,
  ): NotificationChannel {
    // Once a channel exists, Android keeps its sound and vibration. Calling again with the same id
    // on later launches updates only the name and description.
    val canal = NotificationChannel(id, nom, NotificationManager.IMPORTANCE_HIGH)
    canal.description = description
    canal.setSound(sonnerie(application, son), usage)
    canal.enableVibration(true)
    return canal
  }

  /**
   * Flag set inside the lazy initializer, so it becomes true on the first access to reactHost.
   */
  override val reactHost: ReactHost by lazy {
    hostCree = true
    // Le paquet JavaScript est fourni par ChargeurPaquet.
    val paquetDirect: JSBundleLoader = ChargeurPaquet(applicationContext)
    // GatewayPackage is added on top of the autolinked packages.
    val packages = PackageList(this).packages.apply { add(GatewayPackage()) }
    val delegate = DefaultReactHostDelegate(
        jsMainModulePath = "index",
        jsBundleLoader = paquetDirect,
        reactPackages = packages,
        jsRuntimeFactory = HermesInstance(),
        turboModuleManagerDelegateBuilder = DefaultTurboModuleManagerDelegate.Builder(),
    )
    val componentFactory = ComponentFactory()
    DefaultComponentsRegistry.register(componentFactory)
    // Dev support follows the debug build flag.
    ReactHostImpl(
        applicationContext,
        delegate,
        componentFactory,
        allowPackagerServerAccess = true,
        useDevSupport = ReactBuildConfig.DEBUG,
    )
  }

  /** Vrai une fois le ReactHost créé. */
  @Volatile
  private var hostCree = false

  /** Contexte React, ou null tant que l'hôte n'est pas créé. */
  fun currentReactContextOrNull(): ReactContext? = if (hostCree) reactHost.currentReactContext else null

  companion object {
    // Canal des rendez-vous et alertes.
    const val CANAL_ALERTES = "dentolink_rdv"

    // Canal des messages et discussions.
    const val CANAL_DISCUSSIONS = "dentolink_discussions"

    // Canal des conversations mises en bulle.
    const val CANAL_BULLES = "dentolink_bulles"

    // Anciens canaux, supprimés à la création des canaux.
    val ANCIENS_CANAUX = listOf("dentolink_messages", "dentolink_alertes")

    fun sonnerie(contexte: Context, son: Int = R.raw.dentolink_notification): Uri =
        Uri.parse("android.resource://${contexte.packageName}/$son")
  }
}
