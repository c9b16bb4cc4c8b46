/*
 * Shows a device's conversation list in a RecyclerView fed by ConversationsViewModel, and opens
 * ThreadActivity when a row is tapped. The host must call onDeviceChanged first, because taps and
 * resume-refreshes do nothing while currentDeviceId is -1. Observers push the list, loading and
 * error state into the view. A scrollToTop event only sets a flag, which is acted on after the
 * next list diff commits. The binding exists only from onCreateView to onDestroyView, where
 * polling also stops.
 */
package com.dalvodex.sms_c.ui.conversations

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.dalvodex.sms_c.R
import com.dalvodex.sms_c.databinding.FragmentConversationsBinding
import com.dalvodex.sms_c.ui.thread.ThreadActivity
import com.dalvodex.sms_c.util.PhoneUtils

class ConversationsFragment : Fragment() {

    private var _binding: FragmentConversationsBinding? = null
    /**
     * Non-null accessor for the binding; it throws if used before onCreateView or after
     * onDestroyView.
     */
    private val binding get() = _binding!!
    private val viewModel: ConversationsViewModel by viewModels()
    private lateinit var adapter: ConversationAdapter

    /**
     * -1 means no device has been chosen yet, and both the tap handler and onResume skip their
     * work while it holds.
     */
    private var currentDeviceId: Int = -1
    private var currentCountryPrefix: String = "+44"
    private var pendingScrollToTop = false
    /**
     * Elapsed-realtime time of the latest touch on the list, used to hold back automatic scrolling
     * while the user is interacting.
     */
    private var lastUserTouchMs = 0L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentConversationsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        setupObservers()
        setupSwipeRefresh()
    }

    private fun setupRecyclerView() {
        adapter = ConversationAdapter(requireContext()) { conv ->
            currentDeviceId.takeIf { it != -1 }?.let {
                val name = PhoneUtils.displayName(conv.contactName, conv.contactNumber, currentCountryPrefix)
                val intent = Intent(requireContext(), ThreadActivity::class.java).apply {
                    putExtra("device_id", it)
                    putExtra("contact_number", conv.contactNumber)
                    putExtra("contact_name", name)
                    putExtra("country_prefix", currentCountryPrefix)
                }
                startActivity(intent)
            }
        }
        binding.recyclerConversations.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerConversations.adapter = adapter
        binding.recyclerConversations.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Records the time of each touch event that reaches the list; returning false
                // leaves the event to the RecyclerView, so scrolling and taps behave as usual.
                lastUserTouchMs = SystemClock.elapsedRealtime()
                return false
            }
        })
    }

    private fun setupObservers() {
        viewModel.conversations.observe(viewLifecycleOwner) { list ->
            adapter.submitList(list) {
                if (pendingScrollToTop) {
                    pendingScrollToTop = false
                    val recentlyTouched = (SystemClock.elapsedRealtime() - lastUserTouchMs) < 2000L
                    if (!recentlyTouched) binding.recyclerConversations.scrollToPosition(0)
                }
            }
            binding.emptyState.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
        viewModel.loading.observe(viewLifecycleOwner) { loading ->
            binding.swipeRefresh.isRefreshing = loading
        }
        viewModel.error.observe(viewLifecycleOwner) { err ->
            if (err != null) {
                Snackbar.make(binding.root, err, Snackbar.LENGTH_SHORT).show()
                // Clearing the error stops LiveData from showing the same Snackbar again when the
                // observer re-attaches to a recreated view.
                viewModel.clearError()
            }
        }
        viewModel.scrollToTop.observe(viewLifecycleOwner) {
            // Only sets the flag; the scroll itself waits for the next submitted list.
            pendingScrollToTop = true
        }
    }

    private fun setupSwipeRefresh() {
        binding.swipeRefresh.setColorSchemeColors(requireContext().getColor(R.color.brand_primary))
        binding.swipeRefresh.setOnRefreshListener { viewModel.refresh() }
    }

    fun markAllRead() = viewModel.markAllRead()

    fun onDeviceChanged(deviceId: Int, countryPrefix: String = "+44") {
        currentDeviceId = deviceId
        currentCountryPrefix = countryPrefix
        // The adapter is lateinit, so this call is only valid after onViewCreated has run.
        adapter.setCountryPrefix(countryPrefix)
        viewModel.loadConversations(deviceId)
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the fragment returns to the foreground, once a device is known.
        if (currentDeviceId != -1) {
            viewModel.refresh()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.stopPolling()
        // Dropping the binding keeps the fragment from holding the destroyed view hierarchy.
        _binding = null
    }
}
