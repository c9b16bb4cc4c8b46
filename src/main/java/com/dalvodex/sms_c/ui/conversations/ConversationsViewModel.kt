package com.dalvodex.sms_c.ui.conversations

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope
import com.dalvodex.sms_c.AppEvents
import com.dalvodex.sms_c.api.ApiClient
import com.dalvodex.sms_c.api.ApiResult
import com.dalvodex.sms_c.api.Conversation
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.data.db.AppDatabase
import com.dalvodex.sms_c.data.db.ConversationEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The selected phone's conversation list. The list always comes from the Room cache; refresh()
 * replaces the cached rows with the server's, and Room re-emits them.
 *
 * Call loadConversations(deviceId) before first use.
 */
class ConversationsViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getInstance(application)

    private val deviceId = MutableLiveData<Int>()

    /** Switches to the new phone's rows whenever loadConversations picks another phone. */
    val conversations: LiveData<List<ConversationEntity>> =
        Transformations.switchMap(deviceId) { db.conversationDao().getByDevice(it) }

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val _scrollToTop = MutableLiveData<Unit>()
    val scrollToTop: LiveData<Unit> = _scrollToTop

    private var pollJob: Job? = null

    init {
        // A push for the shown phone refreshes the list and brings the new message into view;
        // events for other phones are ignored.
        viewModelScope.launch {
            AppEvents.newMessageReceived.collect { id ->
                if (id == deviceId.value) {
                    _scrollToTop.value = Unit
                    refresh(showLoading = false)
                }
            }
        }
    }

    fun loadConversations(deviceId: Int) {
        this.deviceId.value = deviceId
        refresh()
        startPolling()
    }

    /**
     * On failure the error is shown and the cached rows stay. Background refreshes pass
     * showLoading = false so the pull-to-refresh spinner only shows for visible loads.
     */
    fun refresh(showLoading: Boolean = true) {
        val id = deviceId.value ?: return
        val token = SessionManager.getApiToken(getApplication()) ?: return
        if (showLoading) _loading.value = true
        viewModelScope.launch {
            when (val result = ApiClient.getConversations(token, id)) {
                is ApiResult.Success -> {
                    // Deleting first drops conversations the server no longer lists.
                    db.conversationDao().deleteByDevice(id)
                    db.conversationDao().insertAll(result.data.map { it.toEntity(id) })
                }
                is ApiResult.Error -> _error.value = result.message
            }
            _loading.value = false
        }
    }

    /**
     * Local rows are marked read only once the server has accepted the request.
     */
    fun markAllRead() {
        val id = deviceId.value ?: return
        val token = SessionManager.getApiToken(getApplication()) ?: return
        viewModelScope.launch {
            if (ApiClient.markAllConversationsRead(token, id)) {
                db.conversationDao().getByDeviceOnce(id).filter { it.isUnread }.forEach {
                    db.conversationDao().markRead(id, it.contactNumber)
                }
            } else {
                _error.value = "Failed to mark conversations as read"
            }
        }
    }

    /**
     * Refreshes every 15 seconds; restarted on each loadConversations() call.
     */
    private fun startPolling() {
        // Cancelling first keeps a single poll loop per ViewModel.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                delay(15_000)
                refresh(showLoading = false)
            }
        }
    }

    fun stopPolling() { pollJob?.cancel() }

    fun clearError() { _error.value = null }
}

private fun Conversation.toEntity(deviceId: Int) = ConversationEntity(
    deviceId = deviceId,
    contactNumber = contactNumber,
    contactName = contactName,
    lastMessage = lastMessage,
    lastMessageTime = lastMessageTime,
    lastDirection = lastDirection,
    lastStatus = lastStatus,
    isUnread = isUnread
)
