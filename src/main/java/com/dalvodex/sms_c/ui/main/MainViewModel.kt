/*
 * Holds the device list and the selected device for the main screen and keeps a local database
 * copy of the devices. loadDevices fetches devices using the stored API token. On success it
 * replaces the cached rows and restores the selection from the saved id. On an error it publishes
 * the message and fills the list and selection from the cache. selectDevice and a successful load
 * write the chosen id back to SessionManager, so later loads can restore it.
 */
package com.dalvodex.sms_c.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalvodex.sms_c.api.ApiClient
import com.dalvodex.sms_c.api.ApiResult
import com.dalvodex.sms_c.api.Device
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.data.db.AppDatabase
import com.dalvodex.sms_c.data.db.DeviceEntity
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getInstance(application)

    private val _devices = MutableLiveData<List<Device>>()
    val devices: LiveData<List<Device>> = _devices

    private val _selectedDevice = MutableLiveData<Device?>()
    val selectedDevice: LiveData<Device?> = _selectedDevice

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    fun loadDevices() {
        // With no token stored, nothing loads and no error is set.
        val token = SessionManager.getApiToken(getApplication()) ?: return
        viewModelScope.launch {
            when (val result = ApiClient.getDevices(token)) {
                is ApiResult.Success -> {
                    _devices.value = result.data
                    // Rows are deleted before the insert so devices missing from the server
                    // response do not linger in the cache.
                    db.deviceDao().deleteAll()
                    db.deviceDao().insertAll(result.data.map { it.toEntity() })
                    val savedId = SessionManager.getSelectedDeviceId(getApplication())
                    val device = when {
                        // -1 means no saved selection. A saved id that is absent from the fresh
                        // list falls back to the first device: with saved id 7 and devices 3 and
                        // 5, device 3 is selected.
                        savedId != -1 -> result.data.find { it.id == savedId } ?: result.data.firstOrNull()
                        else -> result.data.firstOrNull()
                    }
                    _selectedDevice.value = device
                    // An empty list leaves the selection null and the saved id unchanged.
                    device?.let { SessionManager.saveSelectedDeviceId(getApplication(), it.id) }
                }
                is ApiResult.Error -> {
                    _error.value = result.message
                    loadDevicesFromCache()
                }
            }
        }
    }

    private fun loadDevicesFromCache() {
        viewModelScope.launch {
            val cached = db.deviceDao().getAll().map { it.toModel() }
            _devices.value = cached
            val savedId = SessionManager.getSelectedDeviceId(getApplication())
            // Unlike the network path, this fallback is not written back to SessionManager.
            _selectedDevice.value = cached.find { it.id == savedId } ?: cached.firstOrNull()
        }
    }

    fun selectDevice(device: Device) {
        _selectedDevice.value = device
        SessionManager.saveSelectedDeviceId(getApplication(), device.id)
    }

    fun clearError() {
        _error.value = null
    }
}

/**
 * Fields are passed by position, so their order must match the DeviceEntity and Device
 * constructors.
 */
private fun Device.toEntity() = DeviceEntity(
    id, name, status, countryPrefix, batteryLevel, charging,
    deviceModel, manufacturer, appVersion, lastSeen
)

private fun DeviceEntity.toModel() = Device(
    id, name, status, countryPrefix, batteryLevel, charging,
    deviceModel, manufacturer, appVersion, lastSeen
)
