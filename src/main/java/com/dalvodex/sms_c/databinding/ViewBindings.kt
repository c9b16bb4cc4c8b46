/*
 * Each binding class resolves its views once, at construction, by calling findViewById on the
 * inflated root. Holders and screens can then keep the binding and reuse its properties without
 * further lookups. Screens with their own window inflate with no parent and pass root to
 * setContentView. List rows and the fragment inflate against their parent and attach only when
 * asked. The private constructors leave the companion inflate as the only way to build a binding,
 * so root always comes from the named layout. A root of any other view type fails the cast with
 * ClassCastException.
 */
package com.dalvodex.sms_c.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalvodex.sms_c.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

// View bindings for the layouts the screens inflate: one class per layout, `root` typed as the layout's root
// and one property per view with an id (the id in camelCase).

class ActivityLoginBinding private constructor(val root: LinearLayout) {
    /**
     * Properties are initialised in declaration order after root is set. An id that is missing
     * from the layout makes findViewById return null here.
     */
    val ivLogo: ImageView = root.findViewById(R.id.iv_logo)
    val tvAppTitle: TextView = root.findViewById(R.id.tv_app_title)
    val tilDomain: TextInputLayout = root.findViewById(R.id.til_domain)
    val etDomain: TextInputEditText = root.findViewById(R.id.et_domain)
    val tilUsername: TextInputLayout = root.findViewById(R.id.til_username)
    val etUsername: TextInputEditText = root.findViewById(R.id.et_username)
    val tilPassword: TextInputLayout = root.findViewById(R.id.til_password)
    val etPassword: TextInputEditText = root.findViewById(R.id.et_password)
    val btnLogin: MaterialButton = root.findViewById(R.id.btn_login)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val tvError: TextView = root.findViewById(R.id.tv_error)
    companion object {
        // Inflating with a null parent means the root's layout_ attributes are not applied until
        // setContentView places it. LoginActivity reads etDomain, etUsername and etPassword,
        // disables btnLogin, and toggles progressBar and tvError from LoginState.
        fun inflate(inflater: LayoutInflater) =
            ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null) as LinearLayout)
    }
}

/**
 * This is the only binding whose root is a CoordinatorLayout. It holds the device spinner, the
 * battery views, fragmentContainer for hosted fragments and the new-message FAB.
 */
class ActivityMainBinding private constructor(val root: CoordinatorLayout) {
    val appBar: AppBarLayout = root.findViewById(R.id.app_bar)
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val deviceSelectorBar: LinearLayout = root.findViewById(R.id.device_selector_bar)
    val spinnerDevice: Spinner = root.findViewById(R.id.spinner_device)
    val ivBattery: ImageView = root.findViewById(R.id.iv_battery)
    val tvBattery: TextView = root.findViewById(R.id.tv_battery)
    val fragmentContainer: FrameLayout = root.findViewById(R.id.fragment_container)
    val fabNewMessage: FloatingActionButton = root.findViewById(R.id.fab_new_message)
    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null) as CoordinatorLayout)
    }
}

/**
 * The root is a FrameLayout holding the pull-to-refresh list and an emptyState text.
 */
class FragmentConversationsBinding private constructor(val root: FrameLayout) {
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh)
    val recyclerConversations: RecyclerView = root.findViewById(R.id.recycler_conversations)
    val emptyState: TextView = root.findViewById(R.id.empty_state)
    companion object {
        // The layout is inflated against parent with attachToRoot false, so its layout_ attributes
        // are resolved for that parent without adding it. The root is added afterwards only when
        // attachToParent is true. With a null parent it is never added.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentConversationsBinding(inflater.inflate(R.layout.fragment_conversations, parent, false) as FrameLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}

/**
 * ConversationAdapter builds one of these per row, with attachToParent false, because RecyclerView
 * adds item views itself. It sets the name, last message and time texts, and shows unreadDot only
 * for unread rows.
 */
class ItemConversationBinding private constructor(val root: LinearLayout) {
    val ivAvatar: ImageView = root.findViewById(R.id.iv_avatar)
    val tvName: TextView = root.findViewById(R.id.tv_name)
    val tvLastMessage: TextView = root.findViewById(R.id.tv_last_message)
    val tvTime: TextView = root.findViewById(R.id.tv_time)
    val unreadDot: View = root.findViewById(R.id.unread_dot)
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemConversationBinding(inflater.inflate(R.layout.item_conversation, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}

/**
 * The message list, a loadingContainer and the inputArea with etMessage and btnSend share one
 * LinearLayout under the app bar.
 */
class ActivityThreadBinding private constructor(val root: LinearLayout) {
    val appBarLayout: AppBarLayout = root.findViewById(R.id.app_bar_layout)
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val recyclerMessages: RecyclerView = root.findViewById(R.id.recycler_messages)
    val loadingContainer: FrameLayout = root.findViewById(R.id.loading_container)
    val inputArea: LinearLayout = root.findViewById(R.id.input_area)
    val etMessage: EditText = root.findViewById(R.id.et_message)
    val btnSend: MaterialButton = root.findViewById(R.id.btn_send)
    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityThreadBinding(inflater.inflate(R.layout.activity_thread, null) as LinearLayout)
    }
}

/**
 * Inbound rows have ivMedia and tvTime. The outbound binding below has tvFooter and no image, so
 * code binding both row kinds has to branch on the direction.
 */
class ItemMessageInboundBinding private constructor(val root: LinearLayout) {
    val cardBubble: LinearLayout = root.findViewById(R.id.card_bubble)
    val tvBody: TextView = root.findViewById(R.id.tv_body)
    val ivMedia: ImageView = root.findViewById(R.id.iv_media)
    val tvTime: TextView = root.findViewById(R.id.tv_time)
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemMessageInboundBinding(inflater.inflate(R.layout.item_message_inbound, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}

/**
 * Both message bindings expose cardBubble and tvBody under the same names, so bubble styling can
 * treat them alike. Only the footer view differs.
 */
class ItemMessageOutboundBinding private constructor(val root: LinearLayout) {
    val cardBubble: LinearLayout = root.findViewById(R.id.card_bubble)
    val tvBody: TextView = root.findViewById(R.id.tv_body)
    val tvFooter: TextView = root.findViewById(R.id.tv_footer)
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemMessageOutboundBinding(inflater.inflate(R.layout.item_message_outbound, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}

/**
 * etRecipient sits above a suggestions list with its own divider view. The divider and the list
 * are separate properties, so each can be shown or hidden on its own.
 */
class ActivityNewMessageBinding private constructor(val root: LinearLayout) {
    val appBarLayout: AppBarLayout = root.findViewById(R.id.app_bar_layout)
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val etRecipient: TextInputEditText = root.findViewById(R.id.et_recipient)
    val suggestionsDivider: View = root.findViewById(R.id.suggestions_divider)
    val recyclerSuggestions: RecyclerView = root.findViewById(R.id.recycler_suggestions)
    val inputBar: LinearLayout = root.findViewById(R.id.input_bar)
    val etMessage: EditText = root.findViewById(R.id.et_message)
    val btnSend: MaterialButton = root.findViewById(R.id.btn_send)
    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityNewMessageBinding(inflater.inflate(R.layout.activity_new_message, null) as LinearLayout)
    }
}

/**
 * A suggestion row holds only a name and a number. The full phonebook row, ItemContactBinding,
 * adds company, tags and a message button.
 */
class ItemContactSuggestionBinding private constructor(val root: LinearLayout) {
    val tvName: TextView = root.findViewById(R.id.tv_name)
    val tvNumber: TextView = root.findViewById(R.id.tv_number)
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemContactSuggestionBinding(inflater.inflate(R.layout.item_contact_suggestion, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}

/**
 * The search screen has three status views besides the results list: progressBar, tvHint and
 * tvEmpty. The phonebook search binding below has no tvHint.
 */
class ActivitySearchBinding private constructor(val root: LinearLayout) {
    val appBarLayout: AppBarLayout = root.findViewById(R.id.app_bar_layout)
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val tilSearch: TextInputLayout = root.findViewById(R.id.til_search)
    val etSearch: TextInputEditText = root.findViewById(R.id.et_search)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val tvHint: TextView = root.findViewById(R.id.tv_hint)
    val tvEmpty: TextView = root.findViewById(R.id.tv_empty)
    val recyclerResults: RecyclerView = root.findViewById(R.id.recycler_results)
    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySearchBinding(inflater.inflate(R.layout.activity_search, null) as LinearLayout)
    }
}

/**
 * tvDirection is a separate view from the snippet, so a result's direction can be styled apart
 * from its text.
 */
class ItemSearchResultBinding private constructor(val root: LinearLayout) {
    val tvName: TextView = root.findViewById(R.id.tv_name)
    val tvSnippet: TextView = root.findViewById(R.id.tv_snippet)
    val tvDirection: TextView = root.findViewById(R.id.tv_direction)
    val tvTime: TextView = root.findViewById(R.id.tv_time)
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemSearchResultBinding(inflater.inflate(R.layout.item_search_result, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}

/**
 * PhonebookSearchActivity types into etSearch, shows progressBar during a request, and shows
 * tvEmpty only when a finished search returns nothing.
 */
class ActivityPhonebookSearchBinding private constructor(val root: LinearLayout) {
    val appBarLayout: AppBarLayout = root.findViewById(R.id.app_bar_layout)
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val tilSearch: TextInputLayout = root.findViewById(R.id.til_search)
    val etSearch: TextInputEditText = root.findViewById(R.id.et_search)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val tvEmpty: TextView = root.findViewById(R.id.tv_empty)
    val recyclerContacts: RecyclerView = root.findViewById(R.id.recycler_contacts)
    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityPhonebookSearchBinding(inflater.inflate(R.layout.activity_phonebook_search, null) as LinearLayout)
    }
}

/**
 * ContactAdapter fills tvName, tvNumber and tvCompany, and rebuilds chipGroupTags on each bind.
 * btnMessage opens the contact's thread, not a tap on the whole row.
 */
class ItemContactBinding private constructor(val root: LinearLayout) {
    val tvName: TextView = root.findViewById(R.id.tv_name)
    val tvNumber: TextView = root.findViewById(R.id.tv_number)
    val tvCompany: TextView = root.findViewById(R.id.tv_company)
    val chipGroupTags: ChipGroup = root.findViewById(R.id.chip_group_tags)
    val btnMessage: MaterialButton = root.findViewById(R.id.btn_message)
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemContactBinding(inflater.inflate(R.layout.item_contact, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}

/**
 * Scheduled messages use a pull-to-refresh list with tvEmpty as its empty text.
 */
class ActivityScheduledBinding private constructor(val root: LinearLayout) {
    val appBarLayout: AppBarLayout = root.findViewById(R.id.app_bar_layout)
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh)
    val recyclerScheduled: RecyclerView = root.findViewById(R.id.recycler_scheduled)
    val tvEmpty: TextView = root.findViewById(R.id.tv_empty)
    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityScheduledBinding(inflater.inflate(R.layout.activity_scheduled, null) as LinearLayout)
    }
}

/**
 * Each scheduled row has two badge texts, one for the device and one for overdue, next to its edit
 * and cancel buttons.
 */
class ItemScheduledBinding private constructor(val root: LinearLayout) {
    val tvRecipient: TextView = root.findViewById(R.id.tv_recipient)
    val tvDeviceBadge: TextView = root.findViewById(R.id.tv_device_badge)
    val tvOverdueBadge: TextView = root.findViewById(R.id.tv_overdue_badge)
    val tvScheduledAt: TextView = root.findViewById(R.id.tv_scheduled_at)
    val tvBody: TextView = root.findViewById(R.id.tv_body)
    val btnEdit: MaterialButton = root.findViewById(R.id.btn_edit)
    val btnCancel: MaterialButton = root.findViewById(R.id.btn_cancel)
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemScheduledBinding(inflater.inflate(R.layout.item_scheduled, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}

/**
 * Account details, the per-device notification list, the background-monitoring switch and the
 * battery-exemption and logout buttons all sit in one LinearLayout.
 */
class ActivitySettingsBinding private constructor(val root: LinearLayout) {
    val appBarLayout: AppBarLayout = root.findViewById(R.id.app_bar_layout)
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val tvAccount: TextView = root.findViewById(R.id.tv_account)
    val tvUsername: TextView = root.findViewById(R.id.tv_username)
    val tvDomain: TextView = root.findViewById(R.id.tv_domain)
    val recyclerDevices: RecyclerView = root.findViewById(R.id.recycler_devices)
    val switchBackgroundMonitoring: SwitchMaterial = root.findViewById(R.id.switch_background_monitoring)
    val btnBatteryExemption: MaterialButton = root.findViewById(R.id.btn_battery_exemption)
    val btnLogout: MaterialButton = root.findViewById(R.id.btn_logout)
    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null) as LinearLayout)
    }
}

/**
 * Each device row holds the device's name, its model and its own notifications switch.
 */
class ItemDeviceNotificationBinding private constructor(val root: LinearLayout) {
    val tvDeviceName: TextView = root.findViewById(R.id.tv_device_name)
    val tvDeviceModel: TextView = root.findViewById(R.id.tv_device_model)
    val switchNotifications: SwitchMaterial = root.findViewById(R.id.switch_notifications)
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemDeviceNotificationBinding(inflater.inflate(R.layout.item_device_notification, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}
