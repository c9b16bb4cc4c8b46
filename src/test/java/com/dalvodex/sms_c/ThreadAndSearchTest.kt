/*
 * Exercises the thread, new-message and local search screens against server and the Room database.
 * Each activity opens with device_id 1 and the +44 country prefix, the test drives its fields and
 * buttons, and it compares the rows shown with what server holds. The thread tests check read
 * state, media handling, sending and refusal toasts. The new-message tests check how typed or
 * picked recipients become +44 numbers. The search test copies server messages into Room first,
 * since search reads only the local table.
 */
package com.dalvodex.sms_c

import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dalvodex.sms_c.data.db.ConversationEntity
import com.dalvodex.sms_c.data.db.MessageEntity
import com.dalvodex.sms_c.ui.search.SearchActivity
import com.dalvodex.sms_c.ui.thread.NewMessageActivity
import com.dalvodex.sms_c.ui.thread.ThreadActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 6-9: thread, sending in it, new message, local search. */
class ThreadAndSearchTest : AppTestBase() {
    private val bob = "+447700900123"
    /**
     * The server thread for this number starts with two messages, which the send and blank-input
     * tests count on.
     */
    private val other = "+447700900456"

    /**
     * Every thread opened here is on device 1 with prefix +44.
     */
    private fun threadIntent(number: String) = Intent(app, ThreadActivity::class.java)
        .putExtra("device_id", 1).putExtra("contact_number", number).putExtra("country_prefix", "+44")

    /** The views of the rows the list now holds, after a layout pass. */
    private fun RecyclerView.rows(): List<View> {
        measure(0, 0); layout(0, 0, 1080, 1920)
        // Holders not bound after the 1080x1920 layout are dropped by mapNotNull, and a null
        // adapter gives an empty list.
        return (0 until (adapter?.itemCount ?: 0)).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun RecyclerView.texts(id: Int) = rows().map { it.findViewById<TextView>(id).text.toString() }

    private fun conversation(number: String, name: String?, unread: Boolean) = runBlocking {
        // Stores one conversation row on device 1 with the given name and unread flag; the other
        // values are fixed.
        db.conversationDao().insert(ConversationEntity(0, 1, number, name, null, 0L, "incoming", null, unread))
    }

    @Test
    fun openingAThreadShowsTheServerMessagesInOrderWithTheImageAndMarksItRead() {
        signIn()
        conversation(bob, "Bob Smith", unread = true)
        val a = open(ThreadActivity::class.java, threadIntent(bob))
        val rv = a.findViewById<RecyclerView>(R.id.recycler_messages)
        val served = server.messages(1, bob)
        // Waits for every served message to show and for the thread to be marked read, both on the
        // server and in the local conversation row, since these land at different times.
        awaitMain {
            rv.adapter?.itemCount == served.size && !server.isUnread(1, bob) &&
                runBlocking { db.conversationDao().get(1, bob)?.isUnread } == false
        }
        val rows = rv.rows()
        assertEquals(served.map { it.getString("body") }, rows.map { it.findViewById<TextView>(R.id.tv_body).text.toString() })
        // Inbound bubbles carry tv_time, outbound ones the footer with the sender and status.
        served.zip(rows).forEach { (m, row) ->
            val incoming = m.getString("direction") == "incoming"
            // Only outbound rows have tv_footer, so a null lookup marks an incoming row.
            assertEquals(incoming, row.findViewById<View>(R.id.tv_footer) == null)
        }
        val mms = served.indexOfFirst { it.getString("type") == "mms" }
        val image = rows[mms].findViewById<ImageView>(R.id.iv_media)
        assertEquals(View.VISIBLE, image.visibility)
        assertTrue(image.drawable != null)
        val stored = runBlocking { db.messageDao().getThreadOnce(1, bob) }.single { it.type == "mms" }
        // The MMS's first media entry must point at a non-empty local file, which shows the image
        // was downloaded.
        assertTrue(File(JSONArray(stored.mediaJson).getJSONObject(0).getString("localPath")).length() > 0)

        // The image's dialog: "Save to device" stores it through MediaStore, "Open" offers a viewer.
        fun pick(which: Int) {
            image.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, which.toLong())
        }
        pick(1)
        assertEquals("Saved to device", ShadowToast.getTextOfLatestToast())
        // Saving inserts exactly one MediaStore row named plan.png through the content resolver.
        assertEquals("plan.png", shadowOf(app.contentResolver).insertStatements.single()
            .contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        pick(0)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The viewer gets a content URI from the app's FileProvider, not a file path, along with
        // the image's MIME type.
        assertEquals("content://com.dalvodex.sms_c.fileprovider/media/plan.png", view.data.toString())
        assertEquals("image/png", view.type)
    }

    @Test
    fun sendingAddsTheMessageAndClearsTheFieldWhileBlankTextSendsNothing() {
        signIn()
        val a = open(ThreadActivity::class.java, threadIntent(other))
        val rv = a.findViewById<RecyclerView>(R.id.recycler_messages)
        val field = a.findViewById<EditText>(R.id.et_message)
        val send = a.findViewById<View>(R.id.btn_send)
        awaitMain { rv.adapter?.itemCount == 2 }
        field.setText("   ")
        send.performClick()
        assertTrue(send.isEnabled)
        field.setText("Can I change the delivery address?")
        send.performClick()
        // Three rows means the two served messages plus this one, so the blank send added nothing.
        awaitMain { rv.texts(R.id.tv_body) == server.messages(1, other).map { it.getString("body") } && rv.adapter?.itemCount == 3 }
        assertEquals("Can I change the delivery address?", server.messages(1, other).last().getString("body"))
        // The field clears only after a successful send.
        assertEquals("", field.text.toString())
        // A blank text reaching the server would have come back refused, as a toast.
        assertFalse(ShadowToast.showedToast("Message body is required"))
    }

    @Test
    fun aRefusedSendShowsTheServerMessageAndKeepsTheText() {
        signIn()
        // The stand-in refuses a recipient that is not a phone number.
        val a = open(ThreadActivity::class.java, threadIntent("12"))
        val field = a.findViewById<EditText>(R.id.et_message)
        field.setText("Hello")
        a.findViewById<View>(R.id.btn_send).performClick()
        // The toast carries the server's own refusal text.
        awaitMain { ShadowToast.showedToast("Invalid recipient number: 12") }
        // A refused send keeps the typed text and re-enables the button.
        assertEquals("Hello", field.text.toString())
        assertTrue(a.findViewById<View>(R.id.btn_send).isEnabled)
    }

    private fun newMessage() = open(NewMessageActivity::class.java,
        Intent(app, NewMessageActivity::class.java).putExtra("device_id", 1).putExtra("country_prefix", "+44"))

    @Test
    fun aNewMessageToATypedLocalNumberOrAPickedSuggestionGoesToThePrefixedNumberAndOpensItsThread() {
        signIn()
        var a = newMessage()
        // Spaces and the dash are stripped and the leading 0 is replaced by +44, so 07700 900-456
        // becomes +447700900456, the other number.
        a.findViewById<EditText>(R.id.et_recipient).setText("07700 900-456")
        a.findViewById<EditText>(R.id.et_message).setText("Parcel update")
        a.findViewById<View>(R.id.btn_send).performClick()
        awaitMain { shadowOf(a).peekNextStartedActivity() != null }
        var started = shadowOf(a).nextStartedActivity
        assertEquals(ThreadActivity::class.java.name, started.component?.className)
        assertEquals(other, started.getStringExtra("contact_number"))
        assertEquals("Parcel update", server.messages(1, other).last().getString("body"))

        a = newMessage()
        // Dave's phonebook number is stored in local form
        a.findViewById<EditText>(R.id.et_recipient).setText("Dave")
        val suggestions = a.findViewById<RecyclerView>(R.id.recycler_suggestions)
        // Typing a name shows phonebook suggestions, and only Dave Brown matches "Dave".
        awaitMain { suggestions.visibility == View.VISIBLE && suggestions.texts(R.id.tv_name) == listOf("Dave Brown") }
        suggestions.rows()[0].performClick()
        assertEquals(View.GONE, suggestions.visibility)
        a.findViewById<EditText>(R.id.et_message).setText("See you Thursday")
        a.findViewById<View>(R.id.btn_send).performClick()
        awaitMain { shadowOf(a).peekNextStartedActivity() != null }
        started = shadowOf(a).nextStartedActivity
        // The phonebook's local 07700900789 is sent to and opened as +447700900789, with the
        // contact name passed along.
        assertEquals("+447700900789", started.getStringExtra("contact_number"))
        assertEquals("Dave Brown", started.getStringExtra("contact_name"))
        assertEquals("See you Thursday", server.messages(1, "+447700900789").last().getString("body"))
    }

    @Test
    fun aNewMessageWithABlankRecipientOrMessageShowsItsToastAndSendsNothing() {
        signIn()
        val a = newMessage()
        a.findViewById<EditText>(R.id.et_message).setText("Hi")
        a.findViewById<View>(R.id.btn_send).performClick()
        // The recipient is checked first, so a filled message with no recipient gives this toast.
        assertEquals("Please enter a recipient", ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.et_recipient).setText("07700900456")
        a.findViewById<EditText>(R.id.et_message).setText("  ")
        a.findViewById<View>(R.id.btn_send).performClick()
        // A whitespace-only message counts as blank.
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        // Still the two original messages, so neither attempt reached the server.
        assertEquals(2, server.messages(1, other).size)
    }

    @Test
    fun searchFindsMessagesByBodyLocalNumberAndContactNameAndOpensTheThread() {
        signIn()
        conversation(bob, "Bob Smith", unread = false)
        conversation(other, null, unread = false)
        runBlocking {
            // Every server message for both numbers is copied into Room, keeping server ids,
            // timestamps and status, so the search has local rows to read.
            db.messageDao().insertAll(listOf(bob, other).flatMap { n ->
                server.messages(1, n).map { m ->
                    MessageEntity(0, m.getString("id"), 1, n, m.getString("sender"), m.getString("recipient"),
                        m.getString("body"), m.getString("type"), m.getString("direction"), m.getString("status"),
                        m.getLong("timestamp_ms"), null)
                }
            })
        }
        val a = open(SearchActivity::class.java, Intent(app, SearchActivity::class.java)
            .putExtra("device_id", 1).putExtra("country_prefix", "+44"))
        val query = a.findViewById<EditText>(R.id.et_search)
        val rv = a.findViewById<RecyclerView>(R.id.recycler_results)

        query.setText("shipped")
        awaitMain { rv.texts(R.id.tv_snippet) == listOf("Your order has shipped") }
        // The other number has no contact name, so the name column shows it in local form, and an
        // outgoing message reads "Sent".
        assertEquals(listOf("07700900456"), rv.texts(R.id.tv_name))
        assertEquals(listOf("Sent"), rv.texts(R.id.tv_direction))

        // A local-form query with a space still matches both of that number's messages, so number
        // queries are normalised before matching.
        query.setText("07700 900456")
        awaitMain { rv.texts(R.id.tv_snippet).toSet() == setOf("Your order has shipped", "Thanks!") }

        query.setText("smith")
        // A contact-name match returns every one of Bob's messages, newest first.
        val bobs = server.messages(1, bob).sortedByDescending { it.getLong("timestamp_ms") }.map { it.getString("body") }
        awaitMain { rv.texts(R.id.tv_snippet) == bobs }
        assertEquals(setOf("Bob Smith"), rv.texts(R.id.tv_name).toSet())
        // The first row is Bob's newest message; opening it passes the device, number and name.
        rv.rows()[0].performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(ThreadActivity::class.java.name, started.component?.className)
        assertEquals(bob, started.getStringExtra("contact_number"))
        assertEquals("Bob Smith", started.getStringExtra("contact_name"))
        assertEquals(1, started.getIntExtra("device_id", -1))

        query.setText("b")
        // A one-letter query gives no results and shows the hint, not the no-results text.
        awaitMain { rv.adapter?.itemCount == 0 }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_hint).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_empty).visibility)
    }
}
