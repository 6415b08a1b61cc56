/*
 * Exercises the document, notification and voice-note modules through their promise-based calls
 * and reads the outcome of each call through its value or its rejection code. The picker and the
 * activity result are driven through a resumed activity and the app's React context, with a
 * registered content provider serving the picked files. The sound and recorder checks read private
 * fields by reflection, so renaming "lecture" or "fichier" in the modules breaks these tests.
 * MicroOccupe replaces the recorder shadow only in the test that names it in @Config.
 */
package com.prisalio.smsgateway

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaRecorder
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import com.prisalio.smsgateway.stubs.FournisseurDocuments
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

class ModulesTest : AppTest() {

  @Test
  fun choisirCopiesThePickedDocumentWithinTheLimit() {
    val documents = module<DocumentsModule>()
    // With no resumed activity yet, choisir rejects with DOCUMENTS instead of opening the picker.
    assertEquals("DOCUMENTS", appel { documents.choisir(1000.0, it) }.code)

    val activite = Robolectric.buildActivity(Activity::class.java).setup().get()
    js.onHostResume(activite)
    val telephone = Robolectric.setupContentProvider(FournisseurDocuments::class.java, FournisseurDocuments.AUTORITE)
    // Runs choisir, takes the ACTION_OPEN_DOCUMENT request it started and feeds back the given
    // result under the same request code, so the module's promise settles before appel returns.
    fun choisir(resultat: Int, donnees: Intent?) = appel {
      documents.choisir(1000.0, it)
      val demande = shadowOf(activite).nextStartedActivityForResult
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, demande.intent.action)
      js.onActivityResult(activite, demande.requestCode, resultat, donnees)
    }

    // A cancelled pick resolves with null rather than rejecting.
    assertNull(choisir(Activity.RESULT_CANCELED, null).valeur)
    val pdf = choisir(Activity.RESULT_OK, Intent().setData(telephone.deposer("Radio été (1).pdf", ByteArray(1000) { 7 }))).valeur as ReadableMap
    assertEquals("Radio été (1).pdf", pdf.getString("nom"))
    assertEquals("application/pdf", pdf.getString("type"))
    // 1000 bytes against a limit of 1000.0 is not too big, so the file is copied.
    assertEquals(1000.0, pdf.getDouble("taille"), 0.0)
    assertFalse(pdf.getBoolean("tropGros"))
    val copie = File(pdf.getString("uri")!!.removePrefix("file://"))
    assertEquals(File(app.cacheDir, "pieces"), copie.parentFile)
    // The copy keeps the name with every space, accented letter and parenthesis turned into an
    // underscore ("Radio été (1).pdf" becomes "Radio__t___1_.pdf"), after a prefix and a hyphen.
    assertTrue(copie.name.endsWith("-Radio__t___1_.pdf"))
    assertEquals(1000, copie.length())

    // 1001 bytes exceed the 1000.0 limit by one, so the file is flagged and gets no uri.
    val gros = choisir(Activity.RESULT_OK, Intent().setData(telephone.deposer("scan.png", ByteArray(1001)))).valeur as ReadableMap
    assertTrue(gros.getBoolean("tropGros"))
    assertFalse(gros.hasKey("uri"))
    // The oversized file left no copy behind: the folder still holds only the PDF's copy.
    assertEquals(1, File(app.cacheDir, "pieces").listFiles()!!.size)
  }

  @Test
  fun notificationSettingsSoundsAndScreen() {
    val notifications = module<NotificationsModule>()
    val nm = app.getSystemService(NotificationManager::class.java)
    // The person blocks the messages channel.
    nm.deleteNotificationChannel(MainApplication.CANAL_DISCUSSIONS)
    // Recreating the channel with IMPORTANCE_NONE is what marks messages as blocked while
    // notifications stay on and the alerts channel stays unblocked.
    nm.createNotificationChannel(NotificationChannel(MainApplication.CANAL_DISCUSSIONS, "Messages", NotificationManager.IMPORTANCE_NONE))
    val etat = appel { notifications.etat(it) }.valeur as ReadableMap
    assertTrue(etat.getBoolean("notificationsActives"))
    assertTrue(etat.getBoolean("messagesBloques"))
    assertFalse(etat.getBoolean("alertesBloquees"))

    // The media player can read the app's two sounds.
    for (son in listOf(R.raw.dentolink_message, R.raw.dentolink_notification)) {
      // Registers both sound uris with the shadow player so that playback can be prepared for
      // them.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, MainApplication.sonnerie(app, son)), ShadowMediaPlayer.MediaInfo(300, 0))
    }
    assertEquals(true, appel { notifications.ecouterSon("messages", it) }.valeur)
    // ecouterSon("messages") stores the playing ringtone in "lecture"; its uri must be the message
    // sound.
    val son = ReflectionHelpers.getField<android.media.Ringtone>(notifications, "lecture")
    assertEquals(MainApplication.sonnerie(app, R.raw.dentolink_message), ReflectionHelpers.callInstanceMethod(son, "getUri"))
    // ecouter replaces "lecture" with the notification sound.
    assertEquals(true, appel { notifications.ecouter(it) }.valeur)
    val alerte = ReflectionHelpers.getField<android.media.Ringtone>(notifications, "lecture")
    assertEquals(MainApplication.sonnerie(app, R.raw.dentolink_notification), ReflectionHelpers.callInstanceMethod(alerte, "getUri"))

    assertEquals(true, appel { notifications.ouvrirReglages(it) }.valeur)
    val ecran = systeme.nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, ecran.action)
    assertEquals(app.packageName, ecran.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }

  @Test
  fun voiceNotesAreRecordedCancelledAndDeleted() {
    val vocal = module<VocalModule>()
    // With nothing recording, arreter rejects with "vocal".
    assertEquals("vocal", appel { vocal.arreter(it) }.code)

    assertEquals(true, appel { vocal.demarrer(it) }.valeur)
    // The note's length follows the main looper's clock, so idling 2500 ms yields exactly 2500.0.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
    val note = appel { vocal.arreter(it) }.valeur as ReadableMap
    assertEquals(2500.0, note.getDouble("duree_ms"), 0.0)
    assertTrue(note.getString("nom")!!.matches(Regex("vocal-\\d+\\.m4a")))
    assertEquals("file://" + File(app.cacheDir, note.getString("nom")!!).absolutePath, note.getString("uri"))

    appel { vocal.demarrer(it) }
    // Writes into the file being recorded so that its removal by annuler can be checked.
    val enCours = ReflectionHelpers.getField<File>(vocal, "fichier").apply { writeBytes(ByteArray(10)) }
    vocal.annuler()
    assertFalse(enCours.exists())
    // After annuler there is no recording left to stop.
    assertEquals("vocal", appel { vocal.arreter(it) }.code)

    // effacer must delete a voice note in the cache root but keep a file under pieces.
    val direct = File(app.cacheDir, "vocal-1.m4a").apply { writeBytes(ByteArray(1)) }
    val piece = File(app.cacheDir, "pieces/doc.pdf").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1)) }
    vocal.effacer("file://" + direct.absolutePath)
    vocal.effacer("file://" + piece.absolutePath)
    assertFalse(direct.exists())
    assertTrue(piece.exists())
  }

  /** A microphone that another app holds: recording cannot start. */
  @Implements(MediaRecorder::class)
  class MicroOccupe : ShadowMediaRecorder() {
    /**
     * Each recorder shadow registers itself so the test can read the state the module left it in.
     */
    init { ouverts += this }

    @Implementation
    override fun start() = throw IllegalStateException("Micro occupé")

    companion object { val ouverts = mutableListOf<MicroOccupe>() }
  }

  @Test
  @Config(shadows = [MicroOccupe::class])
  fun aVoiceNoteThatCannotStartReleasesTheMicrophone() {
    val vocal = module<VocalModule>()
    assertEquals("vocal", appel { vocal.demarrer(it) }.code)
    // Exactly one recorder was made, and it ended released even though start threw.
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, MicroOccupe.ouverts.single().state)
  }
}
