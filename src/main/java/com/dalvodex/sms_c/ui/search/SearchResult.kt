package com.dalvodex.sms_c.ui.search

import com.dalvodex.sms_c.data.db.MessageEntity

/**
 * One search hit: the stored message, the contact name found for its number (null when none) and
 * the prefix used to show the number in local form.
 */
data class SearchResult(
    val message: MessageEntity,
    val contactName: String?,
    val countryPrefix: String
)
