package com.dalvodex.sms_c.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dalvodex.sms_c.R
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.ui.thread.ThreadActivity
import com.dalvodex.sms_c.util.PhoneUtils

object NotificationHelper {

    const val CHANNEL_MESSAGES = "messages"

    /**
     * Creating an existing channel again is a no-op, so this is safe on every start.
     */
    fun createChannels(context: Context) {
        val channel = NotificationChannelCompat.Builder(
            CHANNEL_MESSAGES, NotificationManagerCompat.IMPORTANCE_HIGH
        ).setName("Messages").build()
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }

    /**
     * One notification per phone and sender: a newer message from the same sender replaces the
     * previous one. Nothing is shown when that phone's notifications are switched off.
     */
    fun showNewMessageNotification(
        context: Context,
        deviceId: Int,
        sender: String,
        contactName: String?,
        body: String,
        countryPrefix: String,
    ) {
        if (!SessionManager.isDeviceNotificationsEnabled(context, deviceId)) return

        // Without a name the title is the number in local format, e.g. "07700900123".
        val title = PhoneUtils.displayName(contactName, sender, countryPrefix)
        val notificationId = "$deviceId:$sender".hashCode()

        val intent = Intent(context, ThreadActivity::class.java).apply {
            putExtra("device_id", deviceId)
            putExtra("contact_number", sender)
            putExtra("contact_name", title)
            putExtra("country_prefix", countryPrefix)
        }
        // The request code is the notification id: extras do not make intents distinct, so a
        // shared code would let one sender's tap open another sender's thread.
        val pendingIntent = PendingIntent.getActivity(
            context, notificationId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_message_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }
}
