/*
 * Sends phonebook searches for the device chosen on the main screen to the server, and lists the
 * matching contacts. Each edit in etSearch cancels the pending search. Queries of two or more
 * characters start a new one after a 300 ms pause, and shorter queries clear the list at once.
 * search() calls ApiClient.searchPhonebook, then updates the spinner, the list and the empty text.
 * A contact's message button opens ThreadActivity with the number in +prefix form, built from the
 * device's country prefix. That prefix is loaded from Room when the screen opens, and "+44" is
 * used until the lookup returns.
 */
package com.dalvodex.sms_c.ui.phonebook

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dalvodex.sms_c.api.ApiClient
import com.dalvodex.sms_c.api.ApiResult
import com.dalvodex.sms_c.api.Contact
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.data.db.AppDatabase
import com.dalvodex.sms_c.databinding.ActivityPhonebookSearchBinding
import com.dalvodex.sms_c.databinding.ItemContactBinding
import com.dalvodex.sms_c.ui.branding.BrandingManager
import com.dalvodex.sms_c.ui.thread.SuggestionAdapter
import com.dalvodex.sms_c.ui.thread.ThreadActivity
import com.dalvodex.sms_c.util.PhoneUtils
import com.google.android.material.chip.Chip
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Searches the phonebook of the phone selected on the main screen.
class PhonebookSearchActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPhonebookSearchBinding
    private lateinit var adapter: ContactAdapter
    private var searchJob: Job? = null
    /**
     * Stays -1 only until onCreate reads the selected device from SessionManager.
     */
    private var deviceId = -1
    private var countryPrefix = "+44"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhonebookSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        deviceId = SessionManager.getSelectedDeviceId(this)
        // The lookup runs in lifecycleScope, so it is cancelled with the activity. If no device
        // row is found, the default prefix stays.
        lifecycleScope.launch {
            AppDatabase.getInstance(this@PhonebookSearchActivity).deviceDao().getById(deviceId)
                ?.let { countryPrefix = it.countryPrefix }
        }

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }
        BrandingManager.apply(this)

        // The lambda reads deviceId and countryPrefix when tapped, not when it is created, so a
        // tap after the Room lookup uses the loaded prefix.
        adapter = ContactAdapter { contact ->
            // Phonebook entries may be stored in local form; threads are keyed by the +prefix form.
            startActivity(Intent(this, ThreadActivity::class.java).apply {
                putExtra("device_id", deviceId)
                putExtra("contact_number", PhoneUtils.toE164(contact.number, countryPrefix))
                putExtra("contact_name", contact.name)
                putExtra("country_prefix", countryPrefix)
            })
        }
        binding.recyclerContacts.layoutManager = LinearLayoutManager(this)
        binding.recyclerContacts.adapter = adapter

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString()?.trim() ?: ""
                // As in SearchActivity: only a query left standing 300 ms is sent.
                searchJob?.cancel()
                // The cancel above also drops a longer query that was still waiting. Typing "ab"
                // and then deleting back to "a" within 300 ms sends nothing and clears the list.
                if (query.length < 2) {
                    adapter.submitList(emptyList())
                    binding.tvEmpty.visibility = View.GONE
                    return
                }
                // Typing "jo", "joh" and "john" in quick succession cancels the first two jobs, so
                // only "john" reaches search().
                searchJob = lifecycleScope.launch {
                    delay(300)
                    search(query)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Runs on the main thread inside the lifecycleScope job, so the views can be set directly.
     */
    private suspend fun search(query: String) {
        val token = SessionManager.getApiToken(this) ?: return
        binding.progressBar.visibility = View.VISIBLE
        // A missing token returns before the spinner is shown. A failed request shows a toast and
        // is treated as an empty result, so tvEmpty appears on errors too.
        val contacts = when (val r = ApiClient.searchPhonebook(token, deviceId, query)) {
            is ApiResult.Success -> r.data
            is ApiResult.Error -> {
                Toast.makeText(this, r.message, Toast.LENGTH_SHORT).show()
                emptyList()
            }
        }
        binding.progressBar.visibility = View.GONE
        adapter.submitList(contacts)
        binding.tvEmpty.visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE
    }

    private class ContactAdapter(
        private val onMessage: (Contact) -> Unit
    ) : ListAdapter<Contact, ContactAdapter.ViewHolder>(SuggestionAdapter.DiffCallback) {

        /**
         * inner lets each holder call the adapter's onMessage without passing it in.
         */
        inner class ViewHolder(private val binding: ItemContactBinding) :
            RecyclerView.ViewHolder(binding.root) {

            fun bind(contact: Contact) {
                // A contact without a name shows its number in both text views.
                binding.tvName.text = contact.name ?: contact.number
                binding.tvNumber.text = contact.number
                binding.tvCompany.text = contact.company ?: ""
                // Tags arrive as one comma-separated string, e.g. "vip,client" gives two chips.
                binding.chipGroupTags.removeAllViews()
                // A recycled holder would otherwise keep the previous contact's chips, which is
                // why removeAllViews comes first. Blank pieces, as in "vip,,client" or a trailing
                // comma, are trimmed away and get no chip.
                contact.tags?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach {
                    binding.chipGroupTags.addView(Chip(binding.root.context).apply { text = it })
                }
                // The listener is replaced on each bind, so it always sends the contact currently
                // shown.
                binding.btnMessage.setOnClickListener { onMessage(contact) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(ItemContactBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) =
            holder.bind(getItem(position))
    }
}
