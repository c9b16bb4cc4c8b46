/*
 * Handles Firebase Cloud Messaging callbacks for the app. A refreshed token is saved through
 * SessionManager and, when an API token is already stored, registered with the server. Data
 * messages are routed by their "action" key to one of two handlers. One builds the message from
 * the push payload, and the other downloads it from the server first. Each handler skips server
 * ids already in the local Room database, then inserts the row, announces it through AppEvents,
 * resolves a display name and posts a notification, all inside coroutines on one shared IO scope.
 */
package com.dalvodex.sms_c.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dalvodex.sms_c.AppEvents
import com.dalvodex.sms_c.api.ApiClient
import com.dalvodex.sms_c.api.ApiResult
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.data.db.AppDatabase
import com.dalvodex.sms_c.data.db.ContactEntity
import com.dalvodex.sms_c.data.db.MessageEntity
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class FCMService : FirebaseMessagingService() {

    private val TAG   = "SMS-C FCMService"
    /**
     * SupervisorJob lets one launched coroutine fail without cancelling the others on this scope,
     * so a bad push does not stop later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("FCMService"))

    override fun onNewToken(token: String) {
        // Only the first 10 characters of the token are logged.
        Log.d(TAG, "New FCM token: ${token.take(10)}...")
        SessionManager.saveFcmToken(applicationContext, token)

        val apiToken = SessionManager.getApiToken(applicationContext)
        // The token was already saved above, so it is kept locally even when registration cannot
        // happen yet.
        if (!apiToken.isNullOrBlank()) {
            Log.d(TAG, "API token present — registering FCM token with server")
            scope.launch {
                // The registration result is only logged; nothing here retries a failed call.
                val ok = ApiClient.registerClientFcmToken(apiToken, token)
                Log.d(TAG, "FCM token registration result: $ok")
            }
        } else {
            Log.w(TAG, "No API token stored yet — FCM token saved locally, will register on next login")
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data   = remoteMessage.data
        val action = data["action"]
        Log.d(TAG, "FCM received: action=$action")

        // A missing or unrecognised action matches no branch and the push is ignored.
        when (action) {
            "new_message"          -> handleNewMessage(data)
            "new_message_download" -> handleNewMessageDownload(data)
        }
    }

    // ── Incoming message pushed with its full content ─────────────────────────
    // Payload includes: device_id, message_id, sender, body, timestamp, type
    // We insert into local Room DB then show notification.

    private fun handleNewMessage(data: Map<String, String>) {
        // A missing or non-numeric device_id, or a missing message_id, sender or body, drops the
        // push silently. A missing or unparsable timestamp falls back to the current time, and
        // type defaults to "sms".
        val deviceId      = data["device_id"]?.toIntOrNull() ?: return
        val messageId     = data["message_id"] ?: return
        val contactNumber = data["sender"] ?: return
        val body          = data["body"] ?: return
        val timestamp     = data["timestamp"]?.toLongOrNull() ?: System.currentTimeMillis()
        val type          = data["type"] ?: "sms"

        // The sender doubles as the contact number.
        val entity = MessageEntity(
            0L,
            messageId,
            deviceId,
            contactNumber,
            contactNumber,
            "self",
            body,
            type,
            "incoming",
            "received",
            timestamp,
            null,
        )

        scope.launch {
            try {
                val db = AppDatabase.getInstance(applicationContext)

                // Guard: skip if this message is already in the local DB
                val existing = db.messageDao().getByServerId(messageId)
                Log.d(TAG, "handleNewMessage: messageId=$messageId existing=${existing != null}")
                // A push for a message that is already stored, for example one delivered twice,
                // creates neither a second row nor a second notification.
                if (existing != null) {
                    Log.w(TAG, "handleNewMessage: skipped notification — message $messageId already in local DB")
                    return@launch
                }

                // Persist locally
                Log.d(TAG, "Inserting message $messageId into local DB")
                db.messageDao().insert(entity)
                Log.d(TAG, "Insert done, posting app event")

                // This event is posted right after the insert and before name resolution, which
                // may wait on the network.
                AppEvents.postNewMessage(deviceId)

                // Resolve contact name from local DB, then fall back to API lookup for unknown numbers
                val device = db.deviceDao().getById(deviceId)
                // An unknown device gives an empty prefix, which turns off the local-format
                // fallback in resolveContactName.
                val countryPrefix = device?.countryPrefix ?: ""
                val contactName = resolveContactName(db, deviceId, contactNumber, countryPrefix)

                Log.d(TAG, "Posting notification for $contactNumber (name=$contactName, prefix=$countryPrefix)")
                NotificationHelper.showNewMessageNotification(
                    context       = applicationContext,
                    deviceId      = deviceId,
                    sender        = contactNumber,
                    contactName   = contactName,
                    body          = body,
                    countryPrefix = countryPrefix,
                )
            } catch (e: Exception) {
                // The catch covers database, lookup and notification errors, so they are logged
                // instead of ending the coroutine with an exception.
                Log.e(TAG, "handleNewMessage: exception in coroutine — ${e::class.simpleName}: ${e.message}", e)
            }
        }
    }

    // ── Message must be downloaded from the server, then shown as a notification ──
    // Payload includes: device_id, message_id

    private fun handleNewMessageDownload(data: Map<String, String>) {
        val deviceId  = data["device_id"]?.toIntOrNull() ?: return
        val messageId = data["message_id"] ?: return
        // Without a stored API token the message cannot be downloaded, so the push is dropped.
        val token     = SessionManager.getApiToken(applicationContext) ?: return

        scope.launch {
            // On an Error result the failure is logged and the coroutine ends before anything is
            // written.
            val message = when (val result = ApiClient.getMessageById(token, deviceId, messageId)) {
                is ApiResult.Success -> result.data
                is ApiResult.Error   -> {
                    Log.e(TAG, "Failed to download message $messageId: ${result.message}")
                    return@launch
                }
            }

            val sender = message.sender
            val db = AppDatabase.getInstance(applicationContext)
            // The duplicate check runs after the download, so a repeated push still costs one
            // request but adds no row.
            val existing = db.messageDao().getByServerId(messageId)
            if (existing != null) return@launch

            // Both the contact number and the sender come from message.sender; direction is fixed
            // to "incoming", while status and the RCS flag come from the server.
            val local = MessageEntity(
                0L,
                message.serverId,
                deviceId,
                sender,
                message.sender,
                message.recipient,
                message.body,
                message.type,
                "incoming",
                message.status,
                message.timestamp,
                null,
                message.isRcs,
            )
            db.messageDao().insert(local)
            AppEvents.postNewMessage(deviceId)

            // Resolve contact name
            val device = db.deviceDao().getById(deviceId)
            val countryPrefix = device?.countryPrefix ?: ""
            val contactName = resolveContactName(db, deviceId, sender, countryPrefix)

            // A blank body shows the type in brackets instead, so a body-less message of type
            // "mms" reads "[MMS]".
            val notifBody = if (message.body.isNotBlank()) message.body else "[${message.type.uppercase()}]"
            NotificationHelper.showNewMessageNotification(
                context       = applicationContext,
                deviceId      = deviceId,
                sender        = sender,
                contactName   = contactName,
                body          = notifBody,
                countryPrefix = countryPrefix,
            )
        }
    }

    // ── Resolve contact name: local DB → server API → local-format fallback ──────

    private suspend fun resolveContactName(
        db: AppDatabase,
        deviceId: Int,
        contactNumber: String,
        countryPrefix: String,
    ): String? {
        // Each step returns the first non-blank name it finds, so later steps, including network
        // calls, run only when earlier ones fail.
        val userId = SessionManager.getUserId(applicationContext)
        // 1. Local DB — fast path
        db.contactDao().getByNumber(userId, contactNumber)?.name
            ?.takeIf { it.isNotBlank() }?.let { return it }

        // 2. Server lookups need an API token
        val token = SessionManager.getApiToken(applicationContext) ?: return null

        // 3. API lookup with original format
        val server = ApiClient.lookupContact(token, deviceId, contactNumber)
        if (server != null && !server.name.isNullOrBlank()) {
            // The server result is cached under contactNumber, so the next lookup for this number
            // succeeds in step 1 without a request.
            db.contactDao().insert(ContactEntity(0L, userId, contactNumber, server.name, server.company, null))
            return server.name
        }

        // 4. Try local format (e.g. 0411 222 333) if we have a country prefix
        if (countryPrefix.isNotBlank()) {
            // A stored prefix of "61" or "+61" becomes "+61". A contact number of "+61411222333"
            // then yields the local form "0411222333".
            val prefix = "+${countryPrefix.trimStart('+')}"
            if (contactNumber.startsWith(prefix)) {
                val local = "0${contactNumber.removePrefix(prefix)}"

                db.contactDao().getByNumber(userId, local)?.name
                    ?.takeIf { it.isNotBlank() }?.let { return it }

                val localServer = ApiClient.lookupContact(token, deviceId, local)
                if (localServer != null && !localServer.name.isNullOrBlank()) {
                    // The name is stored under the original international number, not the local
                    // form, so step 1 finds it next time.
                    db.contactDao().insert(ContactEntity(0L, userId, contactNumber, localServer.name, localServer.company, null))
                    return localServer.name
                }
            }
        }

        // When no step finds a name, null is passed on as the notification's contactName.
        return null
    }
}
