/*
 * Main screen that hosts the conversations list, lets the user pick a device from a toolbar
 * spinner, shows that device's battery level and opens other screens from the menu and the
 * new-message button. Device data comes from MainViewModel LiveData into the spinner, the battery
 * views and ConversationsFragment, and the user's spinner choice goes back through selectDevice.
 * The observers and the spinner listener share the programmaticChange flag so that code-driven
 * spinner changes do not loop back into the view model. The top-level logout extension ends the
 * session from any Activity.
 */
package com.dalvodex.sms_c.ui.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.snackbar.Snackbar
import com.dalvodex.sms_c.R
import com.dalvodex.sms_c.api.ApiClient
import com.dalvodex.sms_c.api.Device
import com.dalvodex.sms_c.auth.LoginActivity
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.databinding.ActivityMainBinding
import com.dalvodex.sms_c.ui.branding.BrandingManager
import com.dalvodex.sms_c.ui.conversations.ConversationsFragment
import com.dalvodex.sms_c.ui.phonebook.PhonebookSearchActivity
import com.dalvodex.sms_c.ui.scheduled.ScheduledActivity
import com.dalvodex.sms_c.ui.search.SearchActivity
import com.dalvodex.sms_c.ui.settings.SettingsActivity
import com.dalvodex.sms_c.ui.thread.NewMessageActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val viewModel: MainViewModel by viewModels()
    private var deviceAdapter: ArrayAdapter<String>? = null
    private var programmaticChange = false  // guards against feedback loop between spinner and observer
    /**
     * Holds the Device objects in the same order as the adapter's names, so a spinner position can
     * be used directly as an index here.
     */
    private val deviceList = ArrayList<Device>()

    /**
     * Registered as a field because activity result launchers must be registered before the
     * activity is started.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* result is ignored */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)

        BrandingManager.apply(this)

        // Pads the app bar's top by the status-bar height so the toolbar is not drawn under the
        // status bar, then returns the insets unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            binding.appBar.setPadding(
                binding.appBar.paddingLeft,
                statusBars.top,
                binding.appBar.paddingRight,
                binding.appBar.paddingBottom
            )
            insets
        }

        requestNotificationPermission()
        setupDeviceSpinner()
        setupObservers()
        setupFab()

        // The fetched list reaches the spinner through the devices observer set up just above.
        viewModel.loadDevices()

        // Runs only on first creation, because after recreation the fragment manager restores the
        // existing fragment and replacing it would discard that state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ConversationsFragment())
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search -> {
                // With no device selected, SearchActivity receives -1 as the id and "+44" as the
                // prefix.
                val device = viewModel.selectedDevice.value
                startActivity(Intent(this, SearchActivity::class.java).apply {
                    putExtra("device_id", device?.id ?: -1)
                    putExtra("country_prefix", device?.countryPrefix ?: "+44")
                })
                true
            }
            R.id.action_phonebook -> {
                startActivity(Intent(this, PhonebookSearchActivity::class.java))
                true
            }
            R.id.action_scheduled -> {
                startActivity(Intent(this, ScheduledActivity::class.java).apply {
                    // Passes a copy of the current list, so later refreshes do not change what
                    // ScheduledActivity received.
                    putParcelableArrayListExtra("devices", ArrayList(deviceList))
                })
                true
            }
            R.id.action_mark_all_read -> {
                val fragment = supportFragmentManager
                    .findFragmentById(R.id.fragment_container)
                // Does nothing if the container holds some other fragment or is empty.
                if (fragment is ConversationsFragment) {
                    fragment.markAllRead()
                }
                true
            }
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            R.id.action_logout -> {
                logout()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, and a denial is not acted
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun setupDeviceSpinner() {
        deviceAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, mutableListOf())
        deviceAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerDevice.adapter = deviceAdapter

        binding.spinnerDevice.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The flag is one-shot, so it swallows only the next selection callback after a
                // code-driven change and then lets user picks through.
                if (programmaticChange) { programmaticChange = false; return }
                // The bounds check covers a position that deviceList does not contain at that
                // moment.
                if (position < deviceList.size) viewModel.selectDevice(deviceList[position])
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupObservers() {
        viewModel.devices.observe(this) { devices ->
            programmaticChange = true
            // Both lists are rebuilt in the same order, and the flag is set first so the selection
            // callback caused by the refresh is not sent back to the view model.
            deviceList.clear()
            deviceList.addAll(devices)
            deviceAdapter?.clear()
            deviceAdapter?.addAll(devices.map { it.name })
            deviceAdapter?.notifyDataSetChanged()
        }

        viewModel.selectedDevice.observe(this) { device ->
            if (device == null) return@observe

            // Sync spinner without triggering a feedback loop
            val index = deviceList.indexOfFirst { it.id == device.id }
            // Selection is set only when it differs, because selecting the current position fires
            // no callback and would leave the flag set to swallow the user's next pick.
            if (index >= 0 && binding.spinnerDevice.selectedItemPosition != index) {
                programmaticChange = true
                binding.spinnerDevice.setSelection(index)
            }

            // Battery
            val level = device.batteryLevel
            // A level of 50 or more is shown in the good colour, 20–49 in the warning colour and
            // anything lower in the low colour, so 35 shows as warning; a null level hides both
            // views.
            if (level != null) {
                binding.ivBattery.visibility = View.VISIBLE
                binding.tvBattery.visibility = View.VISIBLE
                binding.tvBattery.text = "$level%"
                val color = when {
                    level >= 50 -> ContextCompat.getColor(this, R.color.battery_good)
                    level >= 20 -> ContextCompat.getColor(this, R.color.battery_warn)
                    else        -> ContextCompat.getColor(this, R.color.battery_low)
                }
                binding.tvBattery.setTextColor(color)
                binding.ivBattery.setColorFilter(color)
            } else {
                binding.ivBattery.visibility = View.GONE
                binding.tvBattery.visibility = View.GONE
            }

            // Propagate device selection to the fragment
            val fragment = supportFragmentManager
                .findFragmentById(R.id.fragment_container)
            // Passes the device's id and country prefix to the visible conversations fragment, if
            // there is one.
            if (fragment is ConversationsFragment) {
                fragment.onDeviceChanged(device.id, device.countryPrefix)
            }
        }

        viewModel.error.observe(this) { error ->
            if (error != null) {
                Snackbar.make(binding.root, error, Snackbar.LENGTH_SHORT).show()
                // Cleared after showing because LiveData re-delivers its last value to new
                // observers, so the same error would reappear after recreation.
                viewModel.clearError()
            }
        }
    }

    private fun setupFab() {
        binding.fabNewMessage.setOnClickListener {
            // The button does nothing until a device has been selected.
            val device = viewModel.selectedDevice.value ?: return@setOnClickListener
            val intent = Intent(this, NewMessageActivity::class.java).apply {
                putExtra("device_id", device.id)
                putExtra("device_name", device.name)
                putExtra("country_prefix", device.countryPrefix)
            }
            startActivity(intent)
        }
    }

    /**
     * Returns -1 when no device is selected.
     */
    val selectedDeviceId: Int get() = viewModel.selectedDevice.value?.id ?: -1
}

// The main menu's log out; Settings' log out runs it too.
fun Activity.logout() {
    // Falls back to an empty token when none is stored.
    val token = SessionManager.getApiToken(this) ?: ""
    // The server call runs in a standalone IO scope so it can outlive this activity, and the local
    // session is cleared without waiting for it.
    CoroutineScope(Dispatchers.IO).launch {
        ApiClient.logout(token)
    }
    SessionManager.clearSession(this)
    startActivity(Intent(this, LoginActivity::class.java))
    // Closes all activities with this task affinity, so pressing back after logout does not return
    // to logged-in screens.
    finishAffinity()
}
