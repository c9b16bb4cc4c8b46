/*
 * Describes one media attachment whose content fields, base64Data and localPath, may both be null.
 */
package com.dalvodex.sms_c.api

data class MediaItem(
    val mediaId: Int,
    val mimeType: String,
    val filename: String?,
    val base64Data: String?,
    val localPath: String? = null
)
