/*
 * Holds the domain, username and password given for a login.
 */
package com.dalvodex.sms_c.api

data class LoginRequest(val domain: String, val username: String, val password: String)
