/*
 * Holds the scheduled-message list for the screen, gathered from every device given to setDevices,
 * and exposes it with loading, error and operation-result LiveData. setDevices must be called
 * before load; otherwise load queries no device and publishes an empty list. Each operation first
 * reads the stored API token and silently does nothing if there is none. Error and result messages
 * stay set until clearError or clearResult is called, so an observer can show each one once and
 * then clear it.
 */
package com.dalvodex.sms_c.ui.scheduled

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalvodex.sms_c.api.ApiClient
import com.dalvodex.sms_c.api.Device
import com.dalvodex.sms_c.api.ScheduledMessage
import com.dalvodex.sms_c.data.SessionManager
import kotlinx.coroutines.launch

class ScheduledViewModel(application: Application) : AndroidViewModel(application) {

    private val _scheduled = MutableLiveData<List<ScheduledMessage>>()
    val scheduled: LiveData<List<ScheduledMessage>> = _scheduled

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val _operationResult = MutableLiveData<String?>()
    val operationResult: LiveData<String?> = _operationResult

    private var devices: List<Device> = emptyList()

    fun setDevices(deviceList: List<Device>) {
        devices = deviceList
    }

    fun load() {
        val token = SessionManager.getApiToken(getApplication()) ?: return
        _loading.value = true
        viewModelScope.launch {
            try {
                // Devices are queried one after another. If any call throws, results from every
                // device are dropped and the previous list stays in place.
                val allScheduled = buildList {
                    for (device in devices) {
                        addAll(ApiClient.listScheduledMessages(token, device.id, device.name))
                    }
                }
                // Sorting compares the strings as text, which gives time order only while all
                // values share the same fixed, zero-padded format.
                _scheduled.value = allScheduled.sortedBy { it.scheduledFor }
            } catch (_: Exception) {
                _error.value = "Failed to load scheduled messages"
            } finally {
                _loading.value = false
            }
        }
    }

    fun cancel(msg: ScheduledMessage) {
        val token = SessionManager.getApiToken(getApplication()) ?: return
        viewModelScope.launch {
            val ok = ApiClient.cancelScheduledMessage(token, msg.deviceId, msg.id)
            if (ok) {
                // Removes only the entry that matches both id and deviceId, locally and without a
                // reload, so the other devices' entries are untouched.
                _scheduled.value = _scheduled.value?.filter { it.id != msg.id || it.deviceId != msg.deviceId }
                _operationResult.value = "Cancelled"
            } else {
                _error.value = "Failed to cancel"
            }
        }
    }

    fun update(msg: ScheduledMessage, newBody: String?, newScheduledFor: String?) {
        val token = SessionManager.getApiToken(getApplication()) ?: return
        viewModelScope.launch {
            val ok = ApiClient.updateScheduledMessage(token, msg.deviceId, msg.id, newBody, newScheduledFor)
            if (ok) {
                // load starts its own coroutine, so "Updated" is posted before the refreshed list
                // arrives.
                load()
                _operationResult.value = "Updated"
            } else {
                _error.value = "Failed to update"
            }
        }
    }

    fun clearError() { _error.value = null }
    fun clearResult() { _operationResult.value = null }
}
