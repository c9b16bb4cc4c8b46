/*
 * Checks phone number conversion and the storage of a server MMS, and that resources resolve to
 * the expected values. The MMS test signs in, fetches a thread from the stub server and stores it
 * in the fresh database from AppTestBase. It then checks that the image moved to a file and that
 * re-inserted messages do not duplicate rows.
 */
package com.dalvodex.sms_c

import com.dalvodex.sms_c.api.ApiClient
import com.dalvodex.sms_c.api.ApiResult
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.ui.thread.toEntity
import com.dalvodex.sms_c.ui.thread.toModel
import com.dalvodex.sms_c.util.PhoneUtils
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DataAndResourcesTest : AppTestBase() {

    @Test
    fun phoneNumbersConvertWithEitherPrefixForm() {
        // Every assertion in the loop runs with and without the plus, so both prefix forms must
        // give the same results.
        for (prefix in listOf("+44", "44")) {
            assertEquals("07700900123", PhoneUtils.toLocalFormat("+447700900123", prefix))
            assertEquals("+447700900123", PhoneUtils.toE164("07700 900-123", prefix))
            assertEquals(listOf("07700900123", "+447700900123"), PhoneUtils.numberVariants("07700 900123", prefix))
        }
        // A number with another country code is left unchanged by the +44 prefix.
        assertEquals("+61411222333", PhoneUtils.toLocalFormat("+61411222333", "+44"))
        // A number starting with 00 comes back unchanged rather than having its leading 0
        // replaced.
        assertEquals("0044123", PhoneUtils.toE164("0044123", "+44"))
        // Spaces are stripped, and this short number gives a single variant with no E.164 form.
        assertEquals(listOf("077"), PhoneUtils.numberVariants("0 77", "+44"))
        // The literal text "null" as a contact name is not shown; the number is shown in local
        // form instead.
        assertEquals("07700900456", PhoneUtils.displayName("null", "+447700900456", "+44"))
    }

    @Test
    fun serverMmsIsStoredWithItsImageFileAndReadBack() = runBlocking {
        signIn()
        val token = SessionManager.getApiToken(app)!!
        // The stub's thread for device 1 and this number must hold exactly one message with media.
        val thread = (ApiClient.getMessages(token, 1, "+447700900123") as ApiResult.Success).data
        val mms = thread.single { it.mediaItems != null }
        assertTrue(mms.mediaItems!!.single().base64Data!!.isNotBlank())

        // toEntity receives the app context, and the asserts below show that the image ends up in
        // a file with no base64 kept in the row.
        db.messageDao().insert(mms.toEntity(1, "+447700900123", app))
        val stored = db.messageDao().getByServerId(mms.serverId)!!
        val item = stored.toModel().mediaItems!!.single()
        assertEquals("image/png", item.mimeType)
        assertEquals(null, item.base64Data)
        val file = File(item.localPath!!)
        assertTrue(file.name.endsWith(".png") && file.length() > 0)

        // the same server message stored again (a poll's 60 s overlap) stays one row
        db.messageDao().insertAll(thread.map { it.toEntity(1, "+447700900123", app) })
        db.messageDao().insert(mms.toEntity(1, "+447700900123", app))
        assertEquals(thread.size, db.messageDao().getThreadOnce(1, "+447700900123").size)
        assertEquals(thread.sortedBy { it.timestamp }.map { it.serverId },
            db.messageDao().getThreadOnce(1, "+447700900123").map { it.serverId })
    }

    @Test
    fun checkedInIdsResolveToTheirResources() {
        val res = app.resources
        assertEquals("com.dalvodex.sms_c:color/brand_primary", res.getResourceName(R.color.brand_primary))
        assertEquals("com.dalvodex.sms_c:id/toolbar", res.getResourceName(R.id.toolbar))
        assertEquals("com.dalvodex.sms_c:layout/item_message_outbound", res.getResourceName(R.layout.item_message_outbound))
        assertEquals("com.dalvodex.sms_c:style/Theme.SMSC", res.getResourceName(R.style.Theme_SMSC))
        assertEquals("No contacts found", app.getString(R.string.no_contacts_found))
        // The resource's colour equals this literal ARGB value, converted to Int.
        assertEquals(0xFF1565C0.toInt(), app.getColor(R.color.brand_primary))
    }
}
