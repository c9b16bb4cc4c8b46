package com.dalvodex.sms_c.ui.thread

/**
 * Result of a send in a thread, as ThreadViewModel emits it and ThreadActivity reacts to it.
 */
sealed class SendState {
    object Idle : SendState()
    object Sending : SendState()
    object Sent : SendState()
    data class Error(val message: String) : SendState()
}
