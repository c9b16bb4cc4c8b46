package com.dalvodex.sms_c.api

/** Central configuration — change base URL here only. */
object ApiConfig {
    /** JVM system property that points the app at another server (the API stand-in on this machine). */
    const val BASE_URL_PROPERTY = "smsc.api.base_url"
    /** Read on each use, so a test or the start can set the property after this object is loaded. */
    val BASE_URL: String get() = System.getProperty(BASE_URL_PROPERTY) ?: "https://api.sample-host.example/api/app/"
    /**
     * The trailing slash in BASE_URL keeps media.php under the api/app/ path.
     */
    val MEDIA_BASE_URL: String get() = "${BASE_URL}media.php"
    const val WEB_BASE_URL = "https://api.sample-host.example/api/web/"

    /** Maximum JSON payload size (bytes) inside an FCM data message. */
    const val FCM_PAYLOAD_MAX_BYTES = 3500
}
