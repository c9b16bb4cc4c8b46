/*
 * Tests the main screen against the stub server. It checks the phone spinner and its saved choice,
 * the battery label, and conversation rows with their unread dots. It also checks the fallback to
 * cached data when the server refuses, mark all read, the new-message event and log out. Helpers
 * find rows by the name they show and search the window for a snackbar message. launchMain records
 * the launch time, so assertBeforeFirstPoll can show that a change did not come from the 15 s
 * refresh.
 */
package com.dalvodex.sms_c

import android.Manifest
import android.app.Activity
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvodex.sms_c.auth.LoginActivity
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.data.db.DeviceEntity
import com.dalvodex.sms_c.testing.StubApiServer
import com.dalvodex.sms_c.ui.main.MainActivity
import com.google.android.material.snackbar.SnackbarContentLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 3, 4, 5 and 13: phones, their conversation lists, mark all read and log out. */
class MainScreenTest : AppTestBase() {

    /**
     * This is the uptime at the latest launchMain, compared in assertBeforeFirstPoll.
     */
    private var started = 0L

    private fun launchMain(): MainActivity {
        // The permission is granted before launch, so the activity starts with POST_NOTIFICATIONS
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Under Robolectric this clock advances with awaitMain's idleFor steps, so it measures
        // simulated looper time.
        started = SystemClock.uptimeMillis()
        return open(MainActivity::class.java)
    }

    /** The conversation rows on screen, by the name they show. */
    private fun rows(activity: Activity): Map<String, View> {
        // Only rows currently laid out as children are seen, not every item in the adapter.
        val list = activity.findViewById<RecyclerView>(R.id.recycler_conversations)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { it.text(R.id.tv_name) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.dotShown() = findViewById<View>(R.id.unread_dot).visibility == View.VISIBLE

    /**
     * The search is depth-first and returns the first snackbar's text, or null when none is shown.
     */
    private fun snackbarText(view: View): String? = when (view) {
        is SnackbarContentLayout -> view.messageView.text.toString()
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { snackbarText(view.getChildAt(it)) }
        else -> null
    }

    /** The list also refreshes every 15 s; a change seen sooner came from the path under test. */
    private fun assertBeforeFirstPoll() = assertTrue(SystemClock.uptimeMillis() - started < 15_000)

    @Test
    fun phonesLoadWithSavedChoiceAndBatteryAndEachPhoneShowsItsConversations() {
        signIn()
        // Device 2 is saved before launch, so the screen should open on its spinner entry.
        SessionManager.saveSelectedDeviceId(app, 2)
        val activity = launchMain()
        val spinner = activity.findViewById<Spinner>(R.id.spinner_device)
        val battery = activity.findViewById<TextView>(R.id.tv_battery)
        awaitMain { "Carol Jones" in rows(activity) }
        assertEquals(listOf("Office Phone", "Field Phone"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        // Position 1 is "Field Phone", the entry for the saved id 2.
        assertEquals(1, spinner.selectedItemPosition)
        assertEquals("15%", battery.text.toString())
        // 15% must be drawn in the battery_low colour.
        assertEquals(app.getColor(R.color.battery_low), battery.currentTextColor)
        val carol = rows(activity).getValue("Carol Jones")
        assertEquals("On site, what is the gate code?", carol.text(R.id.tv_last_message))
        assertTrue(carol.dotShown())

        // Picking the first phone changes the rows, the battery label and the saved selection,
        // which becomes id 1.
        spinner.setSelection(0)
        awaitMain { "Bob Smith" in rows(activity) }
        assertEquals("85%", battery.text.toString())
        assertEquals(1, SessionManager.getSelectedDeviceId(app))
        val shown = rows(activity)
        // An unnamed number shows in the phone's local format.
        assertEquals(setOf("Bob Smith", "07700900456"), shown.keys)
        assertEquals("Let me know what you think", shown.getValue("Bob Smith").text(R.id.tv_last_message))
        assertTrue(shown.getValue("Bob Smith").dotShown())
        assertFalse(shown.getValue("07700900456").dotShown())
    }

    @Test
    fun aPhoneThatHasNotReportedYetListsWithoutABattery() {
        signIn()
        // The stub drops device 2's report, so that phone has no battery value to show.
        server.clearReport(2)
        SessionManager.saveSelectedDeviceId(app, 2)
        val activity = launchMain()
        awaitMain { "Carol Jones" in rows(activity) }
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tv_battery).visibility)
    }

    @Test
    fun refusedLoadsShowTheErrorAndFallBackToCachedPhonesAndConversations() {
        signIn()
        val first = launchMain()
        awaitMain { "Bob Smith" in rows(first) }
        // Phones cached earlier beyond the two the server lists now, six in all.
        runBlocking { db.deviceDao().insertAll((3..6).map { DeviceEntity(it, "Phone $it", "active", "+44", null, null, null, null, null, null) }) }

        // A session the server no longer accepts: both the phones and the conversations are refused.
        SessionManager.saveSession(app, "stale-token", StubApiServer.USERNAME, StubApiServer.DOMAIN, 7, "Demo Account", "admin")
        val activity = launchMain()
        // The test waits until both the snackbar and the two cached conversation rows are on
        // screen.
        awaitMain { snackbarText(activity.window.decorView) != null && rows(activity).size == 2 }
        assertEquals("Network error", snackbarText(activity.window.decorView))
        assertEquals(6, activity.findViewById<Spinner>(R.id.spinner_device).count)
        assertEquals(setOf("Bob Smith", "07700900456"), rows(activity).keys)
    }

    @Test
    fun markAllReadClearsTheDotsOnServerAndScreen() {
        signIn()
        val activity = launchMain()
        awaitMain { rows(activity)["Bob Smith"]?.dotShown() == true }
        // The menu action is triggered directly, with no menu opened.
        shadowOf(activity).clickMenuItem(R.id.action_mark_all_read)
        awaitMain { rows(activity)["Bob Smith"]?.dotShown() == false }
        assertBeforeFirstPoll()
        assertFalse(server.isUnread(1, "+447700900123"))
    }

    @Test
    fun newMessageEventForTheShownPhoneRefreshesTheList() {
        signIn()
        val activity = launchMain()
        awaitMain { "Bob Smith" in rows(activity) }
        server.addIncoming(1, "+447700900999", "Parcel at the door")
        // The event names device 1, the phone currently shown.
        AppEvents.postNewMessage(1)
        awaitMain { "07700900999" in rows(activity) }
        assertBeforeFirstPoll()
        assertEquals("Parcel at the door", rows(activity).getValue("07700900999").text(R.id.tv_last_message))
    }

    @Test
    fun logoutFromTheMenuClearsTheSessionAndOpensLogin() {
        signIn()
        val token = SessionManager.getApiToken(app)!!
        val activity = launchMain()
        shadowOf(activity).clickMenuItem(R.id.action_logout)
        // The local session is already cleared when the click returns; the server-side token is
        // only awaited below.
        assertFalse(SessionManager.isLoggedIn(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        // The token is revoked on the server off the main thread, so the test waits for it.
        awaitMain { !server.isTokenValid(token) }
    }
}
