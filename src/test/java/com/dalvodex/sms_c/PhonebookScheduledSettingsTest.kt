/*
 * Drives the phonebook search, scheduled-messages and settings activities under Robolectric and
 * checks what their lists show, which activities they start, and what ends up on server and in
 * SessionManager. Every test first calls signIn(). Tests that need phone names or a country prefix
 * from the local cache also store the two Device fixtures through the Room device DAO. List rows
 * are read through rows(), which forces a layout pass so holders are bound, and dialog answers go
 * through clickDialog on the most recent AlertDialog. Asynchronous results are waited for inside
 * awaitMain conditions, and the plain asserts after them read the settled state.
 */
package com.dalvodex.sms_c

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dalvodex.sms_c.api.Device
import com.dalvodex.sms_c.auth.LoginActivity
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.data.db.DeviceEntity
import com.dalvodex.sms_c.service.FCMService
import com.dalvodex.sms_c.ui.phonebook.PhonebookSearchActivity
import com.dalvodex.sms_c.ui.scheduled.ScheduledActivity
import com.dalvodex.sms_c.ui.settings.SettingsActivity
import com.dalvodex.sms_c.ui.thread.ThreadActivity
import com.google.android.material.chip.ChipGroup
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 10-13: phonebook, scheduled messages, settings and log out from there. */
class PhonebookScheduledSettingsTest : AppTestBase() {
    /**
     * Device 1, with the +44 prefix that the phonebook tests expect in prefixed numbers; the
     * settings test checks that its notifications stay enabled.
     */
    private val office = Device(1, "Office Phone", "active", "+44", 85, false, "GW-1", "Generic", "1.0", null)
    /**
     * Device 2, with the +61 prefix; the settings test mutes its notifications and then pushes a
     * +61 sender for it.
     */
    private val field = Device(2, "Field Phone", "active", "+61", 15, true, "GW-2", "Generic", "1.0", null)

    /** The phones as the main screen caches them. */
    private fun cacheDevices() = runBlocking {
        // DeviceEntity takes its values by position, so this copy follows its parameter order
        // field by field; both rows go in one insertAll call.
        db.deviceDao().insertAll(listOf(office, field).map {
            DeviceEntity(it.id, it.name, it.status, it.countryPrefix, it.batteryLevel, it.charging,
                it.deviceModel, it.manufacturer, it.appVersion, it.lastSeen)
        })
    }

    private fun RecyclerView.rows(): List<View> {
        // The list has no parent to size it, so it is measured and laid out at 1080x1920 before
        // reading; without this no view holders are bound and every row would be missing.
        measure(0, 0); layout(0, 0, 1080, 1920)
        // Positions with no bound holder are dropped by mapNotNull, and a missing adapter counts
        // as zero items, so the result is an empty list rather than a crash.
        return (0 until (adapter?.itemCount ?: 0)).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Works only when the latest dialog is an androidx AlertDialog, since the cast throws
     * otherwise; pass a DialogInterface.BUTTON_* constant.
     */
    private fun clickDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    }

    /**
     * Walks the view tree depth-first in child order, so EditTexts come back in layout order; the
     * edit test relies on the body field coming before the time field.
     */
    private fun View.editTexts(): List<EditText> = when (this) {
        is EditText -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).editTexts() }
        else -> emptyList()
    }

    @Test
    fun phonebookSearchShowsTheContactWithCompanyAndTagsAndItsButtonOpensTheThread() {
        signIn()
        cacheDevices()
        // Selects device 1, so the thread intent below carries device_id 1 and the cached +44
        // prefix of the office phone.
        SessionManager.saveSelectedDeviceId(app, 1)
        val a = open(PhonebookSearchActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recycler_contacts)
        // A lower-case query matches "Bob Smith", so the search must ignore case.
        a.findViewById<EditText>(R.id.et_search).setText("smith")
        awaitMain { rv.rows().map { it.text(R.id.tv_name) } == listOf("Bob Smith") }
        val row = rv.rows()[0]
        assertEquals("+447700900123", row.text(R.id.tv_number))
        assertEquals("Acme Ltd", row.text(R.id.tv_company))
        val chips = row.findViewById<ChipGroup>(R.id.chip_group_tags)
        assertEquals(listOf("vip", "client"), (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })
        row.findViewById<View>(R.id.btn_message).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(ThreadActivity::class.java.name, started.component?.className)
        assertEquals(1, started.getIntExtra("device_id", -1))
        assertEquals("+447700900123", started.getStringExtra("contact_number"))
        assertEquals("Bob Smith", started.getStringExtra("contact_name"))
        assertEquals("+44", started.getStringExtra("country_prefix"))
    }

    @Test
    fun aLocalFormatPhonebookNumberOpensThePrefixedThreadAndNoMatchShowsTheEmptyText() {
        signIn()
        cacheDevices()
        SessionManager.saveSelectedDeviceId(app, 1)
        val a = open(PhonebookSearchActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recycler_contacts)
        val query = a.findViewById<EditText>(R.id.et_search)
        query.setText("Brown")
        // The row shows the number as stored, in local form, while the message button below turns
        // it into +447700900789: the leading 0 is dropped and the +44 prefix is added.
        awaitMain { rv.rows().map { it.text(R.id.tv_number) } == listOf("07700900789") }
        rv.rows()[0].findViewById<View>(R.id.btn_message).performClick()
        assertEquals("+447700900789", shadowOf(a).nextStartedActivity.getStringExtra("contact_number"))
        val empty = a.findViewById<TextView>(R.id.tv_empty)
        // The empty text is checked while a match shows and again after the miss, so its switch to
        // VISIBLE is shown to come from the no-match query.
        assertEquals(View.GONE, empty.visibility)
        query.setText("Nobody")
        awaitMain { empty.visibility == View.VISIBLE && rv.adapter?.itemCount == 0 }
        assertEquals(a.getString(R.string.no_contacts_found), empty.text.toString())
    }

    /**
     * These tests cache no devices, so the phone names on the badges can only come from this
     * parcelable "devices" extra.
     */
    private fun scheduled() = open(ScheduledActivity::class.java,
        Intent(app, ScheduledActivity::class.java).putParcelableArrayListExtra("devices", arrayListOf(office, field)))

    @Test
    fun scheduledListsBothPhonesMessagesByTimeWithThePastOneOverdue() {
        signIn()
        val a = scheduled()
        val rv = a.findViewById<RecyclerView>(R.id.recycler_scheduled)
        awaitMain { rv.rows().size == 3 }
        val rows = rv.rows()
        // Rows from both phones are merged and sorted by scheduled time, oldest first, not grouped
        // by phone.
        assertEquals(listOf("Past due reminder", "Field visit", "Future hello"), rows.map { it.text(R.id.tv_body) })
        assertEquals(listOf("Office Phone", "Field Phone", "Office Phone"), rows.map { it.text(R.id.tv_device_badge) })
        // A recipient known in the phonebook shows its name; one that is not shows the raw number.
        assertEquals(listOf("Bob Smith", "Carol Jones", "+447700900456"), rows.map { it.text(R.id.tv_recipient) })
        // Only the past-due row gets the overdue badge.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE),
            rows.map { it.findViewById<View>(R.id.tv_overdue_badge).visibility })
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_empty).visibility)
    }

    @Test
    fun anEditReachesTheServerAndShowsInTheList() {
        signIn()
        val a = scheduled()
        val rv = a.findViewById<RecyclerView>(R.id.recycler_scheduled)
        awaitMain { rv.rows().size == 3 }
        // Row 2 is "Future hello", device 1's scheduled message with server id 12.
        rv.rows()[2].findViewById<View>(R.id.btn_edit).performClick()
        // Destructuring needs at least two EditTexts in the dialog; the first is taken as the body
        // and the second as the time.
        val (body, time) = ShadowDialog.getLatestDialog().window!!.decorView.editTexts()
        assertEquals("Future hello", body.text.toString())
        assertEquals("2099-06-01 10:00:00", time.text.toString())
        body.setText("Future hello, updated")
        time.setText("2098-12-31 23:00:00")
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // The new time falls before "Field visit", so the edited row moving from last to second
        // shows the list re-sorts after the update.
        awaitMain { rv.rows().map { it.text(R.id.tv_body) } == listOf("Past due reminder", "Future hello, updated", "Field visit") }
        val stored = server.scheduled(1).single { it.getInt("id") == 12 }
        assertEquals("Future hello, updated", stored.getString("body"))
        assertEquals("2098-12-31 23:00:00", stored.getString("scheduled_for"))
        assertTrue(ShadowToast.showedToast("Updated"))
    }

    @Test
    fun cancelAsksFirstAndAConfirmedCancelRemovesTheRow() {
        signIn()
        val a = scheduled()
        val rv = a.findViewById<RecyclerView>(R.id.recycler_scheduled)
        awaitMain { rv.rows().size == 3 }
        rv.rows()[0].findViewById<View>(R.id.btn_cancel).performClick()
        // Declining first must leave all three rows; only the second, confirmed cancel removes
        // one.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        rv.rows()[0].findViewById<View>(R.id.btn_cancel).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        awaitMain { rv.rows().size == 2 }
        assertEquals(listOf("Field visit", "Future hello"), rv.rows().map { it.text(R.id.tv_body) })
        // "Past due reminder" was on device 1, so device 1 keeps only id 12 and device 2's single
        // message is untouched.
        assertEquals(listOf(12), server.scheduled(1).map { it.getInt("id") })
        assertEquals(1, server.scheduled(2).size)
        assertTrue(ShadowToast.showedToast("Cancelled"))
    }

    /**
     * Builds an FCMService, runs its onCreate and hands it a data-only message; every value,
     * device_id included, goes as a string.
     */
    private fun push(deviceId: Int, id: String, sender: String) = Robolectric.buildService(FCMService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf("action" to "new_message",
            "device_id" to "$deviceId", "message_id" to id, "sender" to sender, "body" to "Ping")).build())

    @Test
    fun settingsShowTheAccountAndStoreTheSwitchesAndTheBatteryButtonAsksTheSystem() {
        signIn()
        cacheDevices()
        val a = open(SettingsActivity::class.java)
        assertEquals("Demo Account", a.findViewById<TextView>(R.id.tv_account).text.toString())
        assertEquals("alice", a.findViewById<TextView>(R.id.tv_username).text.toString())
        assertEquals("demo.example", a.findViewById<TextView>(R.id.tv_domain).text.toString())

        val rv = a.findViewById<RecyclerView>(R.id.recycler_devices)
        awaitMain { rv.rows().size == 2 }
        // The row is picked by name, so the test does not depend on list order.
        val fieldRow = rv.rows().single { it.text(R.id.tv_device_name) == "Field Phone" }
        val switch = fieldRow.findViewById<CompoundButton>(R.id.switch_notifications)
        assertTrue(switch.isChecked)
        // The switch starts checked, and one click turns device 2's notifications off in
        // SessionManager while device 1's stay on.
        switch.performClick()
        assertFalse(SessionManager.isDeviceNotificationsEnabled(app, 2))
        assertTrue(SessionManager.isDeviceNotificationsEnabled(app, 1))

        // A push for the muted phone shows nothing; one for the other phone still does.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        push(2, "p-2", "+61411222333")
        // The contact found on the server is cached just before the notification step.
        awaitMain { runBlocking { db.contactDao().getByNumber(7, "+61411222333") } != null }
        push(1, "p-1", "+447700900123")
        awaitMain { notifications.allNotifications.isNotEmpty() }
        // "android.title" is the key that Notification.EXTRA_TITLE names; exactly one title must
        // be posted, Bob Smith for the device 1 sender.
        assertEquals(listOf("Bob Smith"), notifications.allNotifications.map { it.extras.getCharSequence("android.title").toString() })

        val monitoring = a.findViewById<CompoundButton>(R.id.switch_background_monitoring)
        // Background monitoring starts off, and one click stores it as enabled.
        assertFalse(monitoring.isChecked)
        monitoring.performClick()
        assertTrue(SessionManager.isBackgroundMonitoringEnabled(app))

        a.findViewById<View>(R.id.btn_battery_exemption).performClick()
        val request = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The request names this app through a package: URI, which is the form the system
        // battery-optimization request takes.
        assertEquals("package:${app.packageName}", request.dataString)
    }

    @Test
    fun logOutFromSettingsAsksFirstThenEndsTheSessionAndOpensTheLoginScreen() {
        signIn()
        // The token is read before logging out, since the check below needs the old value after
        // the session is cleared.
        val token = SessionManager.getApiToken(app)!!
        val a = open(SettingsActivity::class.java)
        val logout = a.findViewById<View>(R.id.btn_logout)
        logout.performClick()
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        // Waits for the dialog to close, so the next asserts see the state after the negative
        // answer.
        awaitMain { !ShadowDialog.getLatestDialog().isShowing }
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(SessionManager.isLoggedIn(app))

        logout.performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Waits for both the login screen start and the server refusing the old token, as the two
        // can finish in either order.
        awaitMain { shadowOf(a).peekNextStartedActivity() != null && !server.isTokenValid(token) }
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertFalse(SessionManager.isLoggedIn(app))
        // The settings screen finishes, so going back does not return to it.
        assertTrue(a.isFinishing)
    }
}
