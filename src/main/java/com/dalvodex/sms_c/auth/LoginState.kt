package com.dalvodex.sms_c.auth

/**
 * The sign-in form's state as LoginViewModel posts it; Error carries the text shown under the
 * form.
 */
sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    object Success : LoginState()
    data class Error(val message: String) : LoginState()
}
