/*
 * Rows are matched across submitted lists by phone number alone, and are rebound when equals
 * reports the contact changed. The click listener is set again on every bind, so it always passes
 * the contact the row currently shows.
 */
package com.dalvodex.sms_c.ui.thread

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dalvodex.sms_c.api.Contact
import com.dalvodex.sms_c.databinding.ItemContactSuggestionBinding

// Phonebook suggestions under the recipient field; a tap hands the contact to onClick.
class SuggestionAdapter(
    private val onClick: (Contact) -> Unit
) : ListAdapter<Contact, SuggestionAdapter.ViewHolder>(DiffCallback) {

    companion object DiffCallback : DiffUtil.ItemCallback<Contact>() {
        /**
         * Two suggestions with the same number but different names are matched as the same item.
         */
        override fun areItemsTheSame(old: Contact, new: Contact): Boolean = old.number == new.number
        override fun areContentsTheSame(old: Contact, new: Contact): Boolean = old == new
    }

    inner class ViewHolder(private val binding: ItemContactSuggestionBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(contact: Contact) {
            // A contact without a name shows its number on both lines.
            binding.tvName.text = contact.name ?: contact.number
            binding.tvNumber.text = contact.number
            // Setting the listener on each bind keeps a recycled row from handing over the contact
            // it showed earlier.
            binding.root.setOnClickListener { onClick(contact) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemContactSuggestionBinding.inflate(
            LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        holder.bind(getItem(position))
}
