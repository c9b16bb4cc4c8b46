/*
 * Keeps the app's persisted state in two SharedPreferences files. The session lives in an
 * encrypted file: token, username, domain, user id, account name and role. Settings that must
 * outlive logout sit in a plain private file named "sms_c_prefs": the selected device, the FCM
 * token, per-device notification flags, the last login fields and the background monitoring
 * toggle. The object holds no cached state, so every accessor reopens its file from the given
 * Context. Writes use apply(), so each call returns before the data reaches disk.
 */
package com.dalvodex.sms_c.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object SessionManager {

    /**
     * The encrypted session file is kept apart from the plain "sms_c_prefs" file, so clearing one
     * never touches the other.
     */
    private const val PREFS_FILE       = "sms_c_session"
    private const val KEY_API_TOKEN    = "api_token"
    private const val KEY_USERNAME     = "username"
    private const val KEY_DOMAIN       = "domain"
    /**
     * User id is stored as an Int, and 0 stands for unknown both here and in the login fallback.
     */
    private const val KEY_USER_ID      = "user_id"
    private const val KEY_ACCOUNT_NAME = "account_name"
    private const val KEY_ROLE         = "role"

    /**
     * A MasterKey and an EncryptedSharedPreferences instance are built on every call. Key names
     * use deterministic AES256_SIV encryption so a name always maps to the same stored entry, and
     * values use AES256_GCM.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            PREFS_FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // --- Session ---

    fun saveSession(
        context: Context,
        apiToken: String,
        username: String,
        domain: String,
        userId: Int,
        accountName: String,
        role: String
    ) {
        // All six session fields go into one editor and one apply(), so they are written as a
        // single batch.
        getPrefs(context).edit()
            .putString(KEY_API_TOKEN, apiToken)
            .putString(KEY_USERNAME, username)
            .putString(KEY_DOMAIN, domain)
            .putInt(KEY_USER_ID, userId)
            .putString(KEY_ACCOUNT_NAME, accountName)
            .putString(KEY_ROLE, role)
            .apply()
    }

    fun getApiToken(context: Context): String? =
        getPrefs(context).getString(KEY_API_TOKEN, null)

    fun getUsername(context: Context): String? =
        getPrefs(context).getString(KEY_USERNAME, null)

    fun getDomain(context: Context): String? =
        getPrefs(context).getString(KEY_DOMAIN, null)

    /**
     * Returns 0 when no session is stored.
     */
    fun getUserId(context: Context): Int =
        getPrefs(context).getInt(KEY_USER_ID, 0)

    fun getAccountName(context: Context): String? =
        getPrefs(context).getString(KEY_ACCOUNT_NAME, null)

    fun getRole(context: Context): String? =
        getPrefs(context).getString(KEY_ROLE, null)

    /**
     * Login status rests only on the token, and a null or empty token both count as logged out.
     */
    fun isLoggedIn(context: Context): Boolean =
        !getApiToken(context).isNullOrEmpty()

    fun clearSession(context: Context) {
        // clear() empties only the encrypted session file. The selected device, FCM token,
        // notification flags, last login and monitoring toggle stay.
        getPrefs(context).edit().clear().apply()
    }

    // --- Preferences key (stored separately so it survives session clear) ---
    private const val KEY_SELECTED_DEVICE_ID  = "selected_device_id"
    /**
     * Both of these keys are read and written only in the plain "sms_c_prefs" file.
     */
    private const val KEY_FCM_TOKEN           = "fcm_token"

    // Saves the selected device ID — stored outside encrypted prefs so it
    // survives session clear.
    fun saveSelectedDeviceId(context: Context, deviceId: Int) {
        context.getSharedPreferences("sms_c_prefs", Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_SELECTED_DEVICE_ID, deviceId)
            .apply()
    }

    /**
     * Returns -1 when no device has been chosen yet.
     */
    fun getSelectedDeviceId(context: Context): Int =
        context.getSharedPreferences("sms_c_prefs", Context.MODE_PRIVATE)
            .getInt(KEY_SELECTED_DEVICE_ID, -1)

    // --- FCM token ---

    fun saveFcmToken(context: Context, token: String) {
        context.getSharedPreferences("sms_c_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FCM_TOKEN, token)
            .apply()
    }

    /**
     * Returns null until saveFcmToken has run, and LoginViewModel then skips token registration.
     */
    fun getFcmToken(context: Context): String? =
        context.getSharedPreferences("sms_c_prefs", Context.MODE_PRIVATE)
            .getString(KEY_FCM_TOKEN, null)

    // --- Per-device notification preferences ---
    // Default is true — notifications are ON for all devices unless explicitly turned off.

    fun isDeviceNotificationsEnabled(context: Context, deviceId: Int): Boolean =
        context.getSharedPreferences("sms_c_prefs", Context.MODE_PRIVATE)
            .getBoolean("notif_device_$deviceId", true)

    /**
     * Each device gets its own key built from its id, so deviceId 7 is stored as "notif_device_7".
     * A device with no entry reads as enabled.
     */
    fun setDeviceNotificationsEnabled(context: Context, deviceId: Int, enabled: Boolean) {
        context.getSharedPreferences("sms_c_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("notif_device_$deviceId", enabled)
            .apply()
    }

    // --- Pre-fill login fields (stored separately from encrypted prefs) ---

    fun getLastLoginDomain(context: Context): String? =
        context.getSharedPreferences("sms_c_prefs", Context.MODE_PRIVATE)
            .getString("last_domain", null)

    /**
     * Both last-login getters return null before the first successful login.
     */
    fun getLastLoginUsername(context: Context): String? =
        context.getSharedPreferences("sms_c_prefs", Context.MODE_PRIVATE)
            .getString("last_username", null)

    /**
     * Domain and username are written in one apply(), so the pre-fill pair stays consistent.
     */
    fun saveLastLogin(context: Context, domain: String, username: String) {
        context.getSharedPreferences("sms_c_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("last_domain", domain)
            .putString("last_username", username)
            .apply()
    }

    // --- Background monitoring opt-in toggle ---
    // Default OFF.
    // Stored outside the encrypted session prefs so it persists independently of login state.

    fun isBackgroundMonitoringEnabled(context: Context): Boolean =
        context.getSharedPreferences("sms_c_prefs", Context.MODE_PRIVATE)
            .getBoolean("bg_monitoring_enabled", false)

    /**
     * Until this is called, isBackgroundMonitoringEnabled returns false.
     */
    fun setBackgroundMonitoringEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("sms_c_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("bg_monitoring_enabled", enabled)
            .apply()
    }
}
