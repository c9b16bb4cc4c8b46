package com.dalvodex.sms_c;

public final class R {
    private R() {}

    public static final class color {
        public static int accent_inbound = 0x7f050019;
        public static int accent_outbound = 0x7f05001c;
        public static int battery_good = 0x7f050023;
        public static int battery_low = 0x7f050024;
        public static int battery_warn = 0x7f050025;
        public static int black = 0x7f050026;
        public static int brand_primary = 0x7f050027;
        public static int brand_primary_dark = 0x7f050028;
        public static int brand_primary_light = 0x7f050029;
        public static int brand_primary_text = 0x7f05002a;
        public static int bubble_in_dark = 0x7f050031;
        public static int bubble_in_light = 0x7f050032;
        public static int bubble_out_dark = 0x7f050033;
        public static int bubble_out_light = 0x7f050034;
        public static int card_dark = 0x7f050039;
        public static int card_light = 0x7f05003a;
        public static int error_color = 0x7f050074;
        public static int ic_launcher_background = 0x7f05007b;
        public static int surface_dark = 0x7f0503c5;
        public static int surface_light = 0x7f0503c6;
        public static int tick_delivered = 0x7f0503cd;
        public static int tick_failed = 0x7f0503ce;
        public static int tick_pending = 0x7f0503cf;
        public static int tick_sent = 0x7f0503d0;
        public static int white = 0x7f0503d3;

        private color() {}
    }

    public static final class drawable {
        public static int bg_chip = 0x7f07007a;
        public static int bg_chip_warning = 0x7f07007b;
        public static int bg_message_input = 0x7f07007c;
        public static int bg_unread_dot = 0x7f07007d;
        public static int bubble_inbound_bg = 0x7f070086;
        public static int bubble_outbound_bg = 0x7f070087;
        public static int ic_battery = 0x7f0700a3;
        public static int ic_check = 0x7f0700aa;
        public static int ic_check_double = 0x7f0700ab;
        public static int ic_domain = 0x7f0700ae;
        public static int ic_edit = 0x7f0700af;
        public static int ic_error = 0x7f0700b0;
        public static int ic_launcher_background = 0x7f0700b4;
        public static int ic_launcher_foreground = 0x7f0700b5;
        public static int ic_lock = 0x7f0700b6;
        public static int ic_message_notification = 0x7f0700ba;
        public static int ic_message_square = 0x7f0700bb;
        public static int ic_person = 0x7f0700c1;
        public static int ic_phone_android = 0x7f0700c2;
        public static int ic_schedule = 0x7f0700c3;
        public static int ic_search = 0x7f0700c4;
        public static int ic_send = 0x7f0700c6;
        public static int dalvodex_logo = 0x7f070110;

        private drawable() {}
    }

    public static final class id {
        public static int action_logout = 0x7f08003e;
        public static int action_mark_all_read = 0x7f08003f;
        public static int action_phonebook = 0x7f080045;
        public static int action_scheduled = 0x7f080046;
        public static int action_search = 0x7f080047;
        public static int action_settings = 0x7f080048;
        public static int app_bar = 0x7f080059;
        public static int app_bar_layout = 0x7f08005a;
        public static int bar_incoming = 0x7f080065;
        public static int bar_outgoing = 0x7f080066;
        public static int btn_battery_exemption = 0x7f080072;
        public static int btn_cancel = 0x7f080073;
        public static int btn_edit = 0x7f080074;
        public static int btn_login = 0x7f080075;
        public static int btn_logout = 0x7f080076;
        public static int btn_message = 0x7f080077;
        public static int btn_send = 0x7f080078;
        public static int card_bubble = 0x7f08007c;
        public static int chip_group_tags = 0x7f080087;
        public static int device_selector_bar = 0x7f0800ad;
        public static int empty_state = 0x7f0800c8;
        public static int et_domain = 0x7f0800cf;
        public static int et_message = 0x7f0800d0;
        public static int et_password = 0x7f0800d1;
        public static int et_recipient = 0x7f0800d2;
        public static int et_search = 0x7f0800d3;
        public static int et_username = 0x7f0800d4;
        public static int fab_new_message = 0x7f0800d8;
        public static int fragment_container = 0x7f0800e7;
        public static int input_area = 0x7f080107;
        public static int input_bar = 0x7f080108;
        public static int iv_avatar = 0x7f08010d;
        public static int iv_battery = 0x7f08010e;
        public static int iv_device_icon = 0x7f08010f;
        public static int iv_logo = 0x7f080110;
        public static int iv_media = 0x7f080111;
        public static int loading_container = 0x7f08011f;
        public static int progress_bar = 0x7f080195;
        public static int recycler_contacts = 0x7f08019b;
        public static int recycler_conversations = 0x7f08019c;
        public static int recycler_devices = 0x7f08019d;
        public static int recycler_messages = 0x7f08019e;
        public static int recycler_results = 0x7f08019f;
        public static int recycler_scheduled = 0x7f0801a0;
        public static int recycler_suggestions = 0x7f0801a1;
        public static int spinner_device = 0x7f0801d3;
        public static int suggestions_divider = 0x7f0801e9;
        public static int swipe_refresh = 0x7f0801eb;
        public static int switch_background_monitoring = 0x7f0801ec;
        public static int switch_notifications = 0x7f0801ed;
        public static int til_domain = 0x7f08020e;
        public static int til_password = 0x7f08020f;
        public static int til_search = 0x7f080210;
        public static int til_username = 0x7f080211;
        public static int toolbar = 0x7f080217;
        public static int tv_account = 0x7f080227;
        public static int tv_app_title = 0x7f080228;
        public static int tv_battery = 0x7f080229;
        public static int tv_body = 0x7f08022a;
        public static int tv_company = 0x7f08022b;
        public static int tv_contact = 0x7f08022c;
        public static int tv_contact_name = 0x7f08022d;
        public static int tv_device_badge = 0x7f08022e;
        public static int tv_device_model = 0x7f08022f;
        public static int tv_device_name = 0x7f080230;
        public static int tv_direction = 0x7f080231;
        public static int tv_domain = 0x7f080232;
        public static int tv_empty = 0x7f080233;
        public static int tv_error = 0x7f080234;
        public static int tv_footer = 0x7f080235;
        public static int tv_hint = 0x7f080236;
        public static int tv_last_message = 0x7f080237;
        public static int tv_name = 0x7f080238;
        public static int tv_number = 0x7f080239;
        public static int tv_overdue_badge = 0x7f08023a;
        public static int tv_recipient = 0x7f08023b;
        public static int tv_scheduled_at = 0x7f08023c;
        public static int tv_snippet = 0x7f08023d;
        public static int tv_time = 0x7f08023e;
        public static int tv_username = 0x7f08023f;
        public static int unread_dot = 0x7f080243;

        private id() {}
    }

    public static final class layout {
        public static int activity_login = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int activity_new_message = 0x7f0b001e;
        public static int activity_phonebook_search = 0x7f0b001f;
        public static int activity_scheduled = 0x7f0b0020;
        public static int activity_search = 0x7f0b0021;
        public static int activity_settings = 0x7f0b0022;
        public static int activity_thread = 0x7f0b0023;
        public static int fragment_conversations = 0x7f0b0034;
        public static int item_contact = 0x7f0b0037;
        public static int item_contact_suggestion = 0x7f0b0038;
        public static int item_conversation = 0x7f0b0039;
        public static int item_device_notification = 0x7f0b003a;
        public static int item_message_inbound = 0x7f0b003b;
        public static int item_message_outbound = 0x7f0b003c;
        public static int item_scheduled = 0x7f0b003d;
        public static int item_search_result = 0x7f0b003e;

        private layout() {}
    }

    public static final class menu {
        public static int menu_main = 0x7f0d0000;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher_round = 0x7f0e0000;

        private mipmap() {}
    }

    public static final class string {
        public static int account_section = 0x7f11001b;
        public static int app_name = 0x7f11001d;
        public static int battery_label = 0x7f11001f;
        public static int cancel = 0x7f11002c;
        public static int confirm_logout = 0x7f110043;
        public static int contact_avatar = 0x7f110044;
        public static int device_label = 0x7f110045;
        public static int device_notifications_hint = 0x7f110046;
        public static int device_notifications_section = 0x7f110047;
        public static int domain_hint = 0x7f110048;
        public static int gcm_defaultSenderId = 0x7f11004f;
        public static int google_api_key = 0x7f110050;
        public static int google_app_id = 0x7f110051;
        public static int google_crash_reporting_api_key = 0x7f110052;
        public static int google_storage_bucket = 0x7f110053;
        public static int loading = 0x7f110057;
        public static int logout = 0x7f110058;
        public static int logout_confirm = 0x7f110059;
        public static int menu_logout = 0x7f110081;
        public static int menu_phonebook = 0x7f110082;
        public static int menu_settings = 0x7f110083;
        public static int message_hint = 0x7f110084;
        public static int message_status = 0x7f110085;
        public static int mms_image = 0x7f110086;
        public static int new_message = 0x7f1100cb;
        public static int no_contacts_found = 0x7f1100cc;
        public static int no_conversations = 0x7f1100cd;
        public static int no_messages = 0x7f1100ce;
        public static int notif_disabled = 0x7f1100cf;
        public static int notif_enabled = 0x7f1100d0;
        public static int password_hint = 0x7f1100d1;
        public static int phonebook = 0x7f1100d7;
        public static int project_id = 0x7f1100d8;
        public static int recipient_hint = 0x7f1100d9;
        public static int search_contacts_hint = 0x7f1100da;
        public static int send = 0x7f1100df;
        public static int send_message = 0x7f1100e0;
        public static int settings = 0x7f1100e1;
        public static int sign_in = 0x7f1100e4;
        public static int sign_in_to_continue = 0x7f1100e5;
        public static int to_label = 0x7f1100e7;
        public static int username_hint = 0x7f1100e8;

        private string() {}
    }

    public static final class style {
        public static int BubbleInbound = 0x7f120122;
        public static int BubbleOutbound = 0x7f120123;
        public static int CircleImageView = 0x7f120127;
        public static int CircleShapeAppearance = 0x7f120128;
        public static int PositiveButtonStyle = 0x7f120151;
        public static int ThemeOverlay_App_MaterialAlertDialog = 0x7f1202be;
        public static int ThemeOverlay_App_Toolbar = 0x7f1202bf;
        public static int Theme_SMSC = 0x7f1202bd;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_provider_paths = 0x7f140002;

        private xml() {}
    }
}
