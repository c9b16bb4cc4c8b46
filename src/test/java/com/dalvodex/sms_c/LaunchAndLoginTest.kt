/*
 * Drives the launcher, the login form and a thread screen through Robolectric against the stub
 * server. The tests check routing with and without a stored session. They also check that a
 * sign-in stores each session field, registers a push token saved earlier and prefills the next
 * form. Further checks cover the stored branding colours on a thread and the errors for a blank
 * field and a refused password.
 */
package com.dalvodex.sms_c

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvodex.sms_c.auth.LoginActivity
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.testing.StubApiServer
import com.dalvodex.sms_c.ui.thread.ThreadActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 2 and 17: the launcher's routing, the sign-in form, and branding applied afterwards. */
class LaunchAndLoginTest : AppTestBase() {

    /**
     * The launcher must finish at once and start one activity; the intent it started is returned.
     */
    private fun launchRoute(): Intent {
        // The launcher is built directly rather than through open(), because it finishes itself
        // during setup.
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(launcher.isFinishing)
        return shadowOf(launcher).nextStartedActivity
    }

    /** The login screen's views, looked up by their ids. */
    private class Form(val activity: LoginActivity) {
        val etDomain: EditText = activity.findViewById(R.id.et_domain)
        val etUsername: EditText = activity.findViewById(R.id.et_username)
        val etPassword: EditText = activity.findViewById(R.id.et_password)
        val btnLogin: Button = activity.findViewById(R.id.btn_login)
        val progressBar: View = activity.findViewById(R.id.progress_bar)
        val tvError: TextView = activity.findViewById(R.id.tv_error)
    }

    /**
     * Each call builds a new LoginActivity, so two calls give two separate forms.
     */
    private fun loginForm() = Form(Robolectric.buildActivity(LoginActivity::class.java).setup().get())

    @Test
    fun launcherRoutesToLoginWithoutSessionAndToMainScreenWithOne() {
        val toLogin = launchRoute()
        assertEquals(LoginActivity::class.java.name, toLogin.component?.className)
        // The route must carry FLAG_ACTIVITY_CLEAR_TASK, checked by masking the flags.
        assertTrue(toLogin.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        // After a session is stored, the same launcher routes to the main screen instead.
        signIn()
        assertEquals(com.dalvodex.sms_c.ui.main.MainActivity::class.java.name, launchRoute().component?.className)
    }

    @Test
    fun signInOpensMainScreenStoresSessionAndBrandsTheThread() {
        // A push token saved before sign-in must reach the server afterwards, as
        // registeredFcmTokens checks below.
        SessionManager.saveFcmToken(app, "fcm-saved-before-login")
        val form = loginForm()
        val activity = form.activity
        // The padding spaces test that the domain is trimmed both for the sign-in and for the
        // prefill checked later.
        form.etDomain.setText(" ${StubApiServer.DOMAIN} ")
        form.etUsername.setText(StubApiServer.USERNAME)
        form.etPassword.setText(StubApiServer.PASSWORD)
        // The loading state is checked straight after the click, before the main looper runs,
        // while the request is still pending.
        form.btnLogin.performClick()
        // Loading: progress shown, a second tap blocked.
        assertEquals(View.VISIBLE, form.progressBar.visibility)
        assertFalse(form.btnLogin.isEnabled)

        // The main looper runs until the login finishes the activity.
        awaitMain { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(com.dalvodex.sms_c.ui.main.MainActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        // The session as stored, read back the way the app reads it.
        assertTrue(server.isTokenValid(SessionManager.getApiToken(app)!!))
        assertEquals(StubApiServer.USERNAME, SessionManager.getUsername(app))
        assertEquals(StubApiServer.DOMAIN, SessionManager.getDomain(app))
        // The user id, account name and role must match the values signIn() stores for the stub
        // user.
        assertEquals(7, SessionManager.getUserId(app))
        assertEquals("Demo Account", SessionManager.getAccountName(app))
        assertEquals("admin", SessionManager.getRole(app))
        assertEquals(listOf("fcm-saved-before-login"), server.registeredFcmTokens)

        // Next time the form is prefilled with the trimmed values typed.
        val again = loginForm()
        assertEquals(StubApiServer.DOMAIN, again.etDomain.text.toString())
        assertEquals(StubApiServer.USERNAME, again.etUsername.text.toString())

        // The stored branding colours a thread's toolbar and its incoming bubbles.
        val thread = open(ThreadActivity::class.java, Intent(app, ThreadActivity::class.java)
            .putExtra("device_id", 1).putExtra("contact_number", "+447700900123")
            .putExtra("contact_name", "Bob Smith").putExtra("country_prefix", "+44"))
        // The toolbar background is expected as a plain ColorDrawable in the stored branding
        // colour.
        assertEquals(Color.parseColor("#2E7D32"),
            (thread.findViewById<View>(R.id.toolbar).background as ColorDrawable).color)
        val list = thread.findViewById<RecyclerView>(R.id.recycler_messages)
        // The first laid-out row with an iv_media view is taken as the incoming bubble that is
        // checked.
        awaitMain { (0 until list.childCount).any { list.getChildAt(it).findViewById<View>(R.id.iv_media) != null } }
        val inbound = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<View>(R.id.iv_media) != null }
        val bubble = inbound.findViewById<View>(R.id.card_bubble).background as GradientDrawable
        // The bubble colour is read from the default colour of the GradientDrawable's colour list.
        assertEquals(Color.parseColor("#E8F5E9"), bubble.color?.defaultColor)
    }

    @Test
    fun blankFieldAndRefusedLoginShowTheirMessageAndStayOnTheForm() {
        val form = loginForm()
        val activity = form.activity
        form.etDomain.setText(StubApiServer.DOMAIN)
        form.etUsername.setText(StubApiServer.USERNAME)
        // With the password empty, the error is checked at once, without running the looper.
        form.btnLogin.performClick()
        assertEquals(View.VISIBLE, form.tvError.visibility)
        assertEquals("All fields are required", form.tvError.text.toString())

        form.etPassword.setText("wrong-password")
        form.btnLogin.performClick()
        // The button being enabled again marks the refused request as finished.
        awaitMain { form.btnLogin.isEnabled }
        assertEquals("Invalid username or password", form.tvError.text.toString())
        assertEquals(View.GONE, form.progressBar.visibility)
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
        // A refused sign-in leaves no session stored.
        assertFalse(SessionManager.isLoggedIn(app))
    }
}
