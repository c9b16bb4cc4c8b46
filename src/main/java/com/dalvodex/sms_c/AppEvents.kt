package com.dalvodex.sms_c

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * In-process event bus for app-wide signals.
 *
 *   • newMessageReceived — a new message arrived for the contained device_id.
 */
object AppEvents {
    /** Carries the device_id of the device that received the new message. */
    private val _newMessageReceived = MutableSharedFlow<Int>(extraBufferCapacity = 8)
    val newMessageReceived: SharedFlow<Int> = _newMessageReceived.asSharedFlow()

    /**
     * Does not suspend. With no collector the id is dropped, and if 8 ids are already buffered,
     * tryEmit returns false and this one is lost.
     */
    fun postNewMessage(deviceId: Int) { _newMessageReceived.tryEmit(deviceId) }
}
