/*
 * Holds the outcome of a login attempt as immutable data.
 */
package com.dalvodex.sms_c.api

/**
 * Every field except success defaults to null.
 */
data class LoginResult(
    val success: Boolean,
    val apiToken: String? = null,
    val username: String? = null,
    val userId: Int? = null,
    val accountName: String? = null,
    val accountDomain: String? = null,
    val role: String? = null,
    val errorMessage: String? = null
)
