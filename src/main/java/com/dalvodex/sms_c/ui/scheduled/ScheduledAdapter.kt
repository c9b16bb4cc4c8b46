/*
 * Shows scheduled messages in a RecyclerView list, one row per message, with edit and cancel
 * buttons that pass the row's message back to callbacks supplied by the owner. Rows are matched by
 * id together with deviceId, so the same id on two devices counts as two separate items. Times
 * arrive as "yyyy-MM-dd HH:mm:ss" strings. They are reformatted for display and compared with the
 * current time to show an overdue badge. A string that fails to parse is shown as it came.
 */
package com.dalvodex.sms_c.ui.scheduled

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dalvodex.sms_c.api.ScheduledMessage
import com.dalvodex.sms_c.databinding.ItemScheduledBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScheduledAdapter(
    private val onEdit: (ScheduledMessage) -> Unit,
    private val onCancel: (ScheduledMessage) -> Unit
) : ListAdapter<ScheduledMessage, ScheduledAdapter.ViewHolder>(DiffCallback) {

    /**
     * Two entries are the same row only when both id and deviceId match. Contents compare the
     * whole message with equals, so any changed field makes DiffUtil rebind that row.
     */
    companion object DiffCallback : DiffUtil.ItemCallback<ScheduledMessage>() {
        override fun areItemsTheSame(old: ScheduledMessage, new: ScheduledMessage): Boolean =
            old.id == new.id && old.deviceId == new.deviceId
        override fun areContentsTheSame(old: ScheduledMessage, new: ScheduledMessage): Boolean = old == new
    }

    inner class ViewHolder(private val binding: ItemScheduledBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(msg: ScheduledMessage) {
            // Falls back to the raw recipient when no contact name is known.
            binding.tvRecipient.text = msg.contactName ?: msg.recipient
            binding.tvBody.text = msg.body ?: ""
            binding.tvDeviceBadge.text = msg.deviceName
            binding.tvScheduledAt.text = formatScheduled(msg.scheduledFor)

            // Overdue when the scheduled time has already passed; unparseable times are not overdue
            val overdue = try {
                // Parses in the device's default time zone and locale, so the overdue check
                // depends on the phone's clock settings.
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .parse(msg.scheduledFor)?.before(Date()) ?: false
            } catch (_: Exception) { false }
            binding.tvOverdueBadge.visibility = if (overdue) View.VISIBLE
                                                else View.GONE

            // Listeners are replaced on every bind, so a recycled view reports the message it now
            // shows rather than one it showed before.
            binding.btnEdit.setOnClickListener { onEdit(msg) }
            binding.btnCancel.setOnClickListener { onCancel(msg) }
        }

        private fun formatScheduled(raw: String): String {
            return try {
                val inFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val outFmt = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault())
                // A null parse result or any parse exception returns the input unchanged, so a
                // malformed time still appears as text instead of a blank field.
                val date = inFmt.parse(raw) ?: return raw
                outFmt.format(date)
            } catch (_: Exception) { raw }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemScheduledBinding.inflate(
            LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        holder.bind(getItem(position))
}
