package com.dalvodex.sms_c.ui.search

import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.data.db.AppDatabase
import com.dalvodex.sms_c.data.db.MessageEntity
import com.dalvodex.sms_c.databinding.ActivitySearchBinding
import com.dalvodex.sms_c.ui.branding.BrandingManager
import com.dalvodex.sms_c.ui.thread.ThreadActivity
import com.dalvodex.sms_c.util.PhoneUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchActivity : AppCompatActivity() {

    private lateinit var binding:       ActivitySearchBinding
    private lateinit var adapter:       SearchResultAdapter
    private var searchJob:              Job? = null
    private var countryPrefix           = "+44"
    private var deviceId                = -1
    /**
     * Each name is keyed by both the stored number and its local form.
     */
    private var contactMap: Map<String, String> = emptyMap() // number (stored and local form) → name

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // -1 means no device. Preloading then skips conversations and searches return early.
        deviceId      = intent.getIntExtra("device_id", -1)
        countryPrefix = intent.getStringExtra("country_prefix") ?: "+44"

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        BrandingManager.apply(this)
        val isDark = (resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val accent = BrandingManager.getAccentColor(this, true, isDark)
        val tint   = ColorStateList.valueOf(accent)
        binding.tilSearch.boxStrokeColor  = accent
        binding.tilSearch.hintTextColor   = tint
        binding.tilSearch.setStartIconTintList(tint)

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            binding.appBarLayout.setPadding(
                binding.appBarLayout.paddingLeft,
                bars.top,
                binding.appBarLayout.paddingRight,
                binding.appBarLayout.paddingBottom
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        adapter = SearchResultAdapter { result ->
            val intent = Intent(this, ThreadActivity::class.java)
            intent.putExtra("device_id", result.message.deviceId)
            intent.putExtra("contact_number", result.message.contactNumber)
            intent.putExtra("contact_name", result.contactName)
            intent.putExtra("country_prefix", result.countryPrefix)
            startActivity(intent)
        }

        binding.recyclerResults.layoutManager = LinearLayoutManager(this)
        binding.recyclerResults.adapter = adapter

        // Pre-load all known names into memory for fast lookup
        lifecycleScope.launch { preloadContacts() }

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString()?.trim() ?: ""
                // Cancelling first means each keystroke restarts the 300 ms wait, so only the
                // query left standing for DEBOUNCE_MS is searched. Keys typed 100 ms apart trigger
                // one search, 300 ms after the last key. A search already running is also
                // cancelled at its next suspension point.
                searchJob?.cancel()
                // Queries under MIN_QUERY_LENGTH after trimming clear the results and show the
                // hint instead of the "no results" text; a cancelled search's spinner is hidden.
                if (query.length < MIN_QUERY_LENGTH) {
                    adapter.submitList(emptyList())
                    binding.progressBar.visibility = View.GONE
                    binding.tvEmpty.visibility = View.GONE
                    binding.tvHint.visibility = View.VISIBLE
                    return
                }
                searchJob = lifecycleScope.launch {
                    delay(DEBOUNCE_MS)
                    doSearch(query)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    // In-memory contact map: number (and its local format) → display name.
    // Conversation names take precedence over contact names.
    private suspend fun preloadContacts() {
        val db     = AppDatabase.getInstance(this)
        val map    = mutableMapOf<String, String>()

        // Conversations table (device-scoped)
        if (deviceId != -1) {
            for (conv in db.conversationDao().getByDeviceOnce(deviceId)) {
                val name = conv.contactName ?: continue
                if (name.isBlank()) continue
                map[conv.contactNumber] = name
                val local = PhoneUtils.toLocalFormat(conv.contactNumber, countryPrefix)
                // The local form is added only when it differs, to avoid writing the same key
                // twice.
                if (local != conv.contactNumber) map[local] = name
            }
        }

        // Contacts table for the current account
        val userId = SessionManager.getUserId(this)
        for (c in db.contactDao().getAllForAccount(userId)) {
            val name = c.name ?: continue
            if (name.isBlank()) continue
            // putIfAbsent keeps conversation names, which were inserted first, so this loop must
            // run after the conversations loop.
            map.putIfAbsent(c.number, name)
            val local = PhoneUtils.toLocalFormat(c.number, countryPrefix)
            if (local != c.number) map.putIfAbsent(local, name)
        }

        // The map is swapped in whole once loading ends. Until then searches see an empty map and
        // match names only through the conversations table.
        contactMap = map
    }

    private suspend fun doSearch(query: String) {
        // Without a device there is nothing to search. The progress bar and hint stay as they
        // were.
        if (deviceId == -1) return

        binding.progressBar.visibility = View.VISIBLE
        binding.tvHint.visibility      = View.GONE

        val db            = AppDatabase.getInstance(this)
        val messageDao    = db.messageDao()
        // The three sources can return the same message more than once. Duplicates are removed by
        // serverId below.
        val results       = mutableListOf<MessageEntity>()

        // 1. Message body
        results += messageDao.searchByBody(deviceId, query)

        // 2. Phone number — search each number variant
        for (variant in PhoneUtils.numberVariants(query, countryPrefix))
            results += messageDao.searchByNumber(deviceId, variant)

        // 3. Contact name — find matching numbers then fetch their messages
        val lq = query.lowercase()
        val matchingNumbers = mutableSetOf<String>()
        // From in-memory map (covers both contacts and conversations)
        for ((number, name) in contactMap) {
            if (name.lowercase().contains(lq))
                // Converting to E.164 lets the set merge the stored and local-form keys of one
                // contact into a single number.
                matchingNumbers += PhoneUtils.toE164(number, countryPrefix)
        }
        // From conversations table (device-scoped)
        for (conv in db.conversationDao().searchByName(deviceId, query))
            matchingNumbers += PhoneUtils.toE164(conv.contactNumber, countryPrefix)
        for (number in matchingNumbers) {
            results += messageDao.getByContactNumber(deviceId, number)
            // Also try local format
            val local = PhoneUtils.toLocalFormat(number, countryPrefix)
            // The same contact may also be stored under its local form, so both forms are fetched.
            if (local != number) results += messageDao.getByContactNumber(deviceId, local)
        }

        // Deduplicate by serverId, newest first
        val unique = results.distinctBy { it.serverId }
            .sortedByDescending { it.timestamp }

        // The stored number is tried first, then its local form, since the map holds both.
        val resultItems = unique.map { m ->
            val name = contactMap[m.contactNumber]
                ?: contactMap[PhoneUtils.toLocalFormat(m.contactNumber, countryPrefix)]
            SearchResult(m, name, countryPrefix)
        }

        binding.progressBar.visibility = View.GONE
        adapter.submitList(resultItems)
        binding.tvEmpty.visibility = if (resultItems.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        const val MIN_QUERY_LENGTH = 2
        const val DEBOUNCE_MS      = 300L
    }
}
