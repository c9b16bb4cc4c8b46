/*
 * Wraps a JSON-over-HTTP backend for an SMS client. Every public call builds a JSONObject body,
 * switches to Dispatchers.IO and sends it as a POST through the private post helper. That helper
 * adds a Bearer token when one is given and turns any transport failure, non-2xx status, blank
 * body or unparsable JSON into null. Callers then map null to an error result, false, null or an
 * empty list, check the server's own success flag, and turn JSON arrays into model objects using
 * opt* defaults. No session state is kept, so the token from login must be passed back in by the
 * caller on each call.
 */
package com.dalvodex.sms_c.api

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so all calls share one OkHttpClient and its connection pool.
 */
object ApiClient {
    private const val TAG = "ApiClient"
    /**
     * Each timeout applies to its own phase (connect, read, write), not to the whole call.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Every request body is sent with this content type, including the empty objects used by
     * logout, devices and ping.
     */
    private val JSON_MEDIA_TYPE = "application/json".toMediaType()

    // ─── Core HTTP ────────────────────────────────────────────────────────────

    private fun post(url: String, body: JSONObject, token: String? = null): JSONObject? {
        // The outer catch also covers Request.Builder.url, which throws IllegalArgumentException
        // for a malformed URL, so a bad BASE_URL yields null rather than a crash.
        return try {
            val requestBuilder = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))

            // A null token sends no Authorization header; login and fetchBranding rely on this.
            if (token != null) {
                requestBuilder.addHeader("Authorization", "Bearer $token")
            }

            // execute() blocks the calling thread, which is why every public method wraps this in
            // withContext(Dispatchers.IO); use closes the response even when parsing throws.
            client.newCall(requestBuilder.build()).execute().use { response: Response ->
                val bodyStr = response.body?.string()
                // On a non-2xx status the body text is dropped and only the code is logged, so any
                // server "message" in an error response never reaches the caller.
                if (response.isSuccessful && !bodyStr.isNullOrBlank()) {
                    // Only a top-level JSON object parses here; a top-level array throws and
                    // becomes null.
                    try { JSONObject(bodyStr) } catch (e: Exception) {
                        Log.e(TAG, "JSON parse error for $url: ${e.message}")
                        null
                    }
                } else {
                    Log.w(TAG, "HTTP ${response.code} for $url")
                    null
                }
            }
        } catch (e: Exception) {
            // Logs the URL and exception message, not the request body, so the login password
            // stays out of this log line.
            Log.e(TAG, "Request failed for $url: ${e.message}")
            null
        }
    }

    // ─── Auth ─────────────────────────────────────────────────────────────────

    suspend fun login(accountDomain: String, username: String, password: String): LoginResult =
        withContext(Dispatchers.IO) {
            // The path is appended directly, so BASE_URL must end with a slash.
            val url = "${ApiConfig.BASE_URL}auth/login.php"
            val body = JSONObject().apply {
                put("domain", accountDomain)
                put("username", username)
                put("password", password)
            }
            // Any null from post, including an HTTP 401 or 500, is reported as "Network error".
            val resp = post(url, body)
                ?: return@withContext LoginResult(success = false, errorMessage = "Network error")

            // Login and ping test "status" == "ok"; the other endpoints test a "success" boolean.
            if (resp.optString("status") == "ok") {
                // If "user" is missing, the result still has success = true with every user field
                // null. If "user" is present but lacks a key, optString gives "" and optInt gives
                // 0, so a missing api_token yields apiToken = "".
                val user = resp.optJSONObject("user")
                LoginResult(
                    success = true,
                    apiToken = user?.optString("api_token"),
                    username = user?.optString("username"),
                    userId = user?.optInt("id"),
                    accountName = user?.optString("account_name"),
                    accountDomain = user?.optString("account_domain"),
                    role = user?.optString("role"),
                )
            } else {
                // The server's message is used when the key is present, otherwise the fixed text.
                LoginResult(success = false, errorMessage = resp.optString("message", "Login failed"))
            }
        }

    /**
     * Returns the raw response with no token and no success check; any failure gives null.
     */
    suspend fun fetchBranding(domain: String): JSONObject? = withContext(Dispatchers.IO) {
        post("${ApiConfig.BASE_URL}branding.php",
            JSONObject().apply { put("domain", domain) })
    }

    suspend fun logout(token: String): Boolean = withContext(Dispatchers.IO) {
        // True whenever the server returns a 2xx JSON object, whatever its contents.
        post("${ApiConfig.BASE_URL}auth/logout.php", JSONObject(), token) != null
    }

    // ─── Devices ──────────────────────────────────────────────────────────────

    suspend fun getDevices(token: String): ApiResult<List<Device>> = withContext(Dispatchers.IO) {
        val url = "${ApiConfig.BASE_URL}devices.php"
        val resp = post(url, JSONObject(), token)
            ?: return@withContext ApiResult.Error("Network error")
        // optBoolean gives false for a missing key, so a response without "success" is treated as
        // a failure.
        if (!resp.optBoolean("success")) {
            return@withContext ApiResult.Error(resp.optString("message", "Failed to load devices"))
        }
        // A successful response with no "devices" array becomes an empty list, not an error.
        val arr = resp.optJSONArray("devices") ?: JSONArray()
        // Parsing happens outside post()'s try, so an entry without a numeric "id", or a non-null
        // but non-numeric battery_level, charging or last_seen, throws JSONException to the caller
        // instead of giving ApiResult.Error. A null one (a phone that has not reported) is null.
        val devices = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Device(
                id = o.getInt("id"),
                name = o.optString("name", "Device ${o.getInt("id")}"),
                status = o.optString("status", "active"),
                countryPrefix = o.optString("prefix", "+44"),
                batteryLevel = if (!o.isNull("battery_level")) o.getInt("battery_level") else null,
                charging = if (!o.isNull("charging")) o.getBoolean("charging") else null,
                deviceModel = o.optString("device_model").ifBlank { null },
                manufacturer = o.optString("manufacturer").ifBlank { null },
                appVersion = o.optString("app_version").ifBlank { null },
                lastSeen = if (!o.isNull("last_seen")) o.getLong("last_seen") else null,
            )
        }
        ApiResult.Success(devices)
    }

    // ─── Conversations ────────────────────────────────────────────────────────

    suspend fun getConversations(token: String, deviceId: Int): ApiResult<List<Conversation>> =
        withContext(Dispatchers.IO) {
            val url = "${ApiConfig.BASE_URL}conversations.php"
            val body = JSONObject().apply { put("device_id", deviceId) }
            val resp = post(url, body, token)
                ?: return@withContext ApiResult.Error("Network error")
            if (!resp.optBoolean("success")) {
                return@withContext ApiResult.Error(resp.optString("message", "Failed to load conversations"))
            }
            val arr = resp.optJSONArray("conversations") ?: JSONArray()
            // getJSONObject throws if an element is not an object, and that escapes to the caller
            // the same way as in getDevices.
            val conversations = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A blank or literal "null" number becomes an empty string
                val contactNum = o.optString("contact_number").let {
                    if (it == "null" || it.isBlank()) "" else it
                }
                Conversation(
                    contactNumber = contactNum,
                    contactName = if (o.isNull("contact_name")) null else o.optString("contact_name").ifBlank { null },
                    lastMessage = if (o.isNull("last_message")) null else o.optString("last_message").ifBlank { null },
                    lastMessageTime = o.optLong("last_message_time", 0L),
                    lastDirection = o.optString("last_direction", "incoming"),
                    lastStatus = if (o.isNull("last_status")) null else o.optString("last_status").ifBlank { null },
                    isUnread = o.optBoolean("is_unread", false),
                )
            }
            ApiResult.Success(conversations)
        }

    // Marks a single conversation as read
    suspend fun markConversationRead(
        token: String,
        deviceId: Int,
        contactNumber: String
    ): Boolean = withContext(Dispatchers.IO) {
        // Only a response with success true gives true; network errors, HTTP errors and success
        // false all give false.
        val url = "${ApiConfig.BASE_URL}conversations/read.php"
        val body = JSONObject().apply {
            put("device_id", deviceId)
            put("contact_number", contactNumber)
        }
        val resp = post(url, body, token)
        resp?.optBoolean("success") == true
    }

    // ─── Messages ─────────────────────────────────────────────────────────────

    suspend fun getMessages(
        token: String,
        deviceId: Int,
        contactNumber: String,
        sinceTimestamp: Long? = null
    ): ApiResult<List<Message>> = withContext(Dispatchers.IO) {
        // Shares messages.php with sending and scheduling; the "action" field selects the
        // operation.
        val url = "${ApiConfig.BASE_URL}messages.php"
        val body = JSONObject().apply {
            put("action", "get_messages")
            put("device_id", deviceId)
            put("recipient", contactNumber)
            // When no timestamp is given the key is left out entirely rather than sent as JSON
            // null.
            if (sinceTimestamp != null) put("since_timestamp_ms", sinceTimestamp)
        }
        val resp = post(url, body, token)
            ?: return@withContext ApiResult.Error("Network error")
        if (!resp.optBoolean("success")) {
            return@withContext ApiResult.Error(resp.optString("message", "Failed to load messages"))
        }
        val arr = resp.optJSONArray("messages") ?: JSONArray()
        val messages = (0 until arr.length()).map { i -> parseMessage(arr.getJSONObject(i)) }
        ApiResult.Success(messages)
    }

    /**
     * Uses the same action as getMessages but sends message_id instead of recipient.
     */
    suspend fun getMessageById(
        token: String,
        deviceId: Int,
        messageId: String
    ): ApiResult<Message> = withContext(Dispatchers.IO) {
        val url = "${ApiConfig.BASE_URL}messages.php"
        val body = JSONObject().apply {
            put("action", "get_messages")
            put("device_id", deviceId)
            put("message_id", messageId)
        }
        val resp = post(url, body, token)
            ?: return@withContext ApiResult.Error("Network error")
        // No success flag is checked, so a failure response without a "messages" array is reported
        // as "Message not found" rather than with the server's message.
        val arr = resp.optJSONArray("messages") ?: JSONArray()
        if (arr.length() == 0) return@withContext ApiResult.Error("Message not found")
        // Any further elements in the array are ignored.
        ApiResult.Success(parseMessage(arr.getJSONObject(0)))
    }

    private fun parseMessage(o: JSONObject): Message {
        // An absent or empty media array leaves mediaItems null, not an empty list.
        val mediaArr = o.optJSONArray("media_items") ?: JSONArray()
        val mediaItems = if (mediaArr.length() > 0) {
            (0 until mediaArr.length()).map { j ->
                val mo = mediaArr.getJSONObject(j)
                MediaItem(
                    mediaId = mo.optInt("media_id", 0),
                    mimeType = mo.optString("mime_type", "application/octet-stream"),
                    filename = mo.optString("filename").ifBlank { null },
                    base64Data = mo.optString("base64").ifBlank { null },
                )
            }
        } else null

        return Message(
            serverId = o.optString("id"),
            sender = o.optString("sender"),
            recipient = o.optString("recipient"),
            body = o.optString("body"),
            type = o.optString("type", "sms"),
            direction = o.optString("direction", "incoming"),
            status = o.optString("status", "received"),
            // timestamp_ms is read as a Long; falls back to the current time when absent or null
            timestamp = if (!o.isNull("timestamp_ms")) o.getLong("timestamp_ms") else System.currentTimeMillis(),
            mediaItems = mediaItems,
            // RCS flag — absent means not RCS
            isRcs = o.optBoolean("is_rcs", false),
            // Sender username — null when blank
            sentByUsername = o.optString("sent_by_username").ifBlank { null },
        )
    }

    /**
     * On success the result carries the server's id as a String; a success response without "id"
     * gives Success("").
     */
    suspend fun sendMessage(
        token: String,
        deviceId: Int,
        recipient: String,
        body: String
    ): ApiResult<String> = withContext(Dispatchers.IO) {
        val url = "${ApiConfig.BASE_URL}messages.php"
        val payload = JSONObject().apply {
            put("action", "send_message")
            put("device_id", deviceId)
            put("recipient", recipient)
            put("body", body)
        }
        val resp = post(url, payload, token)
            ?: return@withContext ApiResult.Error("Network error")
        if (resp.optBoolean("success")) {
            ApiResult.Success(resp.optString("id", ""))
        } else {
            ApiResult.Error(resp.optString("message", "Send failed"))
        }
    }

    // ─── Phonebook ────────────────────────────────────────────────────────────

    suspend fun searchPhonebook(
        token: String,
        deviceId: Int,
        query: String
    ): ApiResult<List<Contact>> = withContext(Dispatchers.IO) {
        // The search text is sent as given, with no trimming or minimum length check here.
        val url = "${ApiConfig.BASE_URL}phonebook/search.php"
        val body = JSONObject().apply {
            put("device_id", deviceId)
            put("query", query)
        }
        val resp = post(url, body, token)
            ?: return@withContext ApiResult.Error("Network error")
        if (!resp.optBoolean("success")) {
            return@withContext ApiResult.Error(resp.optString("message", "Search failed"))
        }
        val arr = resp.optJSONArray("contacts") ?: JSONArray()
        val contacts = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Contact(
                number = o.optString("number"),
                name = o.optString("name").ifBlank { null },
                company = o.optString("company").ifBlank { null },
                tags = o.optString("tags").ifBlank { null },
            )
        }
        ApiResult.Success(contacts)
    }

    /**
     * Null covers network failure, HTTP errors, success false, not found and a missing contact
     * object alike; callers cannot tell these apart.
     */
    suspend fun lookupContact(token: String, deviceId: Int, number: String): Contact? =
        withContext(Dispatchers.IO) {
            val url = "${ApiConfig.BASE_URL}phonebook/lookup.php"
            val body = JSONObject().apply {
                put("device_id", deviceId)
                put("number", number)
            }
            val resp = post(url, body, token) ?: return@withContext null
            // Both flags must be true; a missing "found" counts as false.
            if (resp.optBoolean("success") && resp.optBoolean("found")) {
                val o = resp.optJSONObject("contact") ?: return@withContext null
                Contact(
                    number = number,
                    name = o.optString("name").ifBlank { null },
                    company = o.optString("company").ifBlank { null },
                    tags = o.optString("tags").ifBlank { null },
                )
            } else null
        }

    // ─── FCM ──────────────────────────────────────────────────────────────────

    suspend fun registerClientFcmToken(apiToken: String, fcmToken: String): Boolean =
        withContext(Dispatchers.IO) {
            // The platform is always sent as "android"; the result is true only when the server
            // reports success.
            post(
                "${ApiConfig.BASE_URL}register_client_fcm.php",
                JSONObject().apply {
                    put("fcm_token", fcmToken)
                    put("platform", "android")
                },
                apiToken
            )?.optBoolean("success") == true
        }

    // ─── Scheduled Messages ───────────────────────────────────────────────────

    suspend fun listScheduledMessages(
        token: String,
        deviceId: Int,
        deviceName: String
    ): List<ScheduledMessage> = withContext(Dispatchers.IO) {
        // No success flag is checked and any failure gives an empty list, so an error looks the
        // same as having nothing scheduled.
        val resp = post(
            "${ApiConfig.BASE_URL}messages.php",
            JSONObject().apply {
                put("action", "list_scheduled_messages")
                put("device_id", deviceId)
            },
            token
        ) ?: return@withContext emptyList()
        // A response with no "scheduled" array is also treated as empty.
        val arr = resp.optJSONArray("scheduled") ?: return@withContext emptyList()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // deviceId and deviceName are copied from the arguments onto every entry, not read
            // from the server.
            ScheduledMessage(
                id = o.optInt("id"),
                deviceId = deviceId,
                deviceName = deviceName,
                recipient = o.optString("recipient"),
                contactName = o.optString("contact_name").ifBlank { null },
                body = o.optString("body").ifBlank { null },
                scheduledFor = o.optString("scheduled_for"),
                type = o.optString("type", "sms"),
                scheduledBy = o.optString("scheduled_by").ifBlank { null },
            )
        }
    }

    /**
     * The result is false on network failure as well as on a server refusal.
     */
    suspend fun cancelScheduledMessage(token: String, deviceId: Int, messageId: Int): Boolean =
        withContext(Dispatchers.IO) {
            post(
                "${ApiConfig.BASE_URL}messages.php",
                JSONObject().apply {
                    put("action", "cancel_scheduled_message")
                    put("device_id", deviceId)
                    put("message_id", messageId)
                },
                token
            )?.optBoolean("success") == true
        }

    /**
     * Each null argument leaves its key out, so only the fields being changed are sent; with both
     * null the request carries just the action and ids.
     */
    suspend fun updateScheduledMessage(
        token: String,
        deviceId: Int,
        messageId: Int,
        newBody: String?,
        newScheduledFor: String?
    ): Boolean = withContext(Dispatchers.IO) {
        post(
            "${ApiConfig.BASE_URL}messages.php",
            JSONObject().apply {
                put("action", "update_scheduled_message")
                put("device_id", deviceId)
                put("message_id", messageId)
                if (newBody != null) put("body", newBody)
                if (newScheduledFor != null) put("scheduled_for", newScheduledFor)
            },
            token
        )?.optBoolean("success") == true
    }

    // ─── Utility ──────────────────────────────────────────────────────────────

    suspend fun markAllConversationsRead(token: String, deviceId: Int): Boolean =
        withContext(Dispatchers.IO) {
            // Covers all conversations of one device in a single request, rather than one call per
            // contact as in markConversationRead.
            post(
                "${ApiConfig.BASE_URL}messages.php",
                JSONObject().apply {
                    put("action", "mark_all_conversations_read")
                    put("device_id", deviceId)
                },
                token
            )?.optBoolean("success") == true
        }

    /**
     * Any failure, including timeouts of up to the 30-second limits, gives false, so a slow server
     * and a down server look the same.
     */
    suspend fun ping(token: String): Boolean = withContext(Dispatchers.IO) {
        val resp = post("${ApiConfig.BASE_URL}ping.php", JSONObject(), token)
        resp?.optString("status") == "ok"
    }
}
