package com.dalvodex.sms_c.ui.thread

import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalvodex.sms_c.api.ApiClient
import com.dalvodex.sms_c.api.ApiResult
import com.dalvodex.sms_c.api.MediaItem
import com.dalvodex.sms_c.api.Message
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.data.db.AppDatabase
import com.dalvodex.sms_c.data.db.MessageEntity
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * ThreadViewModel — stateful ViewModel for a single SMS/MMS conversation.
 *
 * Owns all thread state (messages, loading, send result, error).
 *
 * Call init(deviceId, contactNumber) before first use.
 */
class ThreadViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getInstance(application)

    private val _messages = MutableLiveData<List<Message>>()
    val messages: LiveData<List<Message>> = _messages

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _sendState = MutableLiveData<SendState>(SendState.Idle)
    val sendState: LiveData<SendState> = _sendState

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private var deviceId: Int = -1
    private var contactNumber: String = ""
    private var pollJob: Job? = null
    private var initialized = false

    // Tracks whether a full load has completed for this thread session
    private var initialLoadDone = false

    /**
     * Must be called before any other method.
     * Reloads the thread only when deviceId or contactNumber changes; polling is always restarted.
     */
    fun init(deviceId: Int, contactNumber: String) {
        // The separate initialized flag makes the first call always load, even if the arguments
        // happen to match the defaults of -1 and "".
        val isNewThread = !initialized ||
                this.deviceId != deviceId ||
                this.contactNumber != contactNumber
        this.deviceId = deviceId
        this.contactNumber = contactNumber
        initialized = true
        if (isNewThread) {
            initialLoadDone = false
            // If this thread has no cached rows, the previous list stays visible until fullLoad
            // replaces it.
            loadFromCache()
            fullLoad()
        }
        startPolling()
    }

    // ── Local DB ──────────────────────────────────────────────────────────────

    private fun loadFromCache() {
        viewModelScope.launch {
            val cached = db.messageDao().getLastN(deviceId, contactNumber, 200).reversed()
            if (cached.isNotEmpty()) {
                _messages.value = cached.map { it.toModel() }
            }
        }
    }

    // ── Full load — download the thread, wipe + replace local cache ───────────
    // Called when a thread is opened or switched, and until one full load has completed.

    private fun fullLoad() {
        // With no token nothing is fetched and loading stays unchanged; initialLoadDone stays
        // false, so each poll tries again.
        val token = SessionManager.getApiToken(getApplication()) ?: return
        _loading.value = true
        viewModelScope.launch {
            when (val result = ApiClient.getMessages(token, deviceId, contactNumber)) {
                is ApiResult.Success -> {
                    _loading.value = false
                    // The delete and insert make the cache mirror the server copy of the thread.
                    // On error the old cache is kept.
                    db.messageDao().deleteThread(deviceId, contactNumber)
                    db.messageDao().insertAll(result.data.map {
                        it.toEntity(deviceId, contactNumber, getApplication())
                    })
                }
                is ApiResult.Error -> {
                    _loading.value = false
                    _error.value = result.message
                    // Returning before initialLoadDone is set keeps polling on full loads until
                    // one succeeds.
                    return@launch
                }
            }
            // Re-reading from the database caps the list at the last 200 rows, the same as the
            // cache view.
            _messages.value = db.messageDao().getLastN(deviceId, contactNumber, 200).reversed().map { it.toModel() }
            db.conversationDao().markRead(deviceId, contactNumber)
            ApiClient.markConversationRead(token, deviceId, contactNumber)
            initialLoadDone = true
        }
    }

    // ── Incremental load — fetch only messages newer than the last cached one ─
    // Used for send confirmations and background refreshes after the initial load.

    private fun incrementalLoad() {
        val token = SessionManager.getApiToken(getApplication()) ?: return
        viewModelScope.launch {
            val lastTs = db.messageDao().getLastTimestamp(deviceId, contactNumber)
            // Start 60s before the last cached message
            val afterDate = lastTs?.let { maxOf(0L, it - 60_000L) }
            when (val result = ApiClient.getMessages(token, deviceId, contactNumber, afterDate)) {
                is ApiResult.Success -> {
                    // An empty result leaves both the cache and the list untouched.
                    if (result.data.isNotEmpty()) {
                        db.messageDao().insertAll(result.data.map {
                            it.toEntity(deviceId, contactNumber, getApplication())
                        })
                        _messages.value = db.messageDao().getLastN(deviceId, contactNumber, 200).reversed().map { it.toModel() }
                    }
                }
                is ApiResult.Error -> _error.value = result.message
            }
        }
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /** Uses incremental fetch once the initial full load has completed. */
    fun loadMessages(showLoading: Boolean = true) {
        // If we haven't loaded initially yet, do a full load
        if (!initialLoadDone) {
            fullLoad()
        } else {
            incrementalLoad()
        }
    }

    /**
     * Sends a message and emits a SendState for the observer to react to.
     * On success, waits briefly and then fetches only messages after the last cached one.
     */
    fun sendMessage(body: String) {
        if (body.isBlank()) return
        val token = SessionManager.getApiToken(getApplication()) ?: return
        _sendState.value = SendState.Sending
        viewModelScope.launch {
            when (val result = ApiClient.sendMessage(token, deviceId, contactNumber, body.trim())) {
                is ApiResult.Success -> {
                    _sendState.value = SendState.Sent
                    // This keeps Sent visible for 800 ms before the refresh.
                    delay(800)
                    // incrementalLoad starts its own coroutine, so Idle is set before that fetch
                    // finishes.
                    incrementalLoad()
                    _sendState.value = SendState.Idle
                }
                is ApiResult.Error -> {
                    _sendState.value = SendState.Error(result.message)
                }
            }
        }
    }

    /**
     * Polls every 8 seconds: incremental fetch after the initial load, full load until then.
     * Restarted on each init() call.
     */
    private fun startPolling() {
        // Cancelling first keeps a single poll loop per ViewModel across repeated init() calls.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The first poll runs 8 s after start, not immediately.
                delay(8_000)
                if (initialLoadDone) {
                    incrementalLoad()
                } else {
                    fullLoad()
                }
            }
        }
    }

    fun stopPolling() { pollJob?.cancel() }

    fun clearError() { _error.value = null }

    fun resetSendState() { _sendState.value = SendState.Idle }
}

// ── Entity → API Model ────────────────────────────────────────────────────────

fun MessageEntity.toModel() = Message(
    serverId        = serverId,
    sender          = sender,
    recipient       = recipient,
    body            = body,
    type            = type,
    direction       = direction,
    status          = status,
    timestamp       = timestamp,
    mediaItems      = mediaJsonToItems(mediaJson),
    isRcs           = isRcs,
    sentByUsername  = sentByUsername
)

private fun mediaJsonToItems(json: String?): List<MediaItem>? {
    if (json.isNullOrBlank()) return null
    return try {
        val arr = JSONArray(json)
        if (arr.length() == 0) null
        else (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            MediaItem(
                mediaId    = obj.optInt("mediaId", 0),
                mimeType   = obj.optString("mimeType", "application/octet-stream"),
                filename   = obj.optString("filename").takeIf { it.isNotBlank() },
                base64Data = null,
                localPath  = obj.optString("localPath").takeIf { it.isNotBlank() }
            )
        }
    } catch (_: Exception) { null }
}

// ── API Model → Entity ────────────────────────────────────────────────────────

fun Message.toEntity(deviceId: Int, contactNumber: String, app: Application): MessageEntity {
    val localMediaJson = mediaItemsToJson(mediaItems, app)
    return MessageEntity(
        serverId       = serverId,
        deviceId       = deviceId,
        contactNumber  = contactNumber,
        sender         = sender,
        recipient      = recipient,
        body           = body,
        type           = type,
        direction      = direction,
        status         = status,
        timestamp      = timestamp,
        mediaJson      = localMediaJson,
        isRcs          = isRcs,
        sentByUsername = sentByUsername
    )
}

/**
 * Converts MediaItem list to JSON for Room storage.
 * Writes media to app storage and records the local file path
 * instead of storing raw base64 in the database.
 */
private fun mediaItemsToJson(items: List<MediaItem>?, app: Application): String? {
    if (items.isNullOrEmpty()) return null
    val arr = JSONArray()
    items.forEach { item ->
        val localPath = resolveLocalPath(item, app)
        arr.put(JSONObject().apply {
            put("mediaId",  item.mediaId)
            put("mimeType", item.mimeType)
            put("filename", item.filename ?: "")
            put("localPath", localPath ?: "")
        })
    }
    return arr.toString()
}

/**
 * Returns the local file path for a MediaItem.
 * - If the item already has a localPath, use it directly.
 * - If it has base64Data, write it to storage and return the path.
 * - Returns null if neither is available.
 */
private fun resolveLocalPath(item: MediaItem, app: Application): String? {
    // Already on disk
    if (!item.localPath.isNullOrBlank()) return item.localPath

    // base64Data present, write to storage
    val b64 = item.base64Data?.takeIf { it.isNotBlank() } ?: return null
    return try {
        val ext  = item.mimeType.substringAfter("/").replace("+xml", "").take(10)
            .let { if (it == "jpeg") "jpg" else it }
        val dir  = app.getExternalFilesDir("media") ?: app.filesDir.resolve("media")
        dir.mkdirs()
        val file = File(dir, "media_${item.mediaId}.$ext")
        if (!file.exists()) {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            file.writeBytes(bytes)
        }
        file.absolutePath
    } catch (_: Exception) { null }
}
