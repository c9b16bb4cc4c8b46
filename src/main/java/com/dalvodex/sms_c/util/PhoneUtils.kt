package com.dalvodex.sms_c.util

/**
 * Utilities for phone number normalisation and variant generation.
 *
 * The country prefix is passed in by the caller rather than hardcoded for a region.
 */
object PhoneUtils {

    /**
     * Convert an E.164-format number to local format by stripping the country prefix.
     *
     * Example (prefix "44"): "+447700900123" → "07700900123"
     */
    fun toLocalFormat(e164: String, countryPrefix: String): String {
        val prefix = "+${countryPrefix.trimStart('+')}"
        if (e164.startsWith(prefix)) {
            return "0" + e164.removePrefix(prefix)
        }
        return e164
    }

    /**
     * Normalise a local-format number to E.164.
     * Short service numbers are left as they are.
     *
     * Example (prefix "44"): "07700900123" → "+447700900123"
     */
    fun toE164(local: String, countryPrefix: String): String {
        var n = local.replace(Regex("[\\s\\-()]"), "")
        val prefix = "+${countryPrefix.trimStart('+')}"
        if (n.startsWith(prefix)) return n
        if (n.startsWith("0") && !n.startsWith("00")) n = prefix + n.substring(1)
        return n
    }

    /**
     * Returns up to three distinct variants of a number, in this order:
     *
     * 1. The original query
     * 2. Its E.164 version
     * 3. Its local version
     *
     * Queries shorter than 4 characters are returned on their own.
     */
    fun numberVariants(query: String, countryPrefix: String): List<String> {
        val q = query.replace(Regex("[\\s\\-()]"), "")
        if (q.length < 4) return listOf(q)
        return linkedSetOf(
            q,
            toE164(q, countryPrefix),
            toLocalFormat(q, countryPrefix)
        ).toList()
    }

    /** The display name shown in the thread list for a contact. */
    fun displayName(contactName: String?, contactNumber: String, countryPrefix: String): String =
        contactName?.takeIf { it.isNotBlank() && it != "null" }
            ?: toLocalFormat(contactNumber, countryPrefix)
}
