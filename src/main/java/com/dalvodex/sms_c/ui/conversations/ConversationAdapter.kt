/*
 * Binds conversation rows to ItemConversationBinding views inside a ListAdapter. Each submitted
 * list is diffed through DiffCallback, so only changed rows rebind. A row shows the name or a
 * locally formatted number from PhoneUtils, using the adapter's current country prefix. It also
 * shows the last message, a time label from formatTime and an unread dot, and a tap passes that
 * ConversationEntity to onClick.
 */
package com.dalvodex.sms_c.ui.conversations

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dalvodex.sms_c.data.db.ConversationEntity
import com.dalvodex.sms_c.databinding.ItemConversationBinding
import com.dalvodex.sms_c.util.PhoneUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ConversationAdapter(
    private val context: Context,
    private val onClick: (ConversationEntity) -> Unit
) : ListAdapter<ConversationEntity, ConversationAdapter.ViewHolder>(DiffCallback) {

    companion object {
        /** Rows are matched by phone and number, so an updated conversation keeps its row. */
        val DiffCallback = object : DiffUtil.ItemCallback<ConversationEntity>() {
            override fun areItemsTheSame(oldItem: ConversationEntity, newItem: ConversationEntity) =
                oldItem.deviceId == newItem.deviceId && oldItem.contactNumber == newItem.contactNumber
            // Content is compared with id and updatedAt zeroed out. ConversationsViewModel.refresh
            // deletes and re-inserts rows, so they come back with new ids. Rows that differ only
            // in those two fields do not rebind.
            override fun areContentsTheSame(oldItem: ConversationEntity, newItem: ConversationEntity) =
                oldItem.copy(id = 0, updatedAt = 0) == newItem.copy(id = 0, updatedAt = 0)
        }
    }

    class ViewHolder(val binding: ItemConversationBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Stays "+44" until setCountryPrefix is first called with another value.
     */
    private var countryPrefix = "+44"

    /** Unnamed numbers are shown in the phone's local format, so a new prefix re-binds every row. */
    fun setCountryPrefix(prefix: String) {
        if (prefix == countryPrefix) return
        countryPrefix = prefix
        // Any row can show a number, so no narrower notify call covers the change.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemConversationBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val conv = getItem(position)
        with(holder.binding) {
            tvName.text = PhoneUtils.displayName(conv.contactName, conv.contactNumber, countryPrefix)
            tvLastMessage.text = conv.lastMessage ?: ""
            tvTime.text = formatTime(conv.lastMessageTime)
            unreadDot.visibility = if (conv.isUnread) View.VISIBLE else View.GONE
            // The listener captures this bind's row, and a rebind replaces it, so a recycled view
            // never reports an older conversation.
            root.setOnClickListener { onClick(conv) }
        }
    }

    /** "HH:mm" for today, "dd/MM" for earlier days. */
    private fun formatTime(timestamp: Long): String {
        val now = Calendar.getInstance()
        val cal = Calendar.getInstance().apply { timeInMillis = timestamp }
        // Calendar and year are compared in the device's time zone. A message sent at 23:50
        // yesterday shows as "dd/MM" at 00:10 today, even though it is only 20 minutes old.
        val isToday = now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)
        val pattern = if (isToday) "HH:mm" else "dd/MM"
        // A new formatter is made on each call, in the default locale.
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestamp))
    }
}
