package com.dalvodex.sms_c.ui.thread

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalvodex.sms_c.databinding.ActivityThreadBinding
import com.dalvodex.sms_c.ui.branding.BrandingManager
import com.dalvodex.sms_c.util.PhoneUtils

class ThreadActivity : AppCompatActivity() {

    private lateinit var binding: ActivityThreadBinding
    private val viewModel: ThreadViewModel by viewModels()
    private lateinit var adapter: MessageAdapter

    /**
     * Stays -1 when the intent has no device_id.
     */
    private var deviceId = -1
    private var contactNumber = ""
    private var contactName = ""
    private var lastMessageCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityThreadBinding.inflate(layoutInflater)
        setContentView(binding.root)

        deviceId = intent.getIntExtra("device_id", -1)
        contactNumber = intent.getStringExtra("contact_number") ?: ""
        val countryPrefix = intent.getStringExtra("country_prefix") ?: ""
        contactName = PhoneUtils.displayName(
            intent.getStringExtra("contact_name"),
            contactNumber,
            countryPrefix
        )

        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = contactName
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        BrandingManager.apply(this)

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            binding.appBarLayout.setPadding(
                binding.appBarLayout.paddingLeft,
                statusBars.top,
                binding.appBarLayout.paddingRight,
                binding.appBarLayout.paddingBottom
            )
            // The IME inset normally already covers the navigation bar area, so taking the larger
            // value avoids padding twice when the keyboard is open.
            val bottomInset = maxOf(ime.bottom, navigationBars.bottom)
            binding.inputArea.setPadding(
                binding.inputArea.paddingLeft,
                binding.inputArea.paddingTop,
                binding.inputArea.paddingRight,
                bottomInset
            )
            insets
        }

        setupRecyclerView()
        setupObservers()
        setupSendButton()

        viewModel.init(deviceId, contactNumber)
    }

    private fun setupRecyclerView() {
        adapter = MessageAdapter(this) { _, _ -> }
        val layoutManager = LinearLayoutManager(this)
        // New messages sit at the bottom, and a short list is pinned to the input area.
        layoutManager.stackFromEnd = true
        binding.recyclerMessages.layoutManager = layoutManager
        binding.recyclerMessages.adapter = adapter
    }

    private fun setupObservers() {
        viewModel.messages.observe(this) { messages ->
            val oldCount = lastMessageCount
            lastMessageCount = messages.size
            adapter.submitList(messages) {
                // Scroll only when the list grew, such as a new message or the first load, so a
                // refresh with the same count keeps the user's position. The submitList callback
                // runs after the diff is applied, and post waits for layout.
                if (messages.isNotEmpty() && messages.size > oldCount) {
                    binding.recyclerMessages.post {
                        binding.recyclerMessages.scrollToPosition(messages.size - 1)
                    }
                }
            }
        }

        viewModel.loading.observe(this) { loading ->
            binding.loadingContainer.visibility = if (loading) View.VISIBLE else View.GONE
        }

        viewModel.sendState.observe(this) { state ->
            when (state) {
                is SendState.Idle -> {
                    binding.btnSend.isEnabled = true
                    binding.etMessage.isEnabled = true
                }
                is SendState.Sending -> {
                    binding.btnSend.isEnabled = false
                    binding.etMessage.isEnabled = false
                }
                is SendState.Sent -> {
                    binding.etMessage.text?.clear()
                    binding.btnSend.isEnabled = true
                    binding.etMessage.isEnabled = true
                    // Reset after handling, because LiveData redelivers its last value to a new
                    // observer and a stale Sent would clear the field again.
                    viewModel.resetSendState()
                }
                is SendState.Error -> {
                    binding.btnSend.isEnabled = true
                    binding.etMessage.isEnabled = true
                    Toast.makeText(this, state.message, Toast.LENGTH_SHORT).show()
                    // Reset so the same error toast is not shown again when observation restarts.
                    viewModel.resetSendState()
                }
            }
        }

        viewModel.error.observe(this) { errorMsg ->
            errorMsg?.let {
                Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                // Cleared once shown. The resulting null is skipped by the let above.
                viewModel.clearError()
            }
        }
    }

    private fun setupSendButton() {
        binding.btnSend.setOnClickListener {
            val text = binding.etMessage.text?.toString() ?: ""
            // Whitespace-only input sends nothing.
            if (text.isNotBlank()) {
                viewModel.sendMessage(text)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        viewModel.stopPolling()
    }

    override fun onResume() {
        super.onResume()
        // This restarts the polling stopped in onPause. On first launch it runs again right after
        // the init call in onCreate.
        viewModel.init(deviceId, contactNumber)
    }
}
