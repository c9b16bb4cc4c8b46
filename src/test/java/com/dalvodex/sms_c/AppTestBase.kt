package com.dalvodex.sms_c

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.dalvodex.sms_c.api.ApiConfig
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.data.db.AppDatabase
import com.dalvodex.sms_c.testing.FakeAndroidKeyStore
import com.dalvodex.sms_c.testing.StubApiServer
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host side of every test: the key-store stand-in, a fresh API stand-in that the app's base URL
 * points at, and a fresh database (the app keeps one AppDatabase per process).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: StubApiServer
    private val opened = mutableListOf<ActivityController<*>>()
    val app: Application get() = RuntimeEnvironment.getApplication()
    val db: AppDatabase get() = AppDatabase.getInstance(app)

    @Before
    fun startHost() {
        FakeAndroidKeyStore.install()
        // lifecycle's factory keeps the first test's Application; each test has a new one
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        resetDatabase()
        server = StubApiServer()
        System.setProperty(ApiConfig.BASE_URL_PROPERTY, server.baseUrl)
    }

    /** Starts [cls] as the host does; each one is closed after the test, so its polling stops. */
    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()

    @After
    fun stopHost() {
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        System.clearProperty(ApiConfig.BASE_URL_PROPERTY)
        server.close()
        resetDatabase()
    }

    private fun resetDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /** Stores a session for the stand-in's user, as a successful sign-in does. */
    fun signIn() = SessionManager.saveSession(
        app, server.issueToken(), StubApiServer.USERNAME, StubApiServer.DOMAIN, 7, "Demo Account", "admin"
    )

    /** Runs the main looper (and its delayed tasks, step by step) until [done] holds. */
    fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
