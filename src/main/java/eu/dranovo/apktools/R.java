package eu.dranovo.apktools;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int bgDarkBlue = 2131034145;
        public static int bgGreen = 2131034146;
        public static int bgMain = 2131034147;
        public static int bgSelectedBlue = 2131034148;
        public static int colorAccent = 2131034167;
        public static int colorPrimary = 2131034168;
        public static int colorPrimaryDark = 2131034169;
        public static int darkerGrey = 2131034181;
        public static int lightGrey = 2131034240;
    }

    public static final class drawable {
        private drawable() {}

        public static int baseline_download_for_offline_24 = 2131165308;
        public static int baseline_info_24 = 2131165309;
        public static int baseline_lock_open_24 = 2131165310;
        public static int baseline_lock_open_24_black = 2131165311;
        public static int baseline_play_circle_outline_24 = 2131165312;
        public static int baseline_save_24 = 2131165313;
        public static int ic_arrow_upward_green_24dp = 2131165351;
        public static int ic_baseline_more_vert_24 = 2131165352;
        public static int ic_code_black_24dp = 2131165361;
        public static int ic_code_white_24dp = 2131165362;
        public static int ic_folder_blue_24dp = 2131165363;
        public static int ic_launcher_background = 2131165365;
        public static int ic_launcher_foreground = 2131165366;
        public static int ic_list_black_24dp = 2131165367;
        public static int ic_list_white_24dp = 2131165368;
        public static int ic_more_vert_24dp = 2131165372;
        public static int ic_pageview_black_24dp = 2131165377;
        public static int ic_play_circle_outline_white_24dp = 2131165378;
        public static int ic_share_black_24dp = 2131165380;
        public static int ic_share_white_24dp = 2131165381;
        public static int ic_text_fields_black_24dp = 2131165382;
        public static int ic_text_fields_white_24dp = 2131165383;
    }

    public static final class id {
        private id() {}

        public static int action_dalvik_bytecode = 2131230781;
        public static int action_download_apk = 2131230783;
        public static int action_launch_app = 2131230785;
        public static int action_launch_components = 2131230786;
        public static int action_privacy_options = 2131230792;
        public static int action_save_icon = 2131230793;
        public static int action_search = 2131230794;
        public static int action_share = 2131230795;
        public static int action_show_details = 2131230796;
        public static int action_show_files = 2131230797;
        public static int action_show_manifest = 2131230798;
        public static int action_start_app = 2131230799;
        public static int action_unlock_premium = 2131230801;
        public static int ad_item = 2131230804;
        public static int ad_template_view = 2131230806;
        public static int apkListItem = 2131230820;
        public static int but3dot = 2131230848;
        public static int butCancel = 2131230849;
        public static int butDirUp = 2131230850;
        public static int butDownload = 2131230851;
        public static int butShareBytecode = 2131230852;
        public static int butShareDetails = 2131230853;
        public static int butShowAll = 2131230854;
        public static int butViewBytecode = 2131230855;
        public static int but_agree = 2131230856;
        public static int but_disagree = 2131230857;
        public static int but_download = 2131230858;
        public static int dialogProgress = 2131230914;
        public static int empty = 2131230941;
        public static int fragRoot = 2131230964;
        public static int ivIcon = 2131231004;
        public static int iv_dir = 2131231005;
        public static int iv_logo = 2131231006;
        public static int progress = 2131231137;
        public static int progressBar2 = 2131231138;
        public static int rootLayout = 2131231151;
        public static int rvApkList = 2131231155;
        public static int rvDexList = 2131231156;
        public static int rvZipFileList = 2131231157;
        public static int scrollView3 = 2131231167;
        public static int separator = 2131231183;
        public static int separator2 = 2131231184;
        public static int separator3 = 2131231185;
        public static int svDetails = 2131231224;
        public static int swiperefresh = 2131231225;
        public static int til = 2131231256;
        public static int tvCurrentDir = 2131231276;
        public static int tvDetails = 2131231277;
        public static int tvLoading = 2131231278;
        public static int tvManifest = 2131231279;
        public static int tvName = 2131231280;
        public static int tvPackage = 2131231281;
        public static int tvSize = 2131231282;
        public static int tvTitle = 2131231283;
        public static int tv_device = 2131231284;
        public static int tv_dex_name = 2131231285;
        public static int tv_eula = 2131231286;
    }

    public static final class layout {
        private layout() {}

        public static int activity_apk_details = 2131427356;
        public static int activity_apk_list = 2131427357;
        public static int activity_dex_dump = 2131427358;
        public static int activity_manifest_view = 2131427359;
        public static int activity_splash = 2131427360;
        public static int activity_zip_file_list = 2131427361;
        public static int dialog_download = 2131427381;
        public static int dialog_progress = 2131427382;
        public static int eula = 2131427383;
        public static int frag_dex_dump = 2131427384;
        public static int frag_dex_list = 2131427385;
        public static int item_apk = 2131427390;
        public static int item_dex = 2131427391;
        public static int item_download_dir = 2131427392;
        public static int item_zip_entry = 2131427393;
        public static int native_ad_item = 2131427445;
    }

    public static final class menu {
        private menu() {}

        public static int apk_list_ativity_menu = 2131558400;
        public static int details_aktivity_menu = 2131558401;
        public static int manifest_view_activity = 2131558402;
        public static int package_item_3dot = 2131558403;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_apk_launcher = 2131623936;
        public static int ic_folder_black_24dp = 2131623937;
        public static int ic_info_black_24dp = 2131623938;
        public static int ic_insert_drive_file_black_24dp = 2131623939;
        public static int ic_launcher = 2131623940;
        public static int ic_launcher_round = 2131623941;
        public static int ic_share_black_24dp = 2131623942;
        public static int logo = 2131623943;
        public static int search_blue_hdpi = 2131623944;
    }

    public static final class string {
        private string() {}

        public static int action_launch_components = 2131820571;
        public static int action_save_icon = 2131820572;
        public static int apk_details_proc_name = 2131820574;
        public static int apk_download_progress = 2131820575;
        public static int app_name = 2131820576;
        public static int available_split_apks = 2131820579;
        public static int but_cancel = 2131820586;
        public static int but_close = 2131820587;
        public static int but_dalvik_bytecode = 2131820588;
        public static int but_details = 2131820589;
        public static int but_download = 2131820590;
        public static int but_extract_files = 2131820591;
        public static int but_maybe_later = 2131820592;
        public static int but_share = 2131820593;
        public static int but_share_bytecode = 2131820594;
        public static int but_share_details = 2131820595;
        public static int but_show_all_details = 2131820596;
        public static int but_show_complete_manifest = 2131820597;
        public static int but_show_files = 2131820598;
        public static int but_show_manifest = 2131820599;
        public static int but_view_bytecode = 2131820600;
        public static int buy = 2131820601;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820615;
        public static int default_web_client_id = 2131820637;
        public static int desc_app_icon = 2131820638;
        public static int dex_dump_service_proc_name = 2131820639;
        public static int dex_list_title = 2131820640;
        public static int download_to = 2131820641;
        public static int enable_premium_features = 2131820643;
        public static int err_cannot_extract_details = 2131820644;
        public static int err_cannot_extract_file_from_apk = 2131820645;
        public static int err_cannot_get_apk_path = 2131820646;
        public static int err_cannot_share_invalid_pck = 2131820647;
        public static int err_cannot_start_app = 2131820648;
        public static int error_apk_download = 2131820650;
        public static int eula_agree = 2131820652;
        public static int eula_disagree = 2131820653;
        public static int eula_title = 2131820654;
        public static int extraction_service_name = 2131820656;
        public static int firebase_database_url = 2131820662;
        public static int gcm_defaultSenderId = 2131820663;
        public static int google_api_key = 2131820664;
        public static int google_app_id = 2131820665;
        public static int google_crash_reporting_api_key = 2131820666;
        public static int google_storage_bucket = 2131820667;
        public static int icon_saved = 2131820670;
        public static int label_options = 2131820674;
        public static int magic_app_id = 2131820748;
        public static int magic_i_id = 2131820749;
        public static int menu_download_item = 2131820772;
        public static int menu_extract_dalvik_code_item = 2131820773;
        public static int menu_info_item = 2131820774;
        public static int menu_launch_app = 2131820775;
        public static int menu_list_resources_item = 2131820776;
        public static int menu_manifest_item = 2131820777;
        public static int menu_search = 2131820778;
        public static int menu_unlock_premium = 2131820779;
        public static int native_ad_unit_id = 2131820842;
        public static int no_consent_for_ads = 2131820847;
        public static int no_icon = 2131820848;
        public static int privacy_options = 2131820865;
        public static int progress_sync = 2131820866;
        public static int project_id = 2131820867;
        public static int result_apk_download = 2131820870;
        public static int saving_icon = 2131820878;
        public static int send_to = 2131820884;
        public static int share_footer = 2131820885;
        public static int share_subject = 2131820886;
        public static int share_subject_report = 2131820887;
        public static int splash_loading = 2131820891;
        public static int subscription_cannot_start_flow_error = 2131820896;
        public static int subscription_message = 2131820897;
        public static int sync_service_name = 2131820899;
        public static int warn_no_storage_permission = 2131820904;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131886091;
    }

    public static final class xml {
        private xml() {}

        public static int provider_paths = 2132017154;
    }
}
