package com.dalvodex.sms_c.ui.thread

import android.app.Application
import android.util.Base64
import com.dalvodex.sms_c.api.MediaItem
import com.dalvodex.sms_c.api.Message
import com.dalvodex.sms_c.data.db.MessageEntity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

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
