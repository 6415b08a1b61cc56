/*
 * Posts incoming chat messages as conversation-style notifications, one per discussion, keyed by a
 * group or contact id whose hash becomes the notification id under one shared tag. afficher reads
 * a message map, builds or refreshes the discussion's person, icon and long-lived shortcut through
 * conversation(), merges the last messages already on screen with the new one, and posts the
 * result, optionally with bubble metadata. Messages that carry neither id fall back to simple().
 * Private preferences hold the display mode and per-discussion mute deadlines, and afficher reads
 * both on each post. bulleDepuisApplication opens a bubble from inside the app, and oublier clears
 * the tagged notifications and prefixed shortcuts.
 */
package com.prisalio.smsgateway

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import org.json.JSONObject

/**
 * Notifications de messagerie DentoLink sous forme de conversations (MessagingStyle).
 *
 * Chaque discussion conserve son propre identifiant : les nouveaux messages sont ajoutés à son
 * historique au lieu de remplacer l'affichage. Les messages sont regroupés par conversation et
 * peuvent prendre la forme d'une bulle flottante.
 */
object NotificationsConversation {

    const val TAG = "DentoLinkBulles"
    /**
     * Every conversation notification is posted and looked up with this tag, so existante, fermer
     * and oublier only see these notifications and never the untagged ones from simple().
     */
    private const val ETIQUETTE = "dentolink_conversation"
    private const val CLE_MODE = "mode"
    /**
     * Prefix for both the shortcut id and the locus id; oublier relies on it to pick which cached
     * shortcuts to remove.
     */
    private const val PREFIXE_RACCOURCI = "conversation_"
    private const val PREFS = "dentolink_messagerie"
    private const val HAUTEUR_BULLE = 4000

    /**
     * Returns "bulles" when nothing was stored, so bubbles are on by default; afficher and
     * bulleDepuisApplication compare against that exact string.
     */
    fun mode(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(CLE_MODE, "bulles") ?: "bulles"

    fun definirMode(context: Context, mode: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(CLE_MODE, mode)
            .apply()
    }

    /**
     * A positive group wins over the contact: cleDe(5, 3) gives "g3", cleDe(5, 0) gives "c5", and
     * cleDe(null, 0) gives null.
     */
    fun cleDe(contact: Int?, groupe: Int?): String? = when {
        groupe != null && groupe > 0 -> "g$groupe"
        contact != null && contact > 0 -> "c$contact"
        else -> null
    }

    /**
     * A stored deadline that has already passed reads as 0, so callers only need to test for a
     * value above zero; the stale key is left in place.
     */
    fun sourdineJusqua(context: Context, cle: String): Long {
        val jusqua = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong("sourdine_$cle", 0L)
        return if (jusqua > System.currentTimeMillis()) jusqua else 0L
    }

    /**
     * A deadline at or before now removes the key instead of storing it, which lifts the mute.
     */
    fun definirSourdine(context: Context, cle: String, jusqua: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .apply {
                if (jusqua > System.currentTimeMillis()) putLong("sourdine_$cle", jusqua)
                else remove("sourdine_$cle")
            }
            .apply()
    }

    fun fermer(context: Context, cle: String) {
        // The id is the key's hash, the same value conversation() uses as numero, so this removes
        // the notification that afficher posted for that key.
        NotificationManagerCompat.from(context).cancel(ETIQUETTE, cle.hashCode())
    }

    /** Les bulles sont disponibles à partir d'Android 11. */
    val bullesPossibles: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    /** Construit un lien dentolink:// vers un écran de l'application. */
    fun lien(ecran: String, params: JSONObject): Uri {
        // The whole JSON object travels as a single encoded query parameter p, so its quotes and
        // braces cannot break the URI.
        val encode = Uri.encode(params.toString())
        return Uri.parse("dentolink://ecran/$ecran?p=$encode")
    }

    /** Affiche ou complète la notification d'une discussion. */
    fun afficher(context: Context, d: Map<String, String>) {
        // On Android 13 and later, posting needs the runtime notification permission; without it
        // the message is dropped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        val contact = d["contact"]?.toIntOrNull()
        // As in cleDe, a group id of zero or below means no group.
        val groupe = d["groupe"]?.toIntOrNull()?.takeIf { it > 0 }
        val estGroupe = groupe != null
        // A blank or missing "titre" falls back to "notif_titre", then to a fixed label; the body
        // follows the same chain with "ligne" and "notif_corps".
        val titre = d["titre"]?.ifBlank { null }
            ?: d["notif_titre"]
            ?: "DentoLink"
        val corps = d["ligne"]?.ifBlank { null }
            ?: d["notif_corps"]
            ?: "Nouveau message"
        // In a group, the sender name labels each message; it defaults to the discussion title
        // when absent or blank.
        val expediteur = d["expediteur"]?.ifBlank { null } ?: titre

        if (contact == null && groupe == null) {
            // Hors discussion identifiée : notification simple.
            simple(context, d["notif_titre"] ?: titre, d["notif_corps"] ?: corps)
            return
        }

        // Also pushes the discussion's dynamic shortcut, which setShortcutInfo below needs to
        // point at.
        val conversation = conversation(context, contact, groupe, titre)

        // In a one-to-one chat, the author is the discussion's own person; in a group, each sender
        // gets a person whose key combines the discussion key and the name, with a round initials
        // icon.
        val auteur = if (!estGroupe) {
            conversation.interlocuteur
        } else {
            Person.Builder()
                .setName(expediteur)
                .setKey("${conversation.cle}:$expediteur")
                .setIcon(IconCompat.createWithBitmap(pastille(expediteur, adaptative = false)))
                .build()
        }

        // Key "moi" marks the user's own messages; the history filter below uses it to drop them.
        val style = NotificationCompat.MessagingStyle(
            Person.Builder().setName("Vous").setKey("moi").build()
        )
        if (estGroupe) style.setConversationTitle(titre)
        style.setGroupConversation(estGroupe)

        // Repartir de l’historique déjà affiché, puis ajouter le nouveau message.
        val existants = existante(context, conversation.numero)
            ?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it) }
            ?.messages
            .orEmpty()
        // Keeps at most the four latest received messages, so the notification holds at most five.
        // It also drops the "Conversation en cours" placeholder that bulleDepuisApplication posts
        // as "moi".
        existants
            .filter { it.person?.key != "moi" }
            .takeLast(4)
            .forEach { style.addMessage(it) }
        style.addMessage(NotificationCompat.MessagingStyle.Message(corps, System.currentTimeMillis(), auteur))

        // A muted discussion posts to the bubble channel at low priority with alert-once, while an
        // unmuted one uses the discussions channel at high priority.
        val enSourdine = sourdineJusqua(context, conversation.cle) > 0L
        val canal = if (enSourdine) {
            MainApplication.CANAL_BULLES
        } else {
            MainApplication.CANAL_DISCUSSIONS
        }

        val constructeur = NotificationCompat.Builder(context, canal)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.dentolink_notification))
            .setContentTitle(titre)
            .setContentText(corps)
            .setStyle(style)
            .setShortcutInfo(conversation.raccourci)
            .addPerson(conversation.interlocuteur)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, conversation.numero, conversation.ouvrirApp,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setAutoCancel(true)
            .setShowWhen(true)

        if (enSourdine) {
            constructeur.setOnlyAlertOnce(true)
            constructeur.setPriority(NotificationCompat.PRIORITY_LOW)
        }

        // Bubble metadata is attached only on Android 11 and later, and only while the stored mode
        // is "bulles".
        if (bullesPossibles && mode(context) == "bulles") {
            constructeur.setBubbleMetadata(bulle(context, conversation.numero, contact, groupe, titre, conversation.icone))
        }

        // notify can still throw SecurityException despite the earlier check, so the failure is
        // logged instead of crashing the caller.
        try {
            NotificationManagerCompat.from(context).notify(ETIQUETTE, conversation.numero, constructeur.build())
        } catch (e: SecurityException) {
            Log.w(TAG, "Notification non affichée : ${e.message}")
        }
    }

    private fun conversation(
        contexte: Context,
        contact: Int?,
        groupe: Int?,
        titre: String
    ): Conversation {
        // Callers make sure contact or groupe is set, so the key is "g<id>" or "c<id>"; its hash
        // is reused as both notification id and PendingIntent request code.
        val cle = if (groupe != null) "g$groupe" else "c$contact"
        // Numéro stable dérivé de la clé de discussion.
        val numero = cle.hashCode()
        // Example: groupe 3 and title "Team" give {"groupe":3,"titre":"Team"} inside the p
        // parameter of the open link.
        val params = JSONObject().put(if (groupe != null) "groupe" else "contact", groupe ?: contact).put("titre", titre)
        val intentionOuverture = Intent(Intent.ACTION_VIEW, lien("Conversation", params), contexte, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A square bitmap filling the whole canvas is wrapped as an adaptive icon and shared by
        // the person, the shortcut and the bubble.
        val icone = IconCompat.createWithAdaptiveBitmap(pastille(titre, adaptative = true))
        val interlocuteur = Person.Builder()
            .setName(titre)
            .setKey(cle)
            .setIcon(icone)
            .setImportant(true)
            .build()
        // A long-lived shortcut with a person and locus id is what lets the system treat the
        // notification as a conversation.
        val raccourci = ShortcutInfoCompat.Builder(contexte, PREFIXE_RACCOURCI + cle)
            .setShortLabel(titre)
            .setLongLived(true)
            .setIcon(icone)
            .setPerson(interlocuteur)
            .setIntent(intentionOuverture)
            .setLocusId(LocusIdCompat(PREFIXE_RACCOURCI + cle))
            .build()
        // A failed shortcut push is only logged; the notification is still built and posted.
        try {
            ShortcutManagerCompat.pushDynamicShortcut(contexte, raccourci)
        } catch (e: Exception) {
            Log.w(TAG, "Raccourci de conversation non créé : ${e.message}")
        }
        return Conversation(cle, numero, intentionOuverture, icone, interlocuteur, raccourci)
    }

    /**
     * Ouvre la discussion en conversation flottante depuis l'application.
     */
    fun bulleDepuisApplication(
        context: Context,
        contact: Int?,
        groupe: Int?,
        titre: String
    ): Boolean {
        // Returns false without posting when bubbles are unavailable, disabled by mode, or no
        // discussion is identified.
        if (!bullesPossibles || mode(context) != "bulles" || (contact == null && groupe == null)) {
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return false

        val conversation = conversation(context, contact, groupe, titre.ifBlank { "Conversation" })
        // A notification already shown as a bubble is left as it is; any other notification for
        // this discussion is cancelled so a bubble version replaces it.
        existante(context, conversation.numero)?.let { existante ->
            if (existante.flags and Notification.FLAG_BUBBLE != 0) return true
            NotificationManagerCompat.from(context).cancel(ETIQUETTE, conversation.numero)
        }

        val moi = Person.Builder().setName("Vous").setKey("moi").build()
        val style = NotificationCompat.MessagingStyle(moi)
        if (groupe != null) style.setConversationTitle(titre)
        style.setGroupConversation(groupe != null)
        // The placeholder message is authored by "moi", so afficher's history filter removes it
        // once a real message arrives.
        style.addMessage(NotificationCompat.MessagingStyle.Message("Conversation en cours", System.currentTimeMillis(), moi))

        // Suppressing the notification keeps only the bubble visible, and auto-expand is off, so
        // the bubble is not opened automatically.
        val metadonnees = NotificationCompat.BubbleMetadata.Builder(
            ouvertureBulle(context, conversation.numero, contact, groupe, titre),
            conversation.icone
        )
            .setDesiredHeight(HAUTEUR_BULLE)
            .setSuppressNotification(true)
            .setAutoExpandBubble(false)
            .build()

        val notification = NotificationCompat.Builder(context, MainApplication.CANAL_BULLES)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.dentolink_notification))
            .setContentTitle(titre)
            .setContentText("Conversation en cours")
            .setStyle(style)
            .setShortcutInfo(conversation.raccourci)
            .addPerson(conversation.interlocuteur)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setOnlyAlertOnce(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, conversation.numero, conversation.ouvrirApp,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setBubbleMetadata(metadonnees)
            .build()
        // Returns true only when notify did not throw.
        return try {
            NotificationManagerCompat.from(context).notify(ETIQUETTE, conversation.numero, notification)
            true
        } catch (e: SecurityException) {
            Log.w(TAG, "Bulle non affichée : ${e.message}")
            false
        }
    }

    private fun bulle(
        contexte: Context,
        numero: Int,
        contact: Int?,
        groupe: Int?,
        titre: String,
        icone: IconCompat
    ): NotificationCompat.BubbleMetadata {
        // Unlike the in-app bubble, a bubble built here keeps its notification visible and uses
        // the builder's default flags.
        return NotificationCompat.BubbleMetadata.Builder(
            ouvertureBulle(contexte, numero, contact, groupe, titre),
            icone
        )
            .setDesiredHeight(HAUTEUR_BULLE)
            .build()
    }

    private fun ouvertureBulle(
        contexte: Context,
        numero: Int,
        contact: Int?,
        groupe: Int?,
        titre: String
    ): PendingIntent {
        // The data URI is unique per discussion, and the extras carry 0 for an absent contact or
        // group; BulleActivity receives these values.
        val intention = Intent(contexte, BulleActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(
                Uri.parse(
                    "dentolink://bulle/" + if (groupe != null) "g$groupe" else "c$contact"
                )
            )
            .putExtra("dentolink.contact", contact ?: 0)
            .putExtra("dentolink.groupe", groupe ?: 0)
            .putExtra("dentolink.titre", titre)
        // Android requires bubble PendingIntents to be mutable. With FLAG_UPDATE_CURRENT, the
        // extras of an existing intent for the same request code are refreshed.
        return PendingIntent.getActivity(
            contexte, numero, intention,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun simple(contexte: Context, titre: String, corps: String) {
        // The launcher intent can be null, in which case the notification has no tap action.
        val intention = contexte.packageManager.getLaunchIntentForPackage(contexte.packageName)
        val pending = intention?.let {
            PendingIntent.getActivity(
                contexte, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        val n = NotificationCompat.Builder(contexte, MainApplication.CANAL_DISCUSSIONS)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(contexte, R.color.dentolink_notification))
            .setContentTitle(titre)
            .setContentText(corps)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .apply { pending?.let { setContentIntent(it) } }
            .build()
        try {
            // The id is taken from the clock, so successive simple notifications do not replace
            // one another; the remainder keeps the id non-negative.
            NotificationManagerCompat.from(contexte).notify(
                (System.currentTimeMillis() % Int.MAX_VALUE).toInt(), n
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "Notification non affichée : ${e.message}")
        }
    }

    /** Retire les raccourcis et notifications de conversation. */
    fun oublier(context: Context) {
        // Cancels only notifications carrying the conversation tag, and leaves simple()
        // notifications in place.
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.activeNotifications
            ?.filter { it.tag == ETIQUETTE }
            ?.forEach { manager.cancel(it.tag, it.id) }
        try {
            ShortcutManagerCompat.removeAllDynamicShortcuts(context)
            // Removes long-lived cached shortcuts only when their id starts with the conversation
            // prefix.
            ShortcutManagerCompat.removeLongLivedShortcuts(
                context,
                ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_CACHED)
                    .map { it.id }
                    .filter { it.startsWith(PREFIXE_RACCOURCI) }
            )
        } catch (e: Exception) {
            Log.w(TAG, "Raccourcis non retirés : ${e.message}")
        }
    }

    fun estEnBulle(context: Context, contact: Int?, groupe: Int?): Boolean {
        // Uses cleDe, so a contact or group of zero or below is never reported as a bubble.
        val cle = cleDe(contact, groupe) ?: return false
        val notification = existante(context, cle.hashCode()) ?: return false
        return notification.flags and Notification.FLAG_BUBBLE != 0
    }

    private fun existante(contexte: Context, numero: Int): Notification? {
        val manager = contexte.getSystemService(NotificationManager::class.java) ?: return null
        // Matches on tag and id together, since an untagged notification could share the same
        // numeric id.
        return manager.activeNotifications
            ?.firstOrNull { it.tag == ETIQUETTE && it.id == numero }
            ?.notification
    }

    private fun pastille(nom: String, adaptative: Boolean): Bitmap {
        // Adaptive icons get a larger full-square canvas with smaller text, and sender icons get a
        // circle; both sizes give a text size of 51.84 px (216 × 0.24 and 144 × 0.36).
        val taille = if (adaptative) 216 else 144
        return Bitmap.createBitmap(taille, taille, Bitmap.Config.ARGB_8888).apply {
            val toile = Canvas(this)
            val fond = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#D1E3EC") }
            if (adaptative) {
                toile.drawRect(0f, 0f, taille.toFloat(), taille.toFloat(), fond)
            } else {
                toile.drawCircle(taille / 2f, taille / 2f, taille / 2f, fond)
            }
            val texte = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#0E7490")
                textAlign = Paint.Align.CENTER
                textSize = taille * if (adaptative) 0.24f else 0.36f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            // Because ascent is negative, this moves the baseline so the glyphs sit vertically
            // centred rather than above the middle.
            val base = taille / 2f - (texte.descent() + texte.ascent()) / 2f
            toile.drawText(initiales(nom), taille / 2f, base, texte)
        }
    }

    /** Initiales du nom, sans parenthèses ni titres « Dr » ou « Pr ». */
    private fun initiales(nom: String): String = nom
        .replace(Regex("\\(.*?\\)"), " ")
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() && it[0].isLetter() && !it.matches(Regex("^(dr|pr)\\.?$", RegexOption.IGNORE_CASE)) }
        .joinToString("") { it.substring(0, 1) }
        .take(2)
        .uppercase()
        .ifBlank { "?" }

    /**
     * Holds the values from conversation() that afficher and bulleDepuisApplication reuse. numero
     * is cle.hashCode(), which matches what fermer and estEnBulle compute.
     */
    private class Conversation(
        val cle: String,
        val numero: Int,
        val ouvrirApp: Intent,
        val icone: IconCompat,
        val interlocuteur: Person,
        val raccourci: ShortcutInfoCompat
    )
}
