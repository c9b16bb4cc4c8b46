package com.dalvodex.sms_c.api

/** Central configuration — change base URL here only. */
object ApiConfig {
    const val BASE_URL = "https://api.sample-host.example/api/app/"
    /**
     * The trailing slash in BASE_URL keeps media.php under the api/app/ path.
     */
    const val MEDIA_BASE_URL = "${BASE_URL}media.php"
    const val WEB_BASE_URL = "https://api.sample-host.example/api/web/"

    /** Maximum JSON payload size (bytes) inside an FCM data message. */
    const val FCM_PAYLOAD_MAX_BYTES = 3500
}
