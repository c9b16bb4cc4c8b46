package com.dalvodex.sms_c.ui.branding

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.sms_c.R
import com.dalvodex.sms_c.api.ApiClient

/**
 * Account branding colours, fetched at sign-in and kept in the plain "sms_c_branding" prefs as
 * "#RRGGBB" strings under the server's keys (primary_color, bubble_in, bubble_out, accent_in,
 * accent_out, font_in, font_out). A key with the suffix "_dark" is used in night mode, falling
 * back to the plain key.
 */
object BrandingManager {

    private const val PREFS_FILE = "sms_c_branding"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /**
     * Replaces the stored colours with the domain's; a failed fetch or an unknown domain leaves
     * them untouched.
     */
    suspend fun fetchAndSave(context: Context, domain: String) {
        val branding = ApiClient.fetchBranding(domain)
            ?.takeIf { it.optBoolean("success") }
            ?.optJSONObject("branding") ?: return
        val editor = prefs(context).edit().clear()
        branding.keys().forEach { key -> editor.putString(key, branding.optString(key)) }
        editor.apply()
    }

    /**
     * Null when the key is unset or not a colour, so callers use their own default.
     */
    private fun color(context: Context, key: String, night: Boolean): Int? {
        val p = prefs(context)
        val value = (if (night) p.getString("${key}_dark", null) else null) ?: p.getString(key, null)
        return value?.let { runCatching { Color.parseColor(it.trim()) }.getOrNull() }
    }

    private fun isNight(context: Context) =
        (context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    fun getPrimaryColor(context: Context): Int =
        color(context, "primary_color", isNight(context)) ?: context.getColor(R.color.brand_primary)

    fun getBubbleColor(context: Context, isIncoming: Boolean, night: Boolean): Int? =
        color(context, if (isIncoming) "bubble_in" else "bubble_out", night)

    fun getFontColor(context: Context, isIncoming: Boolean, night: Boolean): Int? =
        color(context, if (isIncoming) "font_in" else "font_out", night)

    fun getAccentColor(context: Context, isIncoming: Boolean, night: Boolean): Int =
        color(context, if (isIncoming) "accent_in" else "accent_out", night)
            ?: context.getColor(if (isIncoming) R.color.accent_inbound else R.color.accent_outbound)

    /**
     * Colours the status bar and whichever bar views the screen's layout has (toolbar, app_bar,
     * app_bar_layout); call after setContentView.
     */
    fun apply(activity: AppCompatActivity) {
        val primary = getPrimaryColor(activity)
        for (id in intArrayOf(R.id.toolbar, R.id.app_bar, R.id.app_bar_layout)) {
            val bar: View? = activity.findViewById(id)
            bar?.setBackgroundColor(primary)
        }
        @Suppress("DEPRECATION")
        activity.window.statusBarColor = primary
    }
}
