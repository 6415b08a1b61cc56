package com.prisalio.smsgateway

import com.facebook.react.bridge.NativeModule
import com.prisalio.smsgateway.stubs.CoteJs
import com.prisalio.smsgateway.stubs.Hote
import com.prisalio.smsgateway.stubs.PromesseJs
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The app as Robolectric starts it, with the JS side that MainApplication's host reports. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val js: CoteJs by lazy { app.reactHost.currentReactContext as CoteJs }
  val systeme get() = shadowOf(app)

  /** The JS component that MainActivity starts. */
  fun composantPrincipal(): String = ReflectionHelpers.callInstanceMethod(MainActivity(), "getMainComponentName")

  inline fun <reified T : NativeModule> module(): T = js.module(T::class.java)

  /** Calls a native method with a JS promise and waits until it is settled. */
  fun appel(methode: (PromesseJs) -> Unit): PromesseJs =
    PromesseJs().also { p -> methode(p); attendre { p.reglee } }

  fun attendre(pas: Long = 0, condition: () -> Boolean) =
    assertTrue("condition not reached", Hote.attendre(app, pas = pas, condition = condition))

  @After
  fun arreterServices() = Hote.arreter()
}
