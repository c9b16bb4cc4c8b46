/*
 * Hands data-only RemoteMessages straight to FCMService and checks what they leave behind: the
 * notifications in Robolectric's NotificationManager shadow, the rows in Room, the AppEvents
 * emissions and the stored FCM token. Each push builds a fresh service through setupService, so
 * only the database, SessionManager and server carry state from one push to the next.
 */
package com.dalvodex.sms_c

import android.app.Notification
import android.app.NotificationManager
import androidx.core.os.bundleOf
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.data.db.DeviceEntity
import com.dalvodex.sms_c.service.FCMService
import com.dalvodex.sms_c.service.NotificationHelper
import com.dalvodex.sms_c.ui.thread.ThreadActivity
import com.google.firebase.messaging.RemoteMessage
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 14, 15 and 16: pushes as the messaging library delivers them to FCMService. */
class PushTest : AppTestBase() {

    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * This is a getter, so each read sees the shadow's current list, including after cancelAll.
     */
    private val notifications get() = shadowOf(nm).allNotifications

    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(FCMService::class.java).onMessageReceived(RemoteMessage(bundleOf(*data)))

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun newMessagePushIsStoredOnceAndNotifiesWithThePhonebookName() {
        signIn()
        val events = Collections.synchronizedList(mutableListOf<Int>())
        // Unconfined starts the collector at once in this thread, before the first push, so the
        // emission cannot be missed; the list is synchronized because later emissions may be
        // collected on whatever thread emits them.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch {
            AppEvents.newMessageReceived.collect { events += it }
        }
        assertNotNull(nm.getNotificationChannel(NotificationHelper.CHANNEL_MESSAGES))
        val payload = arrayOf("action" to "new_message", "device_id" to "1", "message_id" to "m-9001",
            "sender" to "+447700900123", "body" to "Running late", "timestamp" to "1700000000000")
        push(*payload)
        awaitMain { notifications.isNotEmpty() }
        val n = notifications.single()
        assertEquals("Bob Smith", n.title())
        assertEquals("Running late", n.text())
        assertEquals(R.drawable.ic_message_notification, n.smallIcon.resId)
        // One event, carrying device id 1 from the push.
        assertEquals(listOf(1), events)
        // The name found on the server is cached for the next message.
        assertEquals("Bob Smith", runBlocking { db.contactDao().getByNumber(7, "+447700900123") }?.name)

        // Tapping the notification opens the thread.
        n.contentIntent.send()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(ThreadActivity::class.java.name, open.component?.className)
        assertEquals(1, open.getIntExtra("device_id", -1))
        assertEquals("+447700900123", open.getStringExtra("contact_number"))

        // The same push again adds no row, event or notification.
        nm.cancelAll()
        push(*payload)
        // A duplicate must cause nothing, and there is no condition to wait for, so the test
        // sleeps before checking for absence.
        Thread.sleep(300)
        val stored = runBlocking { db.messageDao().getThreadOnce(1, "+447700900123") }
        // There must be exactly one row for server id m-9001 even after the second identical push.
        assertEquals(1, stored.count { it.serverId == "m-9001" })
        assertEquals(listOf(1), events)
        assertTrue(notifications.isEmpty())
        collector.cancel()
    }

    @Test
    fun mutedPhoneStoresButShowsNothingAndAPushWithoutDeviceIsDropped() {
        signIn()
        // This push has no device_id, so it must be dropped and no row m-1 is stored.
        push("action" to "new_message", "message_id" to "m-1", "sender" to "+61411222333", "body" to "No device")
        SessionManager.setDeviceNotificationsEnabled(app, 2, false)
        push("action" to "new_message", "device_id" to "2", "message_id" to "m-2",
            "sender" to "+61411222333", "body" to "Gate code?")
        // The name is cached just before the notification would be posted.
        awaitMain { runBlocking { db.contactDao().getByNumber(7, "+61411222333") } != null }
        // The extra pause gives the notification step time to run, so an empty list means it
        // posted nothing.
        Thread.sleep(200)
        assertNotNull(runBlocking { db.messageDao().getByServerId("m-2") })
        assertNull(runBlocking { db.messageDao().getByServerId("m-1") })
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun downloadPushFetchesTheMessageAndNotifiesUnderTheLocalNumber() {
        signIn()
        // The phone as the main screen caches it, for its country prefix.
        runBlocking {
            db.deviceDao().insertAll(listOf(DeviceEntity(1, "Office Phone", "active", "+44", 85, false, null, null, null, null)))
        }
        // An incoming message with an empty body; the push carries only its id, and the stored row
        // checked below shows the rest was fetched.
        val id = server.addIncoming(1, "+447700900555", "")
        push("action" to "new_message_download", "device_id" to "1", "message_id" to id)
        awaitMain { notifications.isNotEmpty() }
        val n = notifications.single()
        // The title is the sender in local form: +447700900555, with the cached device's +44
        // replaced by 0, gives 07700900555.
        assertEquals("07700900555", n.title())
        // A blank body shows the message type instead.
        assertEquals("[SMS]", n.text())
        assertNotNull(runBlocking { db.messageDao().getByServerId(id) })
    }

    @Test
    fun newTokenIsSavedAndRegisteredOnlyWhenSignedIn() {
        val service = Robolectric.setupService(FCMService::class.java)
        // Before signIn the token is only saved and never sent, which the single-item list at the
        // end confirms.
        service.onNewToken("fcm-a")
        assertEquals("fcm-a", SessionManager.getFcmToken(app))
        signIn()
        service.onNewToken("fcm-b")
        awaitMain { server.registeredFcmTokens.isNotEmpty() }
        assertEquals(listOf("fcm-b"), server.registeredFcmTokens)
        assertEquals("fcm-b", SessionManager.getFcmToken(app))
    }
}
