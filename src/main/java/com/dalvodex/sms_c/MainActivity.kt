/*
 * Sends the launch to the main screen if a session is saved, otherwise to login, then finishes
 * itself so this router never stays visible.
 */
package com.dalvodex.sms_c

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.sms_c.auth.LoginActivity
import com.dalvodex.sms_c.data.SessionManager

/**
 * Immediately redirects to LoginActivity or the main screen's MainActivity
 * depending on authentication state.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dest = if (SessionManager.isLoggedIn(this))
            Intent(this, com.dalvodex.sms_c.ui.main.MainActivity::class.java)
        else
            Intent(this, LoginActivity::class.java)

        // Clearing the task leaves the destination as its only activity, so Back cannot return
        // here or to older screens.
        dest.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(dest)
        finish()
    }
}
