/*
 * A phone contact keyed by number; its name, company and tags may be null.
 */
package com.dalvodex.sms_c.api

data class Contact(
    val number: String,
    val name: String?,
    val company: String?,
    val tags: String?,
)
