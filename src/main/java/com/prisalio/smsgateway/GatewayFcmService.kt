package com.prisalio.smsgateway

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Réception des messages FCM : notifications, messages de discussion et
 * réveils de la passerelle.
 */
class GatewayFcmService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Message avec notification : affichage du bandeau système.
        val notification = message.notification
        // A notification payload takes precedence. Its data is only copied into the tap intent,
        // never routed further.
        if (notification != null) {
            afficher(notification, message.data)
            return
        }

        // Message de discussion porté en données : la notification est
        // construite par NotificationsConversation.
        if (message.data["notif_titre"] != null) {
            NotificationsConversation.afficher(this, message.data)
            return
        }

        // Message silencieux : réveil de la passerelle si elle est appairée.
        val state = GatewayState(this)
        // On an unpaired device, silent messages are dropped without logging.
        if (!state.isPaired()) return
        // A message without "type" is treated as "wake_up".
        val type = message.data["type"] ?: "wake_up"
        Log.i("DentoLinkGateway", "Notification FCM reçue ($type) : reconnexion")
        state.recordWake("FCM $type")
        GatewayService.start(this, GatewayService.ACTION_RECONNECT)
    }

    override fun onNewToken(token: String) {
        GatewayState(this).fcmToken = token
        // Service actif : le nouveau jeton lui est transmis tout de suite.
        GatewayService.instance?.updateFcmToken(token)
    }

    /** Affiche le bandeau système d'une notification FCM. */
    private fun afficher(notification: RemoteMessage.Notification, donnees: Map<String, String>) {
        // On Android 13+ without POST_NOTIFICATIONS, nothing is shown and nothing is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        // Canal : celui de la notification, sinon la donnée "canal", sinon "dentolink_rdv".
        val canal = notification.channelId ?: (donnees["canal"] ?: MainApplication.CANAL_ALERTES)

        // This may be null. The notification is then shown without a tap action.
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        launch?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            // Les données FCM sont transmises à l'activité ouverte par le tap
            for ((cle, valeur) in donnees) it.putExtra(cle, valeur)
        }
        // Milliseconds modulo Int.MAX_VALUE fit in an Int. The value serves as both the request
        // code and the notification id. Distinct codes keep FLAG_UPDATE_CURRENT from overwriting
        // the extras of an earlier notification. Two messages within the same millisecond share a
        // code.
        val code = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        val contentIntent = launch?.let {
            PendingIntent.getActivity(
                this, code, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        val builder = NotificationCompat.Builder(this, canal)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.dentolink_notification))
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(
                when (canal) {
                    MainApplication.CANAL_DISCUSSIONS ->
                        NotificationCompat.CATEGORY_MESSAGE
                    else -> NotificationCompat.CATEGORY_REMINDER
                }
            )
            .setAutoCancel(true)
        contentIntent?.let { builder.setContentIntent(it) }

        try {
            // Un id par notification : elles s'empilent sans se remplacer
            NotificationManagerCompat.from(this).notify(code, builder.build())
        } catch (erreur: SecurityException) {
            Log.w("DentoLinkGateway", "Notification non affichée : ${erreur.message}")
        }
    }
}
