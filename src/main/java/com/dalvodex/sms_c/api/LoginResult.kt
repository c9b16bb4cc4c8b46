package com.dalvodex.sms_c.api

/**
 * Every field except success is nullable, so callers must null-check even after success.
 */
data class LoginResult(
    val success: Boolean,
    val apiToken: String?,
    val username: String?,
    val userId: Int?,
    val accountName: String?,
    val accountDomain: String?,
    val role: String?,
    val errorMessage: String?
)
