/*
 * Checks the module calls that open system screens, report the device and its SIMs, tint the
 * navigation bar, and the main activity's start. Each screen opened is taken from the application
 * shadow's queue of started activities by ouvert, and checked by action, data or component.
 * Package manager entries are added or resolution checking is switched on so that each fallback
 * branch is reached. The navigation bar checks need an activity resumed through the React context,
 * and its changes are awaited on the main thread.
 */
package com.prisalio.smsgateway

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.provider.Settings
import android.telephony.SubscriptionManager
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

class TelephoneTest : AppTest() {
  private val passerelle by lazy { module<GatewayModule>() }
  /**
   * The data string expected on the per-app settings intents.
   */
  private val paquet = "package:com.prisalio.smsgateway"

  /**
   * Pops the activity started most recently and fails if none was started.
   */
  private fun ouvert(): Intent = systeme.nextStartedActivity

  @Test
  fun batteryAndAppSettingsScreens() {
    assertEquals(true, appel { passerelle.requestBatteryExemption(it) }.valeur)
    ouvert().let {
      assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
      assertEquals(paquet, it.dataString)
    }
    // Where the per-app dialog can't open, the general list does.
    systeme.checkActivities(true)
    val liste = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    shadowOf(app.packageManager).addResolveInfoForIntent(liste, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Liste" }
    })
    assertEquals(true, appel { passerelle.requestBatteryExemption(it) }.valeur)
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, ouvert().action)
    // Turned back off so that later startActivity calls are not checked.
    systeme.checkActivities(false)

    assertEquals(true, appel { passerelle.openAppSettings(it) }.valeur)
    ouvert().let {
      assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
      assertEquals(paquet, it.dataString)
    }
  }

  @Test
  fun oemBackgroundScreenOrTheAppSettings() {
    // With no vendor background screen installed, the call resolves false yet still opens the app
    // details.
    assertEquals(false, appel { passerelle.openOemBackgroundSettings(it) }.valeur)
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ouvert().action)
    val xiaomi = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
    // Once the vendor autostart activity exists it is opened directly and the call resolves true.
    shadowOf(app.packageManager).addActivityIfNotPresent(xiaomi)
    assertEquals(true, appel { passerelle.openOemBackgroundSettings(it) }.valeur)
    assertEquals(xiaomi, ouvert().component)
  }

  @Test
  fun deviceInfoAndSims() {
    ShadowBuild.setManufacturer("Xiaomi")
    ShadowBuild.setModel("Redmi Note 12")
    val appareil = appel { passerelle.getDeviceInfo(it) }.valeur as ReadableMap
    assertEquals("Xiaomi", appareil.getString("manufacturer"))
    assertEquals("Redmi Note 12", appareil.getString("model"))
    assertEquals(35, appareil.getInt("sdk"))

    val sims = app.getSystemService(SubscriptionManager::class.java)
    shadowOf(sims).setActiveSubscriptionInfos(
      SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setCarrierName("Orange").setDisplayName("Pro").buildSubscriptionInfo(),
    )
    // Without READ_PHONE_STATE the SIM list is empty even though a SIM is active.
    assertEquals(0, (appel { passerelle.listSims(it) }.valeur as ReadableArray).size())
    systeme.grantPermissions(Manifest.permission.READ_PHONE_STATE)
    val sim = (appel { passerelle.listSims(it) }.valeur as ReadableArray).getMap(0)!!
    assertEquals(7, sim.getInt("subscriptionId"))
    // The slot is reported one-based: slot index 1 becomes 2.
    assertEquals(2, sim.getInt("slot"))
    assertEquals("Orange", sim.getString("carrier"))
  }

  @Test
  fun navigationBarOfTheCurrentActivity() {
    val activite = Robolectric.buildActivity(Activity::class.java).setup().get()
    js.onHostResume(activite)
    passerelle.setNavigationBar("#1A1A1A", true)
    // The colour is applied asynchronously on the resumed activity, hence the wait.
    attendre { activite.window.navigationBarColor == Color.parseColor("#1A1A1A") }
    assert(WindowCompat.getInsetsController(activite.window, activite.window.decorView).isAppearanceLightNavigationBars)
    // An unparsable colour must leave the bar unchanged; attendre { true } runs one round of the
    // main thread so any posted change would have landed before the check.
    passerelle.setNavigationBar("pas une couleur", false)
    attendre { true }
    assertEquals(Color.parseColor("#1A1A1A"), activite.window.navigationBarColor)
  }

  @Test
  fun mainActivityMarksTheScreenOpenThenStartsItsComponent() {
    // Reset first so that the true read below can only come from MainActivity.
    MiseAJourDirecte.setEcranOuvert(false)
    val activite = Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals(true, MiseAJourDirecte.etat(app).getBoolean("ecranOuvert"))
    // The only surface started is the app's main component.
    assertEquals(composantPrincipal(), js.surfaces.single().first)
    assertEquals(Lifecycle.State.RESUMED, activite.get().lifecycle.currentState)
  }
}
