package com.dalvodex.sms_c

import com.dalvodex.sms_c.api.ApiClient
import com.dalvodex.sms_c.api.ApiConfig
import com.dalvodex.sms_c.api.ApiResult
import com.dalvodex.sms_c.testing.StubApiServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StubScratchTest {
    private lateinit var server: StubApiServer

    @Before fun up() { server = StubApiServer(); System.setProperty(ApiConfig.BASE_URL_PROPERTY, server.baseUrl) }
    @After fun down() = server.close()

    private fun <T> ok(r: ApiResult<T>): T = (r as? ApiResult.Success)?.data ?: error("not success: $r")

    @Test fun everything() = runBlocking {
        val bad = ApiClient.login("demo.example", "alice", "nope")
        assertFalse(bad.success); assertEquals("Invalid username or password", bad.errorMessage)
        val login = ApiClient.login("demo.example", "alice", "secret123")
        assertTrue(login.success); val t = login.apiToken!!
        assertEquals(7, login.userId); assertEquals("Demo Account", login.accountName); assertEquals("admin", login.role)
        assertEquals("demo.example", login.accountDomain); assertEquals("alice", login.username)
        assertTrue(server.isTokenValid(t))
        val br = ApiClient.fetchBranding("demo.example")!!
        assertEquals("#2E7D32", br.getJSONObject("branding").getString("primary_color"))
        assertFalse(ApiClient.fetchBranding("x.example")!!.optBoolean("success"))
        assertTrue(ApiClient.ping(t))
        // unauthorized
        assertTrue(ApiClient.getDevices("bogus") is ApiResult.Error)
        val raw = OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "devices.php").post("{}".toRequestBody()).build()).execute()
        assertEquals(401, raw.code); assertTrue(raw.body!!.string().contains("Unauthorized"))

        val devs = ok(ApiClient.getDevices(t))
        assertEquals(listOf(1, 2), devs.map { it.id }); assertEquals("+44", devs[0].countryPrefix)
        assertEquals(85, devs[0].batteryLevel); assertEquals(true, devs[1].charging); assertEquals("Field Phone", devs[1].name)

        val convs = ok(ApiClient.getConversations(t, 1))
        println(convs)
        assertEquals("+447700900123", convs[0].contactNumber); assertEquals("Bob Smith", convs[0].contactName)
        assertTrue(convs[0].isUnread); assertNull(convs[1].contactName); assertFalse(convs[1].isUnread)
        assertEquals("Carol Jones", ok(ApiClient.getConversations(t, 2)).single().contactName)

        val msgs = ok(ApiClient.getMessages(t, 1, "+447700900123"))
        assertTrue(msgs.size >= 3); assertTrue(msgs.any { it.direction == "outgoing" })
        val mms = msgs.single { !it.mediaItems.isNullOrEmpty() }.mediaItems!!.single()
        assertEquals(501, mms.mediaId); assertEquals("image/png", mms.mimeType)
        val png = android.util.Base64.decode(mms.base64Data, android.util.Base64.DEFAULT)
        assertEquals(0x89.toByte(), png[0]); assertNotNull(javax.imageio.ImageIO.read(png.inputStream()))
        val since = msgs[2].timestamp
        assertEquals(msgs.size - 2, ok(ApiClient.getMessages(t, 1, "+447700900123", since)).size)
        assertEquals(msgs[1], ok(ApiClient.getMessageById(t, 1, msgs[1].serverId)))
        assertTrue(ApiClient.getMessageById(t, 1, "999999") is ApiResult.Error)

        assertTrue(ApiClient.markConversationRead(t, 1, "+447700900123")); assertFalse(server.isUnread(1, "+447700900123"))
        assertTrue(server.isUnread(2, "+61411222333")); assertTrue(ApiClient.markAllConversationsRead(t, 2)); assertFalse(server.isUnread(2, "+61411222333"))

        val refused = ApiClient.sendMessage(t, 1, "not a number", "hi")
        assertTrue(refused is ApiResult.Error); println((refused as ApiResult.Error).message)
        val id = ok(ApiClient.sendMessage(t, 1, "+447700900456", "Hello there"))
        val sent = server.messages(1, "+447700900456").last()
        assertEquals(id, sent.getString("id")); assertEquals("alice", sent.getString("sent_by_username"))
        val c456 = ok(ApiClient.getConversations(t, 1)).first()
        assertEquals("+447700900456", c456.contactNumber); assertEquals("Hello there", c456.lastMessage); assertEquals("outgoing", c456.lastDirection)
        val newId = ok(ApiClient.sendMessage(t, 1, "07700900789", "Hi Dave"))
        assertEquals("Dave Brown", ok(ApiClient.getConversations(t, 1)).first().contactName)

        val inc = server.addIncoming(1, "+447700900123", "ping?")
        assertTrue(server.isUnread(1, "+447700900123"))
        assertEquals("ping?", ok(ApiClient.getMessageById(t, 1, inc)).body)

        assertEquals(listOf("Dave Brown"), ok(ApiClient.searchPhonebook(t, 1, "brown")).map { it.name })
        assertEquals(listOf("Bob Smith"), ok(ApiClient.searchPhonebook(t, 1, "ACME")).map { it.name })
        assertEquals(2, ok(ApiClient.searchPhonebook(t, 1, "0770")).size)
        assertTrue(ok(ApiClient.searchPhonebook(t, 2, "bob")).isEmpty())
        val bob = ApiClient.lookupContact(t, 1, "+447700900123")!!
        assertEquals("Acme Ltd", bob.company); assertEquals("vip,client", bob.tags)
        assertNull(ApiClient.lookupContact(t, 1, "+447700900999"))

        val sch = ApiClient.listScheduledMessages(t, 1, "Office Phone")
        assertEquals(listOf(11, 12), sch.map { it.id }); assertEquals("Bob Smith", sch[0].contactName); assertNull(sch[1].contactName)
        assertTrue(ApiClient.updateScheduledMessage(t, 1, 12, "Changed", null))
        assertEquals("Changed", server.scheduled(1)[1].getString("body")); assertEquals("2099-06-01 10:00:00", server.scheduled(1)[1].getString("scheduled_for"))
        assertTrue(ApiClient.updateScheduledMessage(t, 1, 12, null, "2099-07-01 10:00:00"))
        assertEquals("2099-07-01 10:00:00", ApiClient.listScheduledMessages(t, 1, "x")[1].scheduledFor)
        assertTrue(ApiClient.cancelScheduledMessage(t, 2, 21)); assertTrue(server.scheduled(2).isEmpty())
        assertFalse(ApiClient.cancelScheduledMessage(t, 2, 21))

        assertTrue(ApiClient.registerClientFcmToken(t, "fcm-abc")); assertEquals(listOf("fcm-abc"), server.registeredFcmTokens)
        val t2 = server.issueToken(); assertTrue(ok(ApiClient.getDevices(t2)).isNotEmpty())
        assertTrue(ApiClient.logout(t)); assertFalse(server.isTokenValid(t))
        assertTrue(ApiClient.getDevices(t) is ApiResult.Error)
        assertFalse(ApiClient.ping(t))
        Unit
    }
}
