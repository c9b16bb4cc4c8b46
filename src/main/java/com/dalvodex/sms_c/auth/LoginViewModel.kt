/*
 * Runs the login screen's sign-in flow. It checks that the three inputs are non-blank, then calls
 * the server. On success it saves the session and the typed login fields, fetches branding, and
 * registers any cached FCM token before it reports success. Observers follow progress through
 * loginState, which starts Idle, turns to Error at once on blank input, and otherwise goes
 * Loading, then Success or Error. The network work runs in viewModelScope, so it ends with the
 * view model.
 */
package com.dalvodex.sms_c.auth

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalvodex.sms_c.api.ApiClient
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.ui.branding.BrandingManager
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    private val _loginState = MutableLiveData<LoginState>(LoginState.Idle)
    val loginState: LiveData<LoginState> = _loginState

    fun login(domain: String, username: String, password: String) {
        // The password is tested with isBlank but sent untrimmed, so a whitespace-only password is
        // rejected while spaces inside a real one are kept.
        if (domain.isBlank() || username.isBlank() || password.isBlank()) {
            _loginState.value = LoginState.Error("All fields are required")
            return
        }

        // Loading is set synchronously, before the coroutine starts, so the screen shows progress
        // before the request begins.
        _loginState.value = LoginState.Loading

        viewModelScope.launch {
            val result = ApiClient.login(
                accountDomain = domain.trim(),
                username = username.trim(),
                password = password
            )

            // A reply that claims success but carries no token takes the Error branch, showing
            // errorMessage or "Login failed".
            if (result.success && result.apiToken != null) {
                // Server values win; a missing or blank username or domain falls back to the
                // trimmed typed input, a missing userId to 0 and a missing role to "user".
                SessionManager.saveSession(
                    context      = getApplication(),
                    apiToken     = result.apiToken,
                    username     = result.username?.ifBlank { null } ?: username.trim(),
                    domain       = result.accountDomain?.ifBlank { null } ?: domain.trim(),
                    userId       = result.userId ?: 0,
                    accountName  = result.accountName ?: "",
                    role         = result.role ?: "user"
                )
                // Pre-fill stores the trimmed typed values, not the server's, so the next login
                // form shows exactly what the user entered.
                SessionManager.saveLastLogin(getApplication(), domain.trim(), username.trim())

                // Fetch and store branding for this account domain.
                BrandingManager.fetchAndSave(getApplication(), domain.trim())

                // Register the cached FCM token now that credentials are saved.
                val cachedFcmToken = SessionManager.getFcmToken(getApplication())
                if (!cachedFcmToken.isNullOrBlank()) {
                    Log.d("LoginViewModel", "Registering FCM token with server post-login")
                    // The boolean result is only logged, and login continues whether or not
                    // registration worked.
                    val registered = ApiClient.registerClientFcmToken(
                        apiToken = result.apiToken,
                        fcmToken = cachedFcmToken
                    )
                    Log.d("LoginViewModel", "FCM token registration result: $registered")
                } else {
                    // No token cached yet; registration is left to the next token refresh.
                    Log.w("LoginViewModel", "No FCM token available at login time — notifications will register on next FCM refresh")
                }

                // Success is published only after the branding and FCM calls return in this
                // coroutine, so a slow call there delays the switch.
                _loginState.value = LoginState.Success
            } else {
                _loginState.value = LoginState.Error(result.errorMessage ?: "Login failed")
            }
        }
    }
}
