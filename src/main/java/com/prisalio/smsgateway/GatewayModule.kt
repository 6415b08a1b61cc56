package com.prisalio.smsgateway

import android.content.ComponentName
import android.content.Intent
import androidx.core.view.WindowCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

// === LIAISON SERVICE AVEC LE JS (pont RN) ===
// La passerelle est jumelée via un code court saisi dans l’app ;
// ce module pilote le service, la SIM d’envoi et les mises à jour.
class GatewayModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * This is the key JavaScript uses to find the module, so renaming it breaks every JavaScript
     * call to it.
     */
    override fun getName(): String = "DentoLinkGateway"

    /**
     * A new GatewayState is built on every call, so nothing read from it is kept between bridge
     * calls.
     */
    private fun state() = GatewayState(reactContext)

    @ReactMethod
    fun getStatus(promise: Promise) {
        try {
            promise.resolve(state().snapshot())
        } catch (e: Exception) {
            promise.reject("STATUS_ERROR", e.message, e)
        }
    }

    // Jumelage :
    // - code = code court (ex. XY7423), normalisé en majuscules
    // - fcmToken = token FCM, enregistré s’il est fourni
    @ReactMethod
    fun pair(code: String, fcmToken: String?, promise: Promise) {
        // Trimming comes before uppercasing, so " xy7423 " becomes XY7423. A code made only of
        // spaces becomes empty and is rejected.
        val normalized = code.trim().uppercase()
        if (normalized.isEmpty()) {
            promise.reject("INVALID_CODE", "Code de jumelage vide")
            return
        }
        // Every state write happens before the service is started below, so all of them are
        // already stored when it starts.
        val s = state()
        s.pairingCode = normalized
        s.lastError = null
        s.connectionState = GatewayState.STATE_CONNECTING
        // A null or blank token leaves any stored token as it was.
        if (!fcmToken.isNullOrBlank()) s.fcmToken = fcmToken
        // Pairing always sends RECONNECT, even when the service is not running yet.
        GatewayService.start(reactContext, GatewayService.ACTION_RECONNECT)
        promise.resolve(true)
    }

    // Supprime le jumelage : arrêt du service en cours d’abord, puis effacement
    // local de la config.
    @ReactMethod
    fun unpair(promise: Promise) {
        GatewayService.stop(reactContext)
        state().clear()
        // Resolves true even if nothing was paired.
        promise.resolve(true)
    }

    @ReactMethod
    fun reconnect(promise: Promise) {
        if (!state().isPaired()) {
            promise.resolve(false) // pas jumelé : rien à reconnecter
            return
        }
        GatewayService.start(reactContext, GatewayService.ACTION_RECONNECT)
        promise.resolve(true)
    }

    // S’assure que le service tourne (si jumelé) ; résout l’état de jumelage.
    @ReactMethod
    fun ensureRunning(promise: Promise) {
        val s = state()
        val paired = s.isPaired()
        if (paired) {
            // Not running gives START. Running but not "connected" gives RECONNECT. Running and
            // connected does nothing. The promise gets the pairing flag in every case.
            if (!GatewayService.isRunning()) {
                GatewayService.start(reactContext, GatewayService.ACTION_START)
            } else if (s.connectionState != GatewayState.STATE_CONNECTED) {
                // Service présent mais non connecté : on force la reconnexion.
                GatewayService.start(reactContext, GatewayService.ACTION_RECONNECT)
            }
        }
        promise.resolve(paired)
    }

    // Permet de rafraîchir le token FCM après obtention côté JS.
    @ReactMethod
    fun setFcmToken(token: String) {
        // There is no promise, so JavaScript gets no result. A blank token is dropped silently. If
        // the service is not running, the token is only stored.
        if (token.isNotBlank()) {
            state().fcmToken = token
            GatewayService.instance?.updateFcmToken(token)
        }
    }

    // === OPTIMISATION BATTERIE ===
    // Ouvre la boîte système « Ignorer les optimisations de batterie » ;
    // à défaut, la liste générale des optimisations.
    @ReactMethod
    fun requestBatteryExemption(promise: Promise) {
        try {
            // Tries the per-app dialog first. If it throws, the general list opens instead. The
            // promise is rejected only when both throw.
            val i = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(android.net.Uri.parse("package:${reactContext.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(i)
            promise.resolve(true)
        } catch (_: Exception) {
            try {
                val i = Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                reactContext.startActivity(i)
                promise.resolve(true)
            } catch (e2: Exception) {
                promise.reject("BATTERY_SETTINGS", e2.message, e2)
            }
        }
    }

    @ReactMethod
    fun openAppSettings(promise: Promise) {
        try {
            val i = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(android.net.Uri.parse("package:${reactContext.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(i)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("APP_SETTINGS", e.message, e)
        }
    }

    // === PROTECTION ANTI-TUAGE (OEM Android agressifs) ===
    // Retourne fabricant, marque, modèle et niveau d’API de l’appareil.
    @ReactMethod
    fun getDeviceInfo(promise: Promise) {
        val m = Arguments.createMap().apply {
            // The "?: """ keeps every value a string, so JavaScript never gets null.
            putString("manufacturer", android.os.Build.MANUFACTURER ?: "")
            putString("brand", android.os.Build.BRAND ?: "")
            putString("model", android.os.Build.MODEL ?: "")
            putInt("sdk", android.os.Build.VERSION.SDK_INT)
        }
        promise.resolve(m)
    }

    // Tente d’ouvrir l’écran OEM « lancement automatique / démarrage en
    // arrière-plan » propre au constructeur. On essaie une liste connue et on
    // garde le premier qui résout une activité sur l’appareil. Retourne true si
    // un écran OEM a été ouvert, false si on a replié sur les réglages app.
    @ReactMethod
    fun openOemBackgroundSettings(promise: Promise) {
        // The first pair that resolves on the device is opened, so list order decides which screen
        // wins.
        val candidates = listOf(
            // Huawei / Honor
            "com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.hihonor.systemmanager" to "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
            // Xiaomi
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
            // Oppo (ColorOS)
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
            "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
            // Vivo / iQOO
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
            // OnePlus
            "com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
            // Samsung
            "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
            // ASUS
            "com.asus.mobilemanager" to "com.asus.mobilemanager.autostart.AutoStartActivity"
        )
        for ((pkg, cls) in candidates) {
            try {
                val i = Intent().setComponent(ComponentName(pkg, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Checking resolveActivity skips packages that are absent. Any exception from
                // starting the activity is caught and the next pair is tried.
                if (reactContext.packageManager.resolveActivity(i, 0) != null) {
                    reactContext.startActivity(i)
                    promise.resolve(true)
                    return
                }
            } catch (_: Exception) { /* essaie le suivant */ }
        }
        // Aucun écran OEM connu → on retombe sur les réglages d’application.
        try {
            val i = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(android.net.Uri.parse("package:${reactContext.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(i)
            // Resolves false rather than true, so JavaScript can tell the app-settings fallback
            // from an OEM screen.
            promise.resolve(false)
        } catch (e: Exception) {
            promise.reject("OEM_SETTINGS", e.message, e)
        }
    }

    // === INFOS SIM (multi-SIM) ===

    // Liste les cartes SIM actives. Sans la permission, renvoie une liste vide.
    @ReactMethod
    fun listSims(promise: Promise) {
        val out = Arguments.createArray()
        try {
            val granted = androidx.core.content.ContextCompat.checkSelfPermission(
                reactContext, android.Manifest.permission.READ_PHONE_STATE
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            // Without the permission the result is an empty array, the same as having no active
            // SIM.
            if (!granted) { promise.resolve(out); return }
            val sm = reactContext.getSystemService(android.telephony.SubscriptionManager::class.java)
            val list = sm?.activeSubscriptionInfoList ?: emptyList()
            for (info in list) {
                val m = Arguments.createMap().apply {
                    putInt("subscriptionId", info.subscriptionId)
                    // simSlotIndex counts from zero, so slot 0 is reported as 1.
                    putInt("slot", info.simSlotIndex + 1)
                    putString("carrier", info.carrierName?.toString() ?: "")
                    putString("displayName", info.displayName?.toString() ?: "")
                    // From API 33 the number comes from getPhoneNumber, and before that from the
                    // deprecated info.number. Errors and nulls give "".
                    val num = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        try { sm?.getPhoneNumber(info.subscriptionId) ?: "" } catch (_: Exception) { "" }
                    } else {
                        @Suppress("DEPRECATION") (info.number ?: "")
                    }
                    putString("number", num)
                }
                out.pushMap(m)
            }
            promise.resolve(out)
        } catch (e: Exception) {
            promise.reject("SIM_LIST", e.message, e)
        }
    }

    // Choisit la SIM utilisée pour les prochains envois (et l’enregistre).
    @ReactMethod
    fun setSim(subscriptionId: Int, promise: Promise) {
        // Stored before the live update, so the choice survives when no service is running.
        state().simSubscriptionId = subscriptionId
        GatewayService.instance?.setSim(subscriptionId)
        promise.resolve(true)
    }

    // === TEST D’ENVOI (depuis l’app) ===

    // Envoie un SMS de test et résout une Promise (succès / échec). Réutilise
    // l’expéditeur du service s’il tourne, sinon en crée un temporaire avec la
    // SIM choisie.
    @ReactMethod
    fun sendTestSms(phone: String, message: String, promise: Promise) {
        val svc = GatewayService.instance
        // Each send settles the promise once. An error with no message gets a default text.
        val cb: (Boolean, String?) -> Unit = { ok, err ->
            if (ok) promise.resolve(true) else promise.reject("SMS_FAILED", err ?: "Échec d'envoi")
        }
        if (svc != null) {
            svc.sendTest(phone, message, cb)
        } else {
            val sender = SmsSender(reactContext)
            sender.subscriptionId = state().simSubscriptionId
            // The temporary sender is registered before sending and unregistered in the callback,
            // so it stays registered until the result arrives.
            sender.register()
            // The millisecond timestamp gives each test send its own id.
            sender.send("test-${System.currentTimeMillis()}", phone, message) { ok, err ->
                sender.unregister()
                cb(ok, err)
            }
        }
    }

    // === MISE À JOUR DE L’APP ===

    // Interroge le serveur de versions. Résout un objet :
    // { currentVersion, currentVersionCode, latestVersion, latestVersionCode,
    //   apkUrl, notes, updateAvailable, updateRequired }
    @ReactMethod
    fun checkUpdate(promise: Promise) {
        // The network fetch runs on its own thread, so the bridge thread is not blocked. The
        // promise is settled from that thread.
        Thread {
            try {
                val info = AppUpdater.fetchInfo(reactContext)
                val m = Arguments.createMap().apply {
                    // currentVersion is a literal. currentVersionCode is the code that AppUpdater
                    // compares for updateAvailable and updateRequired.
                    putString("currentVersion", "2.8.0")
                    putInt("currentVersionCode", AppUpdater.VERSION_CODE)
                    putString("latestVersion", info.optString("latest_version"))
                    // A missing key gives 0 here and "" for the string fields.
                    putInt("latestVersionCode", info.optInt("latest_version_code", 0))
                    putString("apkUrl", info.optString("apk_url"))
                    putString("notes", info.optString("notes"))
                    putBoolean("updateAvailable", AppUpdater.isNewer(info))
                    putBoolean("updateRequired", AppUpdater.isRequired(info))
                }
                promise.resolve(m)
            } catch (e: Exception) {
                promise.reject("UPDATE_CHECK", e.message, e)
            }
        }.start()
    }

    // Télécharge l’APK puis lance l’installation système. Émet des événements
    // type "update_progress" { percent } pendant le téléchargement.
    @ReactMethod
    fun installUpdate(apkUrl: String, promise: Promise) {
        // Vérifie l’autorisation « installer une app inconnue ». Si absente,
        // on ouvre l’écran des réglages correspondants et on lève une erreur
        // explicite : l’UI invite l’utilisateur à autoriser puis à relancer.
        if (!AppUpdater.canInstall(reactContext)) {
            // A failure to open the settings screen is ignored, and the rejection is sent anyway.
            try { AppUpdater.openInstallPermissionSettings(reactContext) } catch (_: Exception) {}
            promise.reject("NEED_INSTALL_PERMISSION", "Autorisez DentoLink SMS à installer des applications, puis réessayez.")
            return
        }
        Thread {
            try {
                // Called on the download thread. Each value is sent as an update_progress event.
                val file = AppUpdater.download(reactContext, apkUrl) { pct ->
                    val ev = Arguments.createMap().apply {
                        putString("type", "update_progress")
                        putInt("percent", pct)
                    }
                    GatewayEvents.emit(reactContext, ev)
                }
                AppUpdater.install(reactContext, file)
                // Resolves once install() returns.
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("UPDATE_INSTALL", e.message, e)
            }
        }.start()
    }

    // === BARRE DE NAVIGATION SYSTÈME (bas de l'écran) ===
    // Change la couleur de la barre et la teinte de ses icônes.
    // iconesSombres = true → icônes foncées (fond clair) ;
    // false → icônes claires (fond foncé).
    @ReactMethod
    fun setNavigationBar(couleur: String, iconesSombres: Boolean) {
        // With no current activity, nothing happens, and JavaScript is not told.
        val activity = reactApplicationContext.currentActivity ?: return
        UiThreadUtil.runOnUiThread {
            try {
                val window = activity.window
                // The color must be a string parseColor accepts, such as "#1A1A1A". Otherwise it
                // throws, the icon tint is skipped too, and the bar stays unchanged.
                window.navigationBarColor = android.graphics.Color.parseColor(couleur)
                WindowCompat.getInsetsController(window, window.decorView)
                    .isAppearanceLightNavigationBars = iconesSombres
            } catch (_: Exception) { /* noop */ }
        }
    }

    // Exigés par NativeEventEmitter
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}
}
