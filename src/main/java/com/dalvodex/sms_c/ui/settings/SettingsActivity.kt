/*
 * Shows the stored account, username and domain, and lets the user change settings that
 * SessionManager stores as soon as a control changes. It offers per-phone notification switches, a
 * background-monitoring switch, a request for battery-optimisation exemption, and log out behind a
 * confirmation. The phone list is read from the local database in a coroutine, and its adapter is
 * attached only once that read returns.
 */
package com.dalvodex.sms_c.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvodex.sms_c.R
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.data.db.AppDatabase
import com.dalvodex.sms_c.data.db.DeviceEntity
import com.dalvodex.sms_c.databinding.ActivitySettingsBinding
import com.dalvodex.sms_c.databinding.ItemDeviceNotificationBinding
import com.dalvodex.sms_c.ui.branding.BrandingManager
import com.dalvodex.sms_c.ui.main.logout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }
        BrandingManager.apply(this)

        // These values are read once in onCreate and are not refreshed while the screen stays
        // open.
        binding.tvAccount.text = SessionManager.getAccountName(this)
        binding.tvUsername.text = SessionManager.getUsername(this)
        binding.tvDomain.text = SessionManager.getDomain(this)

        // One notification switch per phone cached by the main screen.
        binding.recyclerDevices.layoutManager = LinearLayoutManager(this)
        // The read is tied to the activity's lifecycle. Until it returns, the list has no adapter
        // and shows no rows.
        lifecycleScope.launch {
            val devices = AppDatabase.getInstance(this@SettingsActivity).deviceDao().getAll()
            binding.recyclerDevices.adapter = DeviceAdapter(devices)
        }

        // The stored state is set before the listener is attached, so restoring it does not write
        // the value back.
        binding.switchBackgroundMonitoring.isChecked = SessionManager.isBackgroundMonitoringEnabled(this)
        binding.switchBackgroundMonitoring.setOnCheckedChangeListener { _, checked ->
            SessionManager.setBackgroundMonitoringEnabled(this, checked)
        }

        // This opens the system prompt for this package. That action needs the "package:" URI
        // naming the app.
        binding.btnBatteryExemption.setOnClickListener {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
        }

        // The imported logout() extension is called only after the user confirms.
        binding.btnLogout.setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.logout)
                .setMessage(R.string.confirm_logout)
                .setPositiveButton(R.string.logout_confirm) { _, _ -> logout() }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * The list is fixed when the adapter is built, with no diffing. A phone that was never cached
     * gets no switch.
     */
    private class DeviceAdapter(private val devices: List<DeviceEntity>) :
        RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

        class ViewHolder(val binding: ItemDeviceNotificationBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(ItemDeviceNotificationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = devices.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val device = devices[position]
            val b = holder.binding
            val context = b.root.context
            b.tvDeviceName.text = device.name
            b.tvDeviceModel.text = device.deviceModel
            // Dropped first so binding a recycled row stores nothing.
            b.switchNotifications.setOnCheckedChangeListener(null)
            // Each switch reads and writes the notification flag keyed by that row's device id.
            b.switchNotifications.isChecked = SessionManager.isDeviceNotificationsEnabled(context, device.id)
            b.switchNotifications.setOnCheckedChangeListener { _, checked ->
                SessionManager.setDeviceNotificationsEnabled(context, device.id, checked)
            }
        }
    }
}
