/*
 * Lists the scheduled messages of the phones passed in the "devices" extra, and lets the user edit
 * or cancel each one. onCreate hands the phones to ScheduledViewModel before it starts the first
 * load. Row taps reach this activity's dialogs through the adapter's callbacks, and the dialogs
 * pass any change on to the view model. The view model's LiveData then drive the list, the empty
 * label, the refresh spinner and one-shot toasts.
 */
package com.dalvodex.sms_c.ui.scheduled

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalvodex.sms_c.R
import com.dalvodex.sms_c.api.Device
import com.dalvodex.sms_c.api.ScheduledMessage
import com.dalvodex.sms_c.databinding.ActivityScheduledBinding
import com.dalvodex.sms_c.ui.branding.BrandingManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder

// Scheduled messages of every phone passed in the "devices" extra, soonest first.
class ScheduledActivity : AppCompatActivity() {

    private lateinit var binding: ActivityScheduledBinding
    /**
     * The view model is scoped to this activity, so it outlives configuration changes while the
     * views are rebuilt.
     */
    private val viewModel: ScheduledViewModel by viewModels()
    private lateinit var adapter: ScheduledAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScheduledBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }
        BrandingManager.apply(this)

        // Method references let a row's edit or cancel tap open this activity's dialog for that
        // row's message.
        adapter = ScheduledAdapter(onEdit = ::showEditDialog, onCancel = ::confirmCancel)
        binding.recyclerScheduled.layoutManager = LinearLayoutManager(this)
        binding.recyclerScheduled.adapter = adapter
        // A pull only starts a load; the loading observer below turns the spinner off again.
        binding.swipeRefresh.setOnRefreshListener { viewModel.load() }

        viewModel.scheduled.observe(this) { list ->
            adapter.submitList(list)
            // The label shows only for an empty list and hides again once any message is
            // submitted.
            binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
        // The spinner follows the loading state, so it also shows for the first load started
        // below, not just for pulls.
        viewModel.loading.observe(this) { binding.swipeRefresh.isRefreshing = it }
        // Both messages are cleared once shown so a re-attached observer does not repeat them.
        viewModel.operationResult.observe(this) {
            if (it != null) { Toast.makeText(this, it, Toast.LENGTH_SHORT).show(); viewModel.clearResult() }
        }
        viewModel.error.observe(this) {
            if (it != null) { Toast.makeText(this, it, Toast.LENGTH_SHORT).show(); viewModel.clearError() }
        }

        // The typed overload of this call is deprecated from API 33. A missing extra becomes an
        // empty list, so setDevices never receives null.
        @Suppress("DEPRECATION")
        val devices = intent.getParcelableArrayListExtra<Device>("devices") ?: arrayListOf()
        viewModel.setDevices(devices)
        // This runs on every onCreate, including after rotation, even though the view model and
        // its data survive.
        viewModel.load()
    }

    private fun showEditDialog(msg: ScheduledMessage) {
        // A null body starts as empty text, so an untouched field compares equal below and is not
        // sent.
        val bodyField = EditText(this).apply { hint = "Message"; setText(msg.body ?: "") }
        // The time is edited as free text in the hinted pattern and is not parsed or checked here.
        val timeField = EditText(this).apply { hint = "yyyy-MM-dd HH:mm:ss"; setText(msg.scheduledFor) }
        // This is 16 dp in pixels. For example, a density of 2.0 gives 32 px at the sides and 16
        // px at the top.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(bodyField)
            addView(timeField)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Edit scheduled message")
            .setView(form)
            .setPositiveButton("Save") { _, _ ->
                // Only the fields that changed are sent; the server keeps the others.
                val body = bodyField.text.toString().trim().takeIf { it != (msg.body ?: "") }
                val time = timeField.text.toString().trim().takeIf { it != msg.scheduledFor }
                // Only the changed body, for example, reaches update with a null time. With
                // neither field changed, no call is made.
                if (body != null || time != null) viewModel.update(msg, body, time)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The dialog names the contact, falling back to the number. Only the positive button cancels;
     * "Keep" just closes it.
     */
    private fun confirmCancel(msg: ScheduledMessage) {
        MaterialAlertDialogBuilder(this)
            .setTitle("Cancel scheduled message?")
            .setMessage(msg.contactName ?: msg.recipient)
            .setPositiveButton("Cancel message") { _, _ -> viewModel.cancel(msg) }
            .setNegativeButton("Keep", null)
            .show()
    }
}
