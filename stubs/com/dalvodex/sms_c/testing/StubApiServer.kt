/*
 * Answers each request on a loopback port picked by the OS (port 0). The context handler turns
 * away any non-POST request with 405 and turns any exception into 400. Otherwise it passes the
 * path after /api/app/, the Authorization header and the body to handle, then writes that method's
 * status and JSON back as application/json. handle is @Synchronized on the server instance, and
 * the test helpers lock the same instance with synchronized(this), so request threads and test
 * reads share one consistent set of tokens, conversations and schedules. Every path but login and
 * branding needs a Bearer token held in tokens. Device-scoped paths answer 200 with success false
 * when device_id matches no seeded device, while unknown paths give 404. Devices, messages,
 * contacts and scheduled items are handed out as JSON round-trip copies, so callers cannot change
 * the stored state, and all message ids come from one counter starting at 1001.
 */
package com.dalvodex.sms_c.testing

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

/**
 * Stands in for the account's API server (the one that drives the gateway phones), which can't be
 * had here. Serves every endpoint ApiClient calls under /api/app/ on 127.0.0.1 (JDK HttpServer, org.json
 * bodies); all state is in memory and each call does its work on it. It starts with one account (domain
 * demo.example, user alice / secret123), two phones (+44 and +61), their conversations with messages (one MMS
 * image), phonebooks and scheduled messages (one past due).
 */
class StubApiServer : AutoCloseable {
    companion object {
        const val DOMAIN = "demo.example"
        const val USERNAME = "alice"
        const val PASSWORD = "secret123"
        private const val USER_ID = 7
        private const val MIN = 60_000L
        /** The MMS image: a plain 160x120 solid-colour PNG, written by the JDK's ImageIO. */
        private val PLAN_PNG: String by lazy {
            val image = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = Color(0x5E92F3); fillRect(0, 0, 160, 120); dispose() }
            Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
        }
        private val PHONE = Regex("^\\+?[0-9]{5,15}$")
        private val OPEN_PATHS = setOf("auth/login.php", "branding.php")
        private val DEVICE_PATHS = setOf("conversations.php", "conversations/read.php", "messages.php",
            "phonebook/search.php", "phonebook/lookup.php")
    }

    private class Conv(val number: String, val name: String?, var unread: Boolean) {
        val msgs = mutableListOf<JSONObject>()
    }

    private val tokens = mutableSetOf<String>()
    private val fcmTokens = mutableListOf<String>()
    private var nextId = 1001
    private val devices = listOf(device(1, "Office Phone", "+44", 85, false), device(2, "Field Phone", "+61", 15, true))
    private val convs = mapOf(1 to mutableListOf<Conv>(), 2 to mutableListOf())
    private val phonebook = mapOf(
        1 to listOf(contact("+447700900123", "Bob Smith", "Acme Ltd", "vip,client"),
            contact("07700900789", "Dave Brown", "Brown & Co", "supplier")),
        2 to listOf(contact("+61411222333", "Carol Jones", "Jones Pty", "field")),
    )
    private val schedule = mapOf(
        1 to mutableListOf(sched(11, "+447700900123", "Bob Smith", "Past due reminder", "2020-01-01 09:00:00"),
            sched(12, "+447700900456", null, "Future hello", "2099-06-01 10:00:00")),
        2 to mutableListOf(sched(21, "+61411222333", "Carol Jones", "Field visit", "2099-01-15 08:30:00")),
    )

    init {
        val now = System.currentTimeMillis()
        conv(1, "+447700900123", true).msgs += listOf(
            msg("+447700900123", true, "Hi, are we still on for Thursday?", now - 180 * MIN, "received"),
            msg("+447700900123", false, "Yes, 10am at your office", now - 170 * MIN, "handset_delivered", USERNAME),
            msg("+447700900123", true, "Here is the floor plan", now - 120 * MIN, "received", media = JSONArray().put(
                JSONObject().put("media_id", 501).put("mime_type", "image/png").put("filename", "plan.png")
                    .put("base64", PLAN_PNG))),
            msg("+447700900123", true, "Let me know what you think", now - 90 * MIN, "received"),
        )
        conv(1, "+447700900456", false).msgs += listOf(
            msg("+447700900456", false, "Your order has shipped", now - 1440 * MIN, "handset_delivered"),
            msg("+447700900456", true, "Thanks!", now - 1380 * MIN, "received"),
        )
        conv(2, "+61411222333", true).msgs +=
            msg("+61411222333", true, "On site, what is the gate code?", now - 30 * MIN, "received")
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/api/app/") { ex ->
            val (code, reply) = try {
                if (ex.requestMethod != "POST") 405 to fail("POST only")
                else handle(ex.requestURI.path.removePrefix("/api/app/"), ex.requestHeaders.getFirst("Authorization"),
                    ex.requestBody.readBytes().decodeToString())
            } catch (e: Exception) {
                400 to fail("Bad request: ${e.message}")
            }
            val bytes = reply.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/app/"

    override fun close() = server.stop(0)

    // ── What tests read and do ──

    /** A valid session token for the seeded user, as login would give. */
    fun issueToken(): String = synchronized(this) { UUID.randomUUID().toString().also { tokens += it } }

    fun isTokenValid(token: String): Boolean = synchronized(this) { token in tokens }

    val registeredFcmTokens: List<String> get() = synchronized(this) { fcmTokens.toList() }

    fun isUnread(deviceId: Int, number: String): Boolean =
        synchronized(this) { find(deviceId, number)?.unread == true }

    fun messages(deviceId: Int, number: String): List<JSONObject> =
        synchronized(this) { find(deviceId, number)?.msgs.orEmpty().map(::copy) }

    fun scheduled(deviceId: Int): List<JSONObject> =
        synchronized(this) { schedule[deviceId].orEmpty().map(::copy) }

    /** An incoming message as the phone would report it; returns its id. */
    fun addIncoming(deviceId: Int, sender: String, body: String): String = synchronized(this) {
        val c = conv(deviceId, sender, true).also { it.unread = true }
        msg(sender, true, body, System.currentTimeMillis(), "received").also { c.msgs += it }.getString("id")
    }

    /** The phone as it lists before it first reports: battery, charging and last seen are null. */
    fun clearReport(deviceId: Int): Unit = synchronized(this) {
        devices.single { it.getInt("id") == deviceId }.put("battery_level", JSONObject.NULL)
            .put("charging", JSONObject.NULL).put("last_seen", JSONObject.NULL)
    }

    // ── Requests ──

    @Synchronized
    private fun handle(path: String, auth: String?, body: String): Pair<Int, JSONObject> {
        val req = if (body.isBlank()) JSONObject() else JSONObject(body)
        val token = auth?.removePrefix("Bearer ")?.trim()
        if (path !in OPEN_PATHS && (token == null || token !in tokens)) return 401 to fail("Unauthorized")
        val dev = req.optInt("device_id", -1)
        if (path in DEVICE_PATHS && devices.none { it.getInt("id") == dev }) return 200 to fail("Unknown device")
        return 200 to when (path) {
            "auth/login.php" -> login(req)
            "auth/logout.php" -> ok().also { tokens -= token!! }
            "branding.php" ->
                if (req.optString("domain").equals(DOMAIN, true)) ok().put("branding", branding()) else fail("Unknown domain")
            "devices.php" -> ok().put("devices", JSONArray(devices.map(::copy)))
            "conversations.php" -> ok().put("conversations",
                JSONArray(convs.getValue(dev).sortedByDescending { last(it)?.getLong("timestamp_ms") }.map(::summary)))
            "conversations/read.php" ->
                find(dev, req.optString("contact_number"))?.let { it.unread = false; ok() } ?: fail("Conversation not found")
            "messages.php" -> messagesAction(dev, req)
            "phonebook/search.php" -> {
                val q = req.optString("query").trim()
                ok().put("contacts", JSONArray(phonebook[dev].orEmpty().filter { c ->
                    listOf("name", "number", "company").any { c.optString(it).contains(q, ignoreCase = true) } }.map(::copy)))
            }
            "phonebook/lookup.php" -> phonebook[dev].orEmpty().firstOrNull { it.optString("number") == req.optString("number") }
                ?.let { ok().put("found", true).put("contact", copy(it)) } ?: ok().put("found", false)
            "register_client_fcm.php" -> req.optString("fcm_token").takeIf { it.isNotBlank() }
                ?.let { if (it !in fcmTokens) fcmTokens += it; ok() } ?: fail("fcm_token required")
            "ping.php" -> JSONObject().put("status", "ok").put("time", System.currentTimeMillis())
            else -> return 404 to fail("Not found")
        }
    }

    private fun login(req: JSONObject): JSONObject {
        val known = req.optString("domain").equals(DOMAIN, true) &&
            req.optString("username") == USERNAME && req.optString("password") == PASSWORD
        if (!known) return JSONObject().put("status", "error").put("message", "Invalid username or password")
        return JSONObject().put("status", "ok").put("user", JSONObject().put("api_token", issueToken())
            .put("username", USERNAME).put("id", USER_ID).put("account_name", "Demo Account")
            .put("account_domain", DOMAIN).put("role", "admin"))
    }

    private fun messagesAction(dev: Int, req: JSONObject): JSONObject {
        val sched = schedule.getValue(dev)
        val item = sched.firstOrNull { it.getInt("id") == req.optInt("message_id", -1) }
        return when (req.optString("action")) {
            "get_messages" -> if (req.has("message_id")) {
                val m = convs.getValue(dev).flatMap { it.msgs }.firstOrNull { it.getString("id") == req.optString("message_id") }
                if (m == null) fail("Message not found").put("messages", JSONArray()) else ok().put("messages", JSONArray().put(copy(m)))
            } else {
                val since = if (req.has("since_timestamp_ms")) req.getLong("since_timestamp_ms") else Long.MIN_VALUE
                ok().put("messages", JSONArray(find(dev, req.optString("recipient"))?.msgs.orEmpty()
                    .filter { it.getLong("timestamp_ms") >= since }.map(::copy)))
            }
            "send_message" -> {
                val to = req.optString("recipient")
                val text = req.optString("body")
                when {
                    !PHONE.matches(to) -> fail("Invalid recipient number: $to")
                    text.isBlank() -> fail("Message body is required")
                    else -> msg(to, false, text, System.currentTimeMillis(), "handset_sent", USERNAME).let { m ->
                        conv(dev, to, false).msgs += m
                        ok().put("id", m.getString("id")).put("status", m.getString("status"))
                    }
                }
            }
            "list_scheduled_messages" -> ok().put("scheduled", JSONArray(sched.map(::copy)))
            "update_scheduled_message" -> item?.let {
                if (req.has("body")) it.put("body", req.getString("body"))
                if (req.has("scheduled_for")) it.put("scheduled_for", req.getString("scheduled_for"))
                ok()
            } ?: fail("Scheduled message not found")
            "cancel_scheduled_message" -> if (item != null && sched.remove(item)) ok() else fail("Scheduled message not found")
            "mark_all_conversations_read" -> ok().also { convs.getValue(dev).forEach { it.unread = false } }
            else -> fail("Unknown action")
        }
    }

    // ── State helpers ──

    private fun find(dev: Int, number: String) = convs[dev]?.firstOrNull { it.number == number }

    /** The conversation with [number], started (named from the phonebook) when there is none yet. */
    private fun conv(dev: Int, number: String, unread: Boolean): Conv = find(dev, number)
        ?: Conv(number, phonebook[dev].orEmpty().firstOrNull { it.optString("number") == number }?.optString("name"), unread)
            .also { convs.getValue(dev) += it }

    private fun last(c: Conv) = c.msgs.maxByOrNull { it.getLong("timestamp_ms") }

    /** A conversation as conversations.php lists it: its last message, time, direction and status. */
    private fun summary(c: Conv): JSONObject {
        val m = last(c)
        return JSONObject().put("contact_number", c.number).put("contact_name", c.name)
            .put("last_message", m?.optString("body")).put("last_message_time", m?.getLong("timestamp_ms") ?: 0L)
            .put("last_direction", m?.optString("direction") ?: "incoming").put("last_status", m?.optString("status"))
            .put("is_unread", c.unread)
    }

    private fun msg(
        number: String, incoming: Boolean, body: String, ts: Long, status: String, by: String? = null, media: JSONArray? = null,
    ) = JSONObject().put("id", (nextId++).toString()).put("sender", if (incoming) number else "self")
        .put("recipient", if (incoming) "self" else number).put("body", body).put("type", if (media != null) "mms" else "sms")
        .put("direction", if (incoming) "incoming" else "outgoing").put("status", status).put("timestamp_ms", ts)
        .put("is_rcs", false).put("sent_by_username", by).put("media_items", media ?: JSONArray())

    private fun device(id: Int, name: String, prefix: String, battery: Int, charging: Boolean) = JSONObject()
        .put("id", id).put("name", name).put("status", "active").put("prefix", prefix).put("battery_level", battery)
        .put("charging", charging).put("device_model", "GW-$id").put("manufacturer", "Generic").put("app_version", "1.0")
        .put("last_seen", System.currentTimeMillis())

    private fun contact(number: String, name: String, company: String, tags: String) =
        JSONObject().put("number", number).put("name", name).put("company", company).put("tags", tags)

    private fun sched(id: Int, to: String, name: String?, body: String, at: String) = JSONObject().put("id", id).put("recipient", to)
        .put("contact_name", name).put("body", body).put("scheduled_for", at).put("type", "sms").put("scheduled_by", USERNAME)

    private fun branding() = JSONObject().put("primary_color", "#2E7D32").put("bubble_in", "#E8F5E9").put("bubble_out", "#C8E6C9")
        .put("accent_in", "#1B5E20").put("accent_out", "#33691E").put("font_in", "#212121").put("font_out", "#102027")

    private fun ok() = JSONObject().put("success", true)
    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)
    private fun copy(o: JSONObject) = JSONObject(o.toString())
}
