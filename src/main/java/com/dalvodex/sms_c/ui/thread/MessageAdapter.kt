/*
 * Renders a list of Message values in a RecyclerView as chat bubbles, choosing an inbound or
 * outbound row layout from each message's direction. Both view holders restyle their bubble and
 * body text on every bind, using branding colors when they are set and theme colors otherwise, and
 * both show a time from formatTimestamp. Inbound rows can show the first image attachment, and
 * tapping it offers to open the file through a FileProvider URI or save it to shared storage. Both
 * of those paths read the file's bytes first and write them only to a location that fileInside
 * accepts. Outbound rows instead build a footer from the sender, the time and a colored
 * delivery-status mark.
 */
package com.dalvodex.sms_c.ui.thread

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dalvodex.sms_c.R
import com.dalvodex.sms_c.api.Message
import com.dalvodex.sms_c.databinding.ItemMessageInboundBinding
import com.dalvodex.sms_c.databinding.ItemMessageOutboundBinding
import com.dalvodex.sms_c.ui.branding.BrandingManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Takes the Context used for colors, dialogs, toasts and file access; list updates are diffed by
 * DiffCallback.
 */
class MessageAdapter(
    private val context: Context,
    private val onMediaClick: (String, String) -> Unit
) : ListAdapter<Message, RecyclerView.ViewHolder>(DiffCallback) {

    companion object {
        private const val VIEW_TYPE_INBOUND = 0
        private const val VIEW_TYPE_OUTBOUND = 1

        /**
         * Items match by serverId, so a message whose status or body changes keeps its row and is
         * rebound; contents compare with equals, so any difference it reports triggers a rebind.
         */
        val DiffCallback = object : DiffUtil.ItemCallback<Message>() {
            override fun areItemsTheSame(oldItem: Message, newItem: Message) =
                oldItem.serverId == newItem.serverId
            override fun areContentsTheSame(oldItem: Message, newItem: Message) =
                oldItem == newItem
        }
    }

    /**
     * True only when the configuration's night bits equal UI_MODE_NIGHT_YES; an undefined night
     * mode counts as day.
     */
    private fun isNight(context: Context) =
        (context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /**
     * A branding color wins; otherwise one of four theme colors is picked by direction and night
     * mode, e.g. an outgoing bubble at night gets bubble_out_dark.
     */
    private fun applyBubbleStyle(bubble: LinearLayout, isIncoming: Boolean) {
        val night = isNight(context)
        // Get user-configured color or fall back to theme default
        val bubbleColor = BrandingManager.getBubbleColor(context, isIncoming, night)
            ?: context.getColor(
                when {
                    isIncoming && night  -> R.color.bubble_in_dark
                    isIncoming           -> R.color.bubble_in_light
                    night                -> R.color.bubble_out_dark
                    else                 -> R.color.bubble_out_light
                }
            )
        val accentColor = BrandingManager.getAccentColor(context, isIncoming, night)
        // Rounds the density to whole pixels so the stroke is about 1dp: a density of 2.75 gives
        // (2.75 + 0.5).toInt() = 3 px.
        val strokePx = (context.resources.displayMetrics.density + 0.5f).toInt()

        // Apply to the background drawable directly
        val bg = bubble.background
        // Backgrounds that are not a GradientDrawable are left unstyled. mutate() gives this view
        // its own drawable state, so recoloring one bubble does not recolor other bubbles that
        // share the same constant state.
        if (bg is GradientDrawable) {
            val gd = bg.mutate() as GradientDrawable
            gd.setColor(bubbleColor)
            gd.setStroke(strokePx, accentColor)
        }
    }

    /**
     * Uses the branding font color when one is set; otherwise reads textColorPrimary from the
     * context's theme.
     */
    private fun applyFontColor(tvBody: TextView, isIncoming: Boolean) {
        val night = isNight(context)
        val customColor = BrandingManager.getFontColor(context, isIncoming, night)
        if (customColor != null) {
            tvBody.setTextColor(customColor)
        } else {
            // Fall back to theme primary text color
            val attr = context.obtainStyledAttributes(
                intArrayOf(android.R.attr.textColorPrimary))
            // The fallback color applies only if the theme lacks the attribute; recycle must come
            // after the read.
            val themeColor = attr.getColor(0, if (night) Color.WHITE else Color.BLACK)
            attr.recycle()
            tvBody.setTextColor(themeColor)
        }
    }

    /**
     * Any direction other than exactly "incoming", including a differently cased value, renders as
     * outbound.
     */
    override fun getItemViewType(position: Int) =
        if (getItem(position).direction == "incoming") VIEW_TYPE_INBOUND
        else VIEW_TYPE_OUTBOUND

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_INBOUND) {
            val binding = ItemMessageInboundBinding.inflate(inflater, parent, false)
            InboundViewHolder(binding)
        } else {
            val binding = ItemMessageOutboundBinding.inflate(inflater, parent, false)
            OutboundViewHolder(binding)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = getItem(position)
        when (holder) {
            is InboundViewHolder -> holder.bind(message)
            is OutboundViewHolder -> holder.bind(message)
        }
    }

    inner class InboundViewHolder(private val binding: ItemMessageInboundBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Each branch sets the body text, media visibility and time, because a recycled row still
         * holds the values of its previous message.
         */
        fun bind(message: Message) {
            applyBubbleStyle(binding.cardBubble, isIncoming = true)
            applyFontColor(binding.tvBody, isIncoming = true)

            // Filter to only image and video items
            val mediaItems = message.mediaItems?.filter {
                it.mimeType.startsWith("image/") ||
                it.mimeType.startsWith("video/")
            }

            // An MMS with no image or video shows its body, or the placeholder when the body is
            // blank, and skips the media branches.
            if (message.type == "mms" && (mediaItems == null || mediaItems.isEmpty())) {
                binding.tvBody.text = if (message.body.isNotBlank()) message.body
                                      else "📎 [Media unavailable]"
                binding.ivMedia.visibility = View.GONE
                binding.tvTime.text = formatTimestamp(message.timestamp)
                return
            }

            // Only the first image or video is considered; later attachments are not shown.
            if (!mediaItems.isNullOrEmpty()) {
                val item = mediaItems.first()
                binding.tvBody.text = message.body
                val file = item.localPath?.let { File(it) }
                // The image is decoded at full size on the binding thread. A video file that
                // exists falls through to the final else and shows no thumbnail.
                if (file != null && file.exists() && item.mimeType.startsWith("image/")) {
                    binding.ivMedia.visibility = View.VISIBLE
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    binding.ivMedia.setImageBitmap(bitmap)
                    binding.ivMedia.setOnClickListener {
                        showMediaOptions(context, file, item.mimeType, item.filename)
                    }
                } else if (file != null && !file.exists()) {
                    binding.ivMedia.visibility = View.GONE
                    binding.tvBody.text = if (message.body.isNotBlank()) message.body
                                          else "📎 [Media unavailable]"
                } else {
                    // Reached when there is no local path, or when the file is an existing video.
                    binding.ivMedia.visibility = View.GONE
                }
            } else {
                binding.tvBody.text = message.body
                binding.ivMedia.visibility = View.GONE
            }

            binding.tvTime.text = formatTimestamp(message.timestamp)
        }
    }

    inner class OutboundViewHolder(private val binding: ItemMessageOutboundBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(message: Message) {
            applyBubbleStyle(binding.cardBubble, isIncoming = false)
            applyFontColor(binding.tvBody, isIncoming = false)
            // An MMS with a null or empty media list gets the placeholder when its body is blank;
            // outbound rows never display media.
            if (message.type == "mms" && message.mediaItems.isNullOrEmpty()) {
                binding.tvBody.text = if (message.body.isNotBlank()) message.body
                                      else "📎 [Media unavailable]"
            } else {
                binding.tvBody.text = message.body
            }
            // A null or blank username falls back to "Device".
            val sentBy = message.sentByUsername?.takeIf { it.isNotBlank() } ?: "Device"
            val time = formatTimestamp(message.timestamp)
            // Each status maps to a mark and its color; unknown statuses get the same pending dot
            // as fcm_sent and http_sent.
            val (statusIcon, colorRes) = when (message.status) {
                "handset_sent"               -> " ✓" to R.color.tick_sent
                "handset_received",
                "handset_delivered"          -> " ✓" to R.color.tick_delivered
                "handset_failed",
                "fcm_failed",
                "failed"                     -> " ✗" to R.color.tick_failed
                "scheduled", "fcm_queued"    -> " ○" to R.color.tick_pending
                "fcm_sent", "http_sent"      -> " ●" to R.color.tick_pending
                else                         -> " ●" to R.color.tick_pending
            }
            val baseText = "$sentBy · $time"
            val fullText = baseText + statusIcon
            // Only the mark is colored. For "Device · 14:05 ✓" the span runs from 14 to 16,
            // covering just the space and the tick.
            val spannable = SpannableString(fullText)
            spannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, colorRes)),
                baseText.length,
                fullText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            binding.tvFooter.text = spannable
        }
    }

    /**
     * The whole file is read into memory only after the user picks an option; a failed read shows
     * a toast and stops. The file's own name stands in when no filename is given.
     */
    private fun showMediaOptions(context: Context, file: File, mimeType: String, filename: String?) {
        MaterialAlertDialogBuilder(context)
            .setTitle("Media")
            .setItems(arrayOf("Open", "Save to device")) { _, which ->
                val bytes = try { file.readBytes() } catch (e: Exception) {
                    Toast.makeText(context, "File no longer available", Toast.LENGTH_SHORT).show(); return@setItems
                }
                // The indexes follow the order of the item array: 0 is Open and 1 is Save.
                when (which) {
                    0 -> openMedia(context, bytes, mimeType, filename ?: file.name)
                    1 -> saveToDevice(context, bytes, mimeType, filename ?: file.name)
                }
            }.show()
    }

    private fun openMedia(context: Context, bytes: ByteArray, mimeType: String, filename: String?) {
        try {
            // The extension comes from the MIME subtype with any "+xml" removed, e.g.
            // image/svg+xml gives svg.
            val ext = mimeType.substringAfter("/").replace("+xml", "")
            val name = filename ?: "media_${System.currentTimeMillis()}.$ext"
            // fileInside rejects names that resolve outside cacheDir; its SecurityException lands
            // in the catch as the "Cannot open file" toast.
            val file = fileInside(context.cacheDir, name)
            file.outputStream().use { it.write(bytes) }
            // The authority must match a FileProvider declared as this package name plus
            // ".fileprovider" that shares cacheDir, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                // The read grant lets the receiving app open the content URI; NEW_TASK allows the
                // start from a context that is not an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(Intent.createChooser(intent, "Open with"))
        } catch (e: Exception) {
            Toast.makeText(context, "Cannot open file", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On Android 10 and later this inserts a MediaStore row under Movies or Pictures and streams
     * the bytes into it; older versions write straight to the public directory. Every type that is
     * not video goes to the images collection. Success is reported only when a URI was produced,
     * and any exception, including one from fileInside, is reported as a failure.
     */
    private fun saveToDevice(context: Context, bytes: ByteArray, mimeType: String, filename: String?) {
        try {
            val ext = mimeType.substringAfter("/").replace("+xml", "")
            val name = filename ?: "SMSC_${System.currentTimeMillis()}.$ext"
            var uri: Uri? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val collection = if (mimeType.startsWith("video/"))
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                else
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                val cv = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH,
                        if (mimeType.startsWith("video/")) Environment.DIRECTORY_MOVIES
                        else Environment.DIRECTORY_PICTURES)
                }
                // A null result from insert skips the write and the success toast.
                uri = context.contentResolver.insert(collection, cv)
                uri?.let { context.contentResolver.openOutputStream(it)?.use { s -> s.write(bytes) } }
            } else {
                val dir = Environment.getExternalStoragePublicDirectory(
                    if (mimeType.startsWith("video/")) Environment.DIRECTORY_MOVIES
                    else Environment.DIRECTORY_PICTURES)
                // The result of mkdirs is ignored; if the directory is missing, the write throws
                // and is caught.
                dir.mkdirs()
                val file = fileInside(dir, name)
                file.outputStream().use { it.write(bytes) }
                uri = Uri.fromFile(file)
            }
            if (uri != null) Toast.makeText(context, "Saved to device", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Failed to save", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both paths are canonicalized, so ".." segments and symlinks are resolved before the check.
     * The result must lie strictly below dir, so a name like "../x", or one that resolves to dir
     * itself, is rejected.
     */
    private fun fileInside(dir: File, name: String): File {
        val base = dir.canonicalFile
        val file = File(base, name).canonicalFile
        if (!file.path.startsWith(base.path + File.separator)) {
            throw SecurityException("Invalid file name")
        }
        return file
    }

    /**
     * Chooses a format by age. A timestamp on the same calendar day gives HH:mm, one under seven
     * days old gives the weekday and time, and anything older gives dd/MM and time with no year.
     */
    private fun formatTimestamp(timestamp: Long): String {
        val cal = Calendar.getInstance()
        val msgCal = Calendar.getInstance().apply { timeInMillis = timestamp }
        val today = cal.get(Calendar.DAY_OF_YEAR)
        val yr = cal.get(Calendar.YEAR)
        val isToday = yr == msgCal.get(Calendar.YEAR) && today == msgCal.get(Calendar.DAY_OF_YEAR)
        // This counts elapsed milliseconds, not calendar weeks, so a message 6 days and 23 hours
        // old shows its weekday. A future timestamp that is not today also passes, because the
        // difference is negative.
        val isThisWeek = (cal.timeInMillis - timestamp) < 7 * 24 * 60 * 60 * 1000L
        // The formatters are created on each call and use the default locale and time zone.
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        val dayFmt = SimpleDateFormat("EEE", Locale.getDefault())
        val dateFmt = SimpleDateFormat("dd/MM", Locale.getDefault())
        return when {
            isToday -> fmt.format(Date(timestamp))
            isThisWeek -> "${dayFmt.format(Date(timestamp))} ${fmt.format(Date(timestamp))}"
            else -> "${dateFmt.format(Date(timestamp))} ${fmt.format(Date(timestamp))}"
        }
    }
}
