package com.prisalio.smsgateway.stubs

import android.app.Application
import android.app.PendingIntent
import android.app.Service
import android.os.Looper
import android.telephony.SmsManager
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Stand-in for the parts of the Android host that Robolectric leaves out: the system creating,
 * starting and destroying the services that the app asks for, its main thread running what the
 * app posts, and the phone's radio answering each SMS handed to SmsManager.
 */
object Hote {
  private var application: Application? = null
  private val services = LinkedHashMap<String, ServiceController<out Service>>()
  private var numeroDemarrage = 0

  /** The system's side: services asked for are created once and started; stopped ones destroyed. */
  @Suppress("UNCHECKED_CAST")
  fun traiterServices(app: Application) {
    if (application !== app) {
      application = app
      services.clear()
    }
    val systeme = shadowOf(app)
    while (true) {
      val intent = systeme.nextStartedService ?: break
      val nom = intent.component!!.className
      val service = services.getOrPut(nom) {
        Robolectric.buildService(Class.forName(nom) as Class<Service>, intent).create()
      }
      service.withIntent(intent).startCommand(0, ++numeroDemarrage)
    }
    while (true) {
      val intent = systeme.nextStoppedService ?: break
      services.remove(intent.component!!.className)?.destroy()
    }
    services.values.filter { shadowOf(it.get()).isStoppedBySelf }.forEach {
      services.values.remove(it)
      it.destroy()
    }
  }

  /** The system stops every service still running (the end of a run). */
  fun arreter() {
    services.values.toList().forEach { it.destroy() }
    services.clear()
  }

  /**
   * Runs the main thread and the services until [condition] holds or [ms] of real time pass;
   * each round also moves the main thread's clock on by [pas] ms (delayed posts).
   */
  fun attendre(app: Application, ms: Long = 10_000, pas: Long = 0, condition: () -> Boolean): Boolean {
    val fin = System.currentTimeMillis() + ms
    while (true) {
      traiterServices(app)
      val principal = shadowOf(Looper.getMainLooper())
      if (pas > 0) principal.idleFor(Duration.ofMillis(pas)) else principal.idle()
      traiterServices(app)
      if (condition()) return true
      if (System.currentTimeMillis() > fin) return false
      Thread.sleep(10)
    }
  }

  /** What the app handed to SmsManager last: recipient, parts and one sent intent a part. */
  class Envoi(val numero: String, val parties: List<String>, val accuses: List<PendingIntent>)

  fun smsEnAttente(app: Application): Envoi? {
    val radio = shadowOf(app.getSystemService(SmsManager::class.java))
    radio.lastSentMultipartTextMessageParams?.let {
      return Envoi(it.destinationAddress, it.parts, it.sentIntents)
    }
    return radio.lastSentTextMessageParams?.let {
      Envoi(it.destinationAddress, listOf(it.text), listOfNotNull(it.sentIntent))
    }
  }

  /** The radio answers the SMS waiting with [code] (Activity.RESULT_OK or an error) for each part. */
  fun repondre(app: Application, code: Int): Envoi? {
    val envoi = smsEnAttente(app) ?: return null
    val radio = shadowOf(app.getSystemService(SmsManager::class.java))
    radio.clearLastSentMultipartTextMessageParams()
    radio.clearLastSentTextMessageParams()
    envoi.accuses.forEach { it.send(app, code, null) }
    return envoi
  }
}
