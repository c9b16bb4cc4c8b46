package com.dalvodex.sms_c.testing

import android.app.Activity
import com.dalvodex.sms_c.MainActivity
import com.dalvodex.sms_c.api.ApiConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host: Robolectric brings up SMSCApplication from the manifest, then the launcher
 * activity runs against the API server stand-in, with the key store stand-in installed first.
 * Run with `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        FakeAndroidKeyStore.install()
        StubApiServer().use { server ->
            System.setProperty(ApiConfig.BASE_URL_PROPERTY, server.baseUrl)
            val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The launcher routes on: open the screen it started (the login screen while no session is stored).
            val next = shadowOf(launcher).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
                .setup().get()
            println("API stand-in at ${server.baseUrl}; ${launcher.javaClass.name} opened ${screen.javaClass.name}")
        }
    }
}
