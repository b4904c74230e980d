package me.seltedor.ibouquiniste;

public final class R {

    private R() {
    }

    public static final class anim {

        private anim() {
        }

        public static int ui_fade_in = 2130771968;
        public static int ui_fade_out = 2130771969;
        public static int ui_hold = 2130771970;
    }

    public static final class color {

        private color() {
        }

        public static int subscription_accent = 2130837504;
        public static int subscription_ink = 2130837505;
        public static int subscription_mint = 2130837506;
        public static int subscription_muted = 2130837507;
        public static int subscription_paper = 2130837508;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int app_icon = 2130903040;
        public static int cloud_reading_devices = 2130903041;
        public static int cloud_subscription_action = 2130903042;
        public static int cloud_subscription_card = 2130903043;
        public static int startup_icon = 2130903044;
    }

    public static final class id {

        private id() {
        }

        public static int cloud_delete_link = 2130968576;
        public static int cloud_expiry = 2130968577;
        public static int cloud_identity = 2130968578;
        public static int cloud_limits = 2130968579;
        public static int cloud_logout = 2130968580;
        public static int cloud_name = 2130968581;
        public static int cloud_offer = 2130968582;
        public static int cloud_offer_capacity = 2130968583;
        public static int cloud_plan_name = 2130968584;
        public static int cloud_privacy = 2130968585;
        public static int cloud_sync_books = 2130968586;
        public static int cloud_sync_errors = 2130968587;
        public static int cloud_sync_reading = 2130968588;
        public static int cloud_sync_status = 2130968589;
        public static int cloud_upgrade = 2130968590;
        public static int library_row_version = 2130968591;
        public static int ui_motion_enabled = 2130968592;
        public static int ui_motion_state = 2130968593;
    }

    public static final class integer {

        private integer() {
        }

        public static int ui_motion_duration = 2131034112;
    }

    public static final class layout {

        private layout() {
        }

        public static int cloud_subscription = 2131099648;
    }

    public static final class plurals {

        private plurals() {
        }

        public static int library_book_count = 2131165184;
    }

    public static final class string {

        private string() {
        }

        public static int about = 2131230720;
        public static int about_text = 2131230721;
        public static int add_bookmark = 2131230722;
        public static int add_catalog = 2131230723;
        public static int add_quote = 2131230724;
        public static int added = 2131230725;
        public static int all_books = 2131230726;
        public static int animation = 2131230727;
        public static int announcement_close = 2131230728;
        public static int app_name = 2131230729;
        public static int archive_existing = 2131230730;
        public static int archive_processed = 2131230731;
        public static int auth_back_to_sign_in = 2131230732;
        public static int auth_confirm_needed = 2131230733;
        public static int auth_confirm_requested = 2131230734;
        public static int auth_confirm_title = 2131230735;
        public static int auth_email_invalid = 2131230736;
        public static int auth_incorrect_credentials = 2131230737;
        public static int auth_intro = 2131230738;
        public static int auth_mail_unavailable = 2131230739;
        public static int auth_password_required = 2131230740;
        public static int auth_reset_prompt = 2131230741;
        public static int auth_reset_requested = 2131230742;
        public static int auth_sign_in_title = 2131230743;
        public static int auth_signing_in = 2131230744;
        public static int auth_unavailable = 2131230745;
        public static int author = 2131230746;
        public static int author_shelf_label = 2131230747;
        public static int authors = 2131230748;
        public static int auto = 2131230749;
        public static int back = 2131230750;
        public static int book_actions = 2131230751;
        public static int bookmark = 2131230752;
        public static int bookmark_title = 2131230753;
        public static int bookmarks = 2131230754;
        public static int brightness = 2131230755;
        public static int build_version = 2131230756;
        public static int cancel = 2131230757;
        public static int catalog_actions = 2131230758;
        public static int catalog_choose_format = 2131230759;
        public static int catalog_close = 2131230760;
        public static int catalog_edit = 2131230761;
        public static int catalog_edition = 2131230762;
        public static int catalog_empty = 2131230763;
        public static int catalog_english = 2131230764;
        public static int catalog_epub3_images = 2131230765;
        public static int catalog_epub3_plain = 2131230766;
        public static int catalog_epub_images = 2131230767;
        public static int catalog_epub_plain = 2131230768;
        public static int catalog_https = 2131230769;
        public static int catalog_intro = 2131230770;
        public static int catalog_kf8_images = 2131230771;
        public static int catalog_kf8_plain = 2131230772;
        public static int catalog_language_unknown = 2131230773;
        public static int catalog_mixed = 2131230774;
        public static int catalog_mobi_images = 2131230775;
        public static int catalog_mobi_plain = 2131230776;
        public static int catalog_name = 2131230777;
        public static int catalog_next_hint = 2131230778;
        public static int catalog_next_page = 2131230779;
        public static int catalog_no_results = 2131230780;
        public static int catalog_open_section = 2131230781;
        public static int catalog_remove_message = 2131230782;
        public static int catalog_remove_title = 2131230783;
        public static int catalog_russian = 2131230784;
        public static int catalog_search_empty = 2131230785;
        public static int catalog_search_title = 2131230786;
        public static int catalog_theme = 2131230787;
        public static int catalog_unsupported = 2131230788;
        public static int catalog_variant = 2131230789;
        public static int catalogs = 2131230790;
        public static int cloud = 2131230791;
        public static int cloud_account = 2131230792;
        public static int cloud_account_book_limit = 2131230793;
        public static int cloud_account_file_limit = 2131230794;
        public static int cloud_account_file_limit_gb = 2131230795;
        public static int cloud_account_no_expiry = 2131230796;
        public static int cloud_account_storage_limit = 2131230797;
        public static int cloud_account_unlimited = 2131230798;
        public static int cloud_bookmarks_damaged = 2131230799;
        public static int cloud_books = 2131230800;
        public static int cloud_checking = 2131230801;
        public static int cloud_confirm_bulk_delete = 2131230802;
        public static int cloud_count = 2131230803;
        public static int cloud_current_plan = 2131230804;
        public static int cloud_delete_warning = 2131230805;
        public static int cloud_details_loading = 2131230806;
        public static int cloud_details_unavailable = 2131230807;
        public static int cloud_download_limit_message = 2131230808;
        public static int cloud_downloading = 2131230809;
        public static int cloud_error_annotations = 2131230810;
        public static int cloud_error_bookmarks = 2131230811;
        public static int cloud_error_catalog = 2131230812;
        public static int cloud_error_connection = 2131230813;
        public static int cloud_error_dns = 2131230814;
        public static int cloud_error_download = 2131230815;
        public static int cloud_error_file = 2131230816;
        public static int cloud_error_http = 2131230817;
        public static int cloud_error_library = 2131230818;
        public static int cloud_error_membership = 2131230819;
        public static int cloud_error_notes = 2131230820;
        public static int cloud_error_notes_invalid = 2131230821;
        public static int cloud_error_position = 2131230822;
        public static int cloud_error_timeout = 2131230823;
        public static int cloud_error_tls = 2131230824;
        public static int cloud_error_unknown = 2131230825;
        public static int cloud_error_upload = 2131230826;
        public static int cloud_expand_storage = 2131230827;
        public static int cloud_free_limit_close = 2131230828;
        public static int cloud_free_limit_message = 2131230829;
        public static int cloud_free_limit_title = 2131230830;
        public static int cloud_importing = 2131230831;
        public static int cloud_integrity_error = 2131230832;
        public static int cloud_local = 2131230833;
        public static int cloud_login_devices = 2131230834;
        public static int cloud_login_heading = 2131230835;
        public static int cloud_no_paid_term = 2131230836;
        public static int cloud_offer_detail = 2131230837;
        public static int cloud_paid_until = 2131230838;
        public static int cloud_paid_until_missing = 2131230839;
        public static int cloud_paid_until_unavailable = 2131230840;
        public static int cloud_plan = 2131230841;
        public static int cloud_plan_android_free = 2131230842;
        public static int cloud_plan_books = 2131230843;
        public static int cloud_plan_capacity = 2131230844;
        public static int cloud_plan_free = 2131230845;
        public static int cloud_plan_legacy = 2131230846;
        public static int cloud_plan_month = 2131230847;
        public static int cloud_plan_storage = 2131230848;
        public static int cloud_plan_year = 2131230849;
        public static int cloud_positions_waiting = 2131230850;
        public static int cloud_renew = 2131230851;
        public static int cloud_scope = 2131230852;
        public static int cloud_settings = 2131230853;
        public static int cloud_storage = 2131230854;
        public static int cloud_sync_checking = 2131230855;
        public static int cloud_sync_complete = 2131230856;
        public static int cloud_sync_details = 2131230857;
        public static int cloud_sync_enabled = 2131230858;
        public static int cloud_sync_error = 2131230859;
        public static int cloud_sync_heading = 2131230860;
        public static int cloud_sync_paused = 2131230861;
        public static int cloud_sync_positions = 2131230862;
        public static int cloud_sync_unavailable = 2131230863;
        public static int cloud_transfer_active = 2131230864;
        public static int cloud_unclassified = 2131230865;
        public static int cloud_upload_uncertain = 2131230866;
        public static int cloud_uploading = 2131230867;
        public static int cloud_uploads_full = 2131230868;
        public static int confirm_email = 2131230869;
        public static int contents = 2131230870;
        public static int copy = 2131230871;
        public static int curl = 2131230872;
        public static int delete = 2131230873;
        public static int delete_cloud = 2131230874;
        public static int delete_local = 2131230875;
        public static int diag_auto_enabled = 2131230876;
        public static int diag_auto_status = 2131230877;
        public static int diag_detail_explanation = 2131230878;
        public static int diag_detail_export = 2131230879;
        public static int diag_detail_failed = 2131230880;
        public static int diag_detail_ready = 2131230881;
        public static int diag_detail_saved = 2131230882;
        public static int diag_detail_status = 2131230883;
        public static int diag_explanation = 2131230884;
        public static int diag_never = 2131230885;
        public static int diag_send = 2131230886;
        public static int diag_status = 2131230887;
        public static int diagnostics = 2131230888;
        public static int done = 2131230889;
        public static int download = 2131230890;
        public static int duplicate = 2131230891;
        public static int email = 2131230892;
        public static int error = 2131230893;
        public static int export_notes = 2131230894;
        public static int export_original = 2131230895;
        public static int first_name = 2131230896;
        public static int font = 2131230897;
        public static int font_bold = 2131230898;
        public static int font_bold_italic = 2131230899;
        public static int font_italic = 2131230900;
        public static int font_saved = 2131230901;
        public static int font_size = 2131230902;
        public static int forgot_password = 2131230903;
        public static int hyphenate = 2131230904;
        public static int import_books = 2131230905;
        public static int import_font = 2131230906;
        public static int imported = 2131230907;
        public static int justify = 2131230908;
        public static int keep_awake = 2131230909;
        public static int landscape = 2131230910;
        public static int library = 2131230911;
        public static int line_height = 2131230912;
        public static int list = 2131230913;
        public static int local_delete_warning = 2131230914;
        public static int margins = 2131230915;
        public static int mark_read = 2131230916;
        public static int mark_unread = 2131230917;
        public static int metadata_warning = 2131230918;
        public static int more = 2131230919;
        public static int next = 2131230920;
        public static int night = 2131230921;
        public static int no_items = 2131230922;
        public static int no_matching_books = 2131230923;
        public static int none = 2131230924;
        public static int note = 2131230925;
        public static int open_browser = 2131230926;
        public static int optional_update_message = 2131230927;
        public static int optional_update_title = 2131230928;
        public static int orientation = 2131230929;
        public static int page_number = 2131230930;
        public static int page_of_total = 2131230931;
        public static int page_text = 2131230932;
        public static int paper = 2131230933;
        public static int paragraph_spacing = 2131230934;
        public static int password = 2131230935;
        public static int password_confirmation = 2131230936;
        public static int pitch = 2131230937;
        public static int portrait = 2131230938;
        public static int previous = 2131230939;
        public static int privacy_policy = 2131230940;
        public static int progress = 2131230941;
        public static int quotes = 2131230942;
        public static int recent = 2131230943;
        public static int refresh = 2131230944;
        public static int register = 2131230945;
        public static int registration_agreement = 2131230946;
        public static int registration_agreement_browser = 2131230947;
        public static int registration_agreement_open = 2131230948;
        public static int registration_agreement_required = 2131230949;
        public static int registration_agreement_updated = 2131230950;
        public static int registration_created = 2131230951;
        public static int registration_email_unconfirmed = 2131230952;
        public static int registration_exists = 2131230953;
        public static int registration_fields_rejected = 2131230954;
        public static int registration_first_required = 2131230955;
        public static int registration_intro = 2131230956;
        public static int registration_password_mismatch = 2131230957;
        public static int registration_password_short = 2131230958;
        public static int registration_success = 2131230959;
        public static int registration_unknown = 2131230960;
        public static int registration_working = 2131230961;
        public static int remove_bookmark = 2131230962;
        public static int rename = 2131230963;
        public static int request_account_deletion = 2131230964;
        public static int required_update_action = 2131230965;
        public static int required_update_checking = 2131230966;
        public static int required_update_message = 2131230967;
        public static int required_update_offline = 2131230968;
        public static int required_update_open_failed = 2131230969;
        public static int required_update_retry = 2131230970;
        public static int required_update_title = 2131230971;
        public static int rotate_page = 2131230972;
        public static int save = 2131230973;
        public static int saved = 2131230974;
        public static int search = 2131230975;
        public static int search_next = 2131230976;
        public static int search_position = 2131230977;
        public static int search_previous = 2131230978;
        public static int search_return = 2131230979;
        public static int search_working = 2131230980;
        public static int select_text = 2131230981;
        public static int settings = 2131230982;
        public static int share = 2131230983;
        public static int shelves = 2131230984;
        public static int sign_in = 2131230985;
        public static int sign_out = 2131230986;
        public static int slide = 2131230987;
        public static int sort = 2131230988;
        public static int sort_date = 2131230989;
        public static int sort_recent = 2131230990;
        public static int speech = 2131230991;
        public static int speech_settings = 2131230992;
        public static int speed = 2131230993;
        public static int spread = 2131230994;
        public static int stop_speech = 2131230995;
        public static int synced_delete_title = 2131230996;
        public static int synced_delete_warning = 2131230997;
        public static int title = 2131230998;
        public static int unknown_author = 2131230999;
        public static int unread = 2131231000;
        public static int update_apk = 2131231001;
        public static int update_google_play = 2131231002;
        public static int update_later = 2131231003;
        public static int upload = 2131231004;
        public static int url = 2131231005;
        public static int voice = 2131231006;
        public static int volume_keys = 2131231007;
        public static int website_unavailable = 2131231008;
        public static int wiki = 2131231009;
        public static int working = 2131231010;
    }

    public static final class style {

        private style() {
        }

        public static int AppTheme = 2131296256;
        public static int CloudTheme = 2131296257;
        public static int LibraryTheme = 2131296258;
        public static int ReaderTheme = 2131296259;
        public static int SubscriptionCard = 2131296260;
        public static int SubscriptionControls = 2131296261;
        public static int SubscriptionFooter = 2131296262;
        public static int SubscriptionSwitch = 2131296263;
        public static int SubscriptionText = 2131296264;
        public static int SubscriptionText_Caption = 2131296265;
        public static int SubscriptionText_Detail = 2131296266;
        public static int SubscriptionText_Heading = 2131296267;
        public static int UiAlertDialogTheme = 2131296268;
        public static int UiWindowMotion = 2131296269;
    }

    public static final class xml {

        private xml() {
        }

        public static int data_extraction_rules = 2131361792;
    }
}
