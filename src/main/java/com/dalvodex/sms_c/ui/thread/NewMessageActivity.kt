/*
 * Lets the user pick a recipient, either by typing a number or by choosing a phonebook suggestion,
 * and send a message through ApiClient for the device named in the launching intent, then opens
 * ThreadActivity for that number. Typing in the recipient field starts a delayed phonebook search.
 * Picking a suggestion stores its number in selectedNumber and writes its text into the field
 * while programmaticChange is set, so the watcher neither clears the pick nor starts a new search.
 * On send, the picked number, or else the typed text, is normalized with countryPrefix.
 */
package com.dalvodex.sms_c.ui.thread

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalvodex.sms_c.api.ApiClient
import com.dalvodex.sms_c.api.ApiResult
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.databinding.ActivityNewMessageBinding
import com.dalvodex.sms_c.ui.branding.BrandingManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NewMessageActivity : AppCompatActivity() {

    lateinit var binding: ActivityNewMessageBinding
    /**
     * Stays -1 when the intent has no "device_id" extra, and is passed to the API unchanged.
     */
    private var deviceId = -1
    private var countryPrefix = "+44"
    private var selectedNumber: String? = null
    private lateinit var suggestionAdapter: SuggestionAdapter
    private var searchJob: Job? = null
    /**
     * Set only around setText in the suggestion callback, so the TextWatcher can tell its own
     * edits from the user's.
     */
    private var programmaticChange = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNewMessageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        deviceId = intent.getIntExtra("device_id", -1)
        countryPrefix = intent.getStringExtra("country_prefix") ?: "+44"

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            binding.appBarLayout.setPadding(binding.appBarLayout.paddingLeft,
                statusTop, binding.appBarLayout.paddingRight, binding.appBarLayout.paddingBottom)
            // The larger of the keyboard and navigation-bar insets keeps the input bar above the
            // keyboard when it is open and above the navigation bar when it is not.
            binding.inputBar.setPadding(binding.inputBar.paddingLeft,
                binding.inputBar.paddingTop, binding.inputBar.paddingRight,
                maxOf(imeBottom, navBottom))
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }
        BrandingManager.apply(this)

        setupSuggestions()

        binding.btnSend.setOnClickListener {
            val rawNumber = binding.etRecipient.text?.toString()?.trim() ?: ""
            val body      = binding.etMessage.text?.toString()?.trim() ?: ""

            // A picked suggestion wins over the field text, which may then hold a contact name
            // rather than a number. A phonebook number may be stored in local form, so it is
            // normalized too.
            val normalized = normalizeNumber(selectedNumber ?: rawNumber, countryPrefix)

            // The blank check uses the field text, not selectedNumber, so a cleared field blocks
            // sending.
            if (rawNumber.isBlank()) {
                Toast.makeText(this, "Please enter a recipient", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (body.isBlank()) {
                Toast.makeText(this, "Please enter a message", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val token = SessionManager.getApiToken(this) ?: return@setOnClickListener
            // Disabled while the request is pending to stop duplicate sends; it is re-enabled only
            // on error, because success finishes the activity.
            binding.btnSend.isEnabled = false

            lifecycleScope.launch {
                when (val r = ApiClient.sendMessage(token, deviceId, normalized, body)) {
                    is ApiResult.Success -> {
                        val intent = Intent(this@NewMessageActivity, ThreadActivity::class.java).apply {
                            putExtra("device_id", deviceId)
                            putExtra("contact_number", normalized)
                            // The field text is passed as the name, so this is the contact's name
                            // after a pick and the typed number otherwise.
                            putExtra("contact_name", rawNumber)
                            // CLEAR_TOP reuses an existing ThreadActivity in the back stack
                            // instead of stacking a second one.
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                        startActivity(intent)
                        finish()
                    }
                    is ApiResult.Error -> {
                        binding.btnSend.isEnabled = true
                        Toast.makeText(this@NewMessageActivity, r.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun setupSuggestions() {
        suggestionAdapter = SuggestionAdapter { contact ->
            searchJob?.cancel()
            programmaticChange = true
            selectedNumber = contact.number
            binding.etRecipient.setText(contact.name ?: contact.number)
            // Puts the cursor at the end of the inserted text.
            binding.etRecipient.setSelection(binding.etRecipient.text?.length ?: 0)
            programmaticChange = false
            hideSuggestions()
            binding.etMessage.requestFocus()
        }

        binding.recyclerSuggestions.layoutManager = LinearLayoutManager(this)
        binding.recyclerSuggestions.adapter = suggestionAdapter

        binding.etRecipient.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any user edit drops the picked number, so the next send uses the typed text
                // instead.
                if (!programmaticChange) selectedNumber = null
            }
            override fun afterTextChanged(s: Editable?) {
                if (programmaticChange) return
                val query = s?.toString()?.trim() ?: ""
                // Each keystroke cancels the previous search job, so only a query left unchanged
                // for 300 ms reaches the API.
                searchJob?.cancel()
                // A query of 0 or 1 characters hides the list and starts no search.
                if (query.length >= 2) {
                    searchJob = lifecycleScope.launch {
                        delay(300)
                        searchContacts(query)
                    }
                } else {
                    hideSuggestions()
                }
            }
        })
    }

    suspend fun searchContacts(query: String) {
        // Without a stored token the search ends and the list is left as it is.
        val token = SessionManager.getApiToken(this) ?: return
        when (val r = ApiClient.searchPhonebook(token, deviceId, query)) {
            is ApiResult.Success -> {
                val contacts = r.data
                if (contacts.isEmpty()) {
                    hideSuggestions()
                } else {
                    suggestionAdapter.submitList(contacts)
                    binding.recyclerSuggestions.visibility = View.VISIBLE
                    binding.suggestionsDivider.visibility = View.VISIBLE
                }
            }
            is ApiResult.Error -> hideSuggestions()
        }
    }

    private fun hideSuggestions() {
        binding.recyclerSuggestions.visibility = View.GONE
        binding.suggestionsDivider.visibility = View.GONE
    }

    // Strips separators and turns "00…" or a national "0…" number into international "+…" form.
    private fun normalizeNumber(number: String, prefix: String): String {
        var n = number.replace(Regex("[\\s\\-()]"), "")
        // "00" is handled first: "0044 20" becomes "+4420", which the next check skips because it
        // now starts with "+".
        if (n.startsWith("00")) n = "+${n.substring(2)}"
        // Example with prefix "+44": "(020) 123-4567" is stripped to "0201234567", and then its
        // leading 0 is replaced to give "+44201234567".
        if (n.startsWith("0") && !n.startsWith("+")) {
            val code = prefix.removePrefix("+")
            n = "+$code${n.substring(1)}"
        }
        return n
    }
}
