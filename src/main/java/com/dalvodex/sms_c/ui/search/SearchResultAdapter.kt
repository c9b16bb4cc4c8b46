/*
 * Shows message search hits as rows and hands a tapped hit to onClick. ListAdapter diffs each
 * submitted list through DiffCallback. A row keeps its identity by the message's server id and is
 * rebound only when the whole SearchResult differs. Each row builds its display name from the
 * contact name, the number and the country prefix.
 */
package com.dalvodex.sms_c.ui.search

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dalvodex.sms_c.databinding.ItemSearchResultBinding
import com.dalvodex.sms_c.util.PhoneUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SearchResultAdapter(
    private val onClick: (SearchResult) -> Unit
) : ListAdapter<SearchResult, SearchResultAdapter.ViewHolder>(DiffCallback) {

    companion object DiffCallback : DiffUtil.ItemCallback<SearchResult>() {
        /**
         * Hits with the same serverId count as one row, so a changed contact name rebinds that row
         * rather than replacing it.
         */
        override fun areItemsTheSame(old: SearchResult, new: SearchResult): Boolean =
            old.message.serverId == new.message.serverId
        override fun areContentsTheSame(old: SearchResult, new: SearchResult): Boolean = old == new
    }

    inner class ViewHolder(private val binding: ItemSearchResultBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(result: SearchResult) {
            val m = result.message
            binding.tvName.text = PhoneUtils.displayName(result.contactName, m.contactNumber, result.countryPrefix)
            binding.tvSnippet.text = m.body
            // A new formatter is built on each bind. It uses the device's default locale and reads
            // the timestamp as epoch milliseconds.
            binding.tvTime.text = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(m.timestamp))
            // Any direction value other than "incoming", including an unexpected one, is labelled
            // "Sent".
            binding.tvDirection.text = if (m.direction == "incoming") "Received" else "Sent"
            binding.root.setOnClickListener { onClick(result) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemSearchResultBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        holder.bind(getItem(position))
}
