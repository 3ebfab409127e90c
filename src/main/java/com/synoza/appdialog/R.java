package com.synoza.appdialog;

public final class R {
    private R() {}
    public static final class animator {
        private animator() {}
        public static int animround_log=0x7f020000;
        public static int bottom_in=0x7f020001;
        public static int fade_in=0x7f020005;
        public static int fade_out=0x7f020006;
        public static int left_out=0x7f02000d;
        public static int right_in=0x7f020015;
        public static int top_out=0x7f020016;
    }
    public static final class attr {
        private attr() {}
        public static int metaButtonBarButtonStyle=0x7f03014b;
        public static int metaButtonBarStyle=0x7f03014c;
    }
    public static final class color {
        private color() {}
        public static int black_overlay=0x7f050022;
        public static int colorAccent=0x7f050031;
        public static int colorPrimary=0x7f050032;
        public static int colorPrimaryDark=0x7f050033;
        public static int disable=0x7f050050;
        public static int gray_dark=0x7f050055;
        public static int gray_hell=0x7f050056;
        public static int toast=0x7f050098;
        public static int toast_text=0x7f050099;
    }
    public static final class dimen {
        private dimen() {}
        public static int activity_horizontal_margin=0x7f060051;
        public static int activity_vertical_margin=0x7f060052;
    }
    public static final class drawable {
        private drawable() {}
        public static int animround_log=0x7f070055;
        public static int appdialog_logo=0x7f070056;
        public static int appdialog_logo1=0x7f070057;
        public static int appdialog_logo2=0x7f070058;
        public static int appdialog_logo3=0x7f070059;
        public static int appdialog_logo4=0x7f07005a;
        public static int appdialog_logo5=0x7f07005b;
        public static int appdialog_logo6=0x7f07005c;
        public static int appdialog_logo7=0x7f07005d;
        public static int appdialog_logo8=0x7f07005e;
        public static int bbuton_rounded=0x7f070061;
        public static int close=0x7f07006a;
        public static int dialog_toast=0x7f070084;
        public static int ic_action_home=0x7f070088;
        public static int ic_keyboard_arrow_left_white_24dp=0x7f07008c;
        public static int ic_keyboard_arrow_right_white_24dp=0x7f07008d;
        public static int ic_launcher_circle=0x7f07008e;
        public static int ic_launcher_circle_lollipop=0x7f07008f;
        public static int ic_launcher_square=0x7f070090;
        public static int ic_menu_manage=0x7f070091;
        public static int ic_menu_revert=0x7f070092;
        public static int ic_menu_rotate=0x7f070093;
        public static int ic_noti_circle_lollipop=0x7f070097;
        public static int ic_sysbar_quicksettings=0x7f07009b;
        public static int perm_group_sync_settings=0x7f0700b1;
        public static int progressbar_color=0x7f0700b2;
        public static int share=0x7f0700b3;
        public static int title_border=0x7f0700b7;
    }
    public static final class id {
        private id() {}
        public static int action_back=0x7f080028;
        public static int action_config=0x7f080030;
        public static int action_exit=0x7f080035;
        public static int action_forward=0x7f080036;
        public static int action_gcm_setting=0x7f080037;
        public static int action_home=0x7f080038;
        public static int action_reset=0x7f08003f;
        public static int action_share=0x7f080041;
        public static int action_update=0x7f080043;
        public static int activity_main=0x7f080046;
        public static int activity_main_view=0x7f080047;
        public static int app_name=0x7f08004e;
        public static int demo_setting_appid=0x7f08006a;
        public static int democancelButton=0x7f08006b;
        public static int demosaveButton=0x7f08006c;
        public static int download_icon=0x7f080074;
        public static int gcm_msg_on=0x7f08008b;
        public static int gcm_title=0x7f08008c;
        public static int imageProgressBar=0x7f080096;
        public static int imageView=0x7f080097;
        public static int imageViewLayout=0x7f080098;
        public static int info=0x7f080099;
        public static int info2=0x7f08009a;
        public static int linear_menu=0x7f0800a4;
        public static int loadingSpinner=0x7f0800a7;
        public static int menu_gcm=0x7f0800aa;
        public static int menu_reset=0x7f0800ab;
        public static int menu_setting=0x7f0800ac;
        public static int menu_update=0x7f0800ad;
        public static int menu_view=0x7f0800ae;
        public static int negativeButton=0x7f0800b6;
        public static int notifi_downLoadProgress=0x7f0800ba;
        public static int positiveButton=0x7f0800c5;
        public static int progressBar=0x7f0800c6;
        public static int progressPercent=0x7f0800c7;
        public static int separator=0x7f0800e7;
        public static int setting_title=0x7f0800e8;
        public static int splash_logo=0x7f0800f4;
        public static int splash_logo_container=0x7f0800f5;
        public static int splashscreen=0x7f0800f6;
        public static int splashscreenBackground=0x7f0800f7;
        public static int textView=0x7f080116;
        public static int textView2=0x7f080117;
        public static int title=0x7f08011d;
        public static int toast_title=0x7f080120;
    }
    public static final class layout {
        private layout() {}
        public static int activity_browser_view=0x7f0b001c;
        public static int activity_browser_view_bottom=0x7f0b001d;
        public static int activity_image_view=0x7f0b001f;
        public static int activity_main_view=0x7f0b0020;
        public static int activity_reset=0x7f0b0022;
        public static int activity_restart_web_view=0x7f0b0023;
        public static int activity_splash_screen=0x7f0b0024;
        public static int activity_web_view=0x7f0b0025;
        public static int demo_gcm_setting=0x7f0b0027;
        public static int demo_setting_dialog=0x7f0b0028;
        public static int dialog_toast=0x7f0b0037;
        public static int download_noti=0x7f0b0038;
        public static int menu_view=0x7f0b0040;
        public static int softupdate_progress=0x7f0b0055;
        public static int timepicker_caption=0x7f0b0057;
    }
    public static final class menu {
        private menu() {}
        public static int menu_main=0x7f0c0002;
        public static int menu_main_demo=0x7f0c0003;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_square=0x7f0d0000;
        public static int icon=0x7f0d0001;
    }
    public static final class string {
        private string() {}
        public static int OK_btn=0x7f0f0000;
        public static int action_back=0x7f0f001c;
        public static int action_forward=0x7f0f001d;
        public static int app_crashed=0x7f0f0024;
        public static int app_incompatible=0x7f0f0025;
        public static int app_name=0x7f0f0026;
        public static int app_nospace=0x7f0f0027;
        public static int app_startup=0x7f0f0028;
        public static int back_exit=0x7f0f002c;
        public static int cancel_btn=0x7f0f002e;
        public static int clear_field=0x7f0f0031;
        public static int config_code=0x7f0f0044;
        public static int config_menuitem=0x7f0f0045;
        public static int config_title=0x7f0f0046;
        public static int connect_server=0x7f0f0047;
        public static int copy_asset_files=0x7f0f0048;
        public static int default_web_client_id=0x7f0f0049;
        public static int demo_setting_appid_changed=0x7f0f004a;
        public static int demo_setting_appid_nochanged=0x7f0f004b;
        public static int demo_setting_button=0x7f0f004c;
        public static int download_in_background=0x7f0f004e;
        public static int download_toast_bt_n=0x7f0f004f;
        public static int download_toast_info=0x7f0f0050;
        public static int downlod_not_complete=0x7f0f0051;
        public static int fcm_not_available=0x7f0f0056;
        public static int file_not_found=0x7f0f0057;
        public static int file_open_error=0x7f0f0058;
        public static int filechooser_error=0x7f0f0059;
        public static int filechooser_size_error_big=0x7f0f005a;
        public static int filechooser_size_error_hint=0x7f0f005b;
        public static int filechooser_size_error_zero=0x7f0f005c;
        public static int firebase_database_url=0x7f0f005d;
        public static int gcm_defaultSenderId=0x7f0f005e;
        public static int gcm_menuitem=0x7f0f005f;
        public static int gcm_message=0x7f0f0060;
        public static int gcm_message_active=0x7f0f0061;
        public static int gcm_message_deactive=0x7f0f0062;
        public static int gcmgetMessage=0x7f0f0063;
        public static int google_api_key=0x7f0f0064;
        public static int google_app_id=0x7f0f0065;
        public static int google_crash_reporting_api_key=0x7f0f0066;
        public static int google_storage_bucket=0x7f0f0067;
        public static int install_finish=0x7f0f006b;
        public static int js_title_error=0x7f0f006c;
        public static int js_title_message=0x7f0f006d;
        public static int js_title_success=0x7f0f006e;
        public static int js_title_warn=0x7f0f006f;
        public static int later_btn=0x7f0f0070;
        public static int location_permission_rationale=0x7f0f0071;
        public static int minor_error=0x7f0f0072;
        public static int need_filechooser_permissions=0x7f0f0074;
        public static int no_app_for_file=0x7f0f0075;
        public static int no_internet=0x7f0f0078;
        public static int no_permission=0x7f0f0079;
        public static int noneed_update=0x7f0f007a;
        public static int not_enough_space_on_device=0x7f0f007b;
        public static int one_moment=0x7f0f007c;
        public static int page_not_found=0x7f0f007d;
        public static int permission_rationale=0x7f0f0085;
        public static int prepare_install=0x7f0f0087;
        public static int proceed_btn=0x7f0f0088;
        public static int project_id=0x7f0f0089;
        public static int recording_permission_rationale=0x7f0f008a;
        public static int reset=0x7f0f008b;
        public static int reset_menuitem=0x7f0f008c;
        public static int share_using=0x7f0f0090;
        public static int sms_failure=0x7f0f0091;
        public static int sms_success=0x7f0f0092;
        public static int socket_error=0x7f0f0093;
        public static int sync_file=0x7f0f0095;
        public static int sync_file_progress=0x7f0f0096;
        public static int sync_file_success=0x7f0f0097;
        public static int sync_in_background=0x7f0f0098;
        public static int sync_in_progress=0x7f0f0099;
        public static int task_cancel=0x7f0f009a;
        public static int timepicker_title=0x7f0f009b;
        public static int title_info=0x7f0f009c;
        public static int uninstall_info=0x7f0f009e;
        public static int update_title=0x7f0f009f;
        public static int update_warning=0x7f0f00a0;
        public static int versioncheck_dialog_info=0x7f0f00a1;
        public static int versioncheck_dialog_title=0x7f0f00a2;
        public static int versioncheck_error=0x7f0f00a3;
        public static int warning_title=0x7f0f00a5;
        public static int yes_btn=0x7f0f00a7;
    }
    public static final class style {
        private style() {}
        public static int AppTheme=0x7f100006;
        public static int BrowserTheme=0x7f1000c5;
        public static int ClockTimePicker=0x7f1000c9;
        public static int LibAppTheme=0x7f1000ca;
        public static int SpinnerTimePicker=0x7f1000ec;
        public static int Theme_AppCompat_Light_NoActionBar_FullScreen=0x7f100156;
        public static int Theme_Transparent=0x7f100174;
        public static int dialog=0x7f100204;
        public static int myAlertDialogStyle=0x7f100205;
        public static int myFilePickerDialogStyle=0x7f100206;
    }
    public static final class styleable {
        private styleable() {}
        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle=0;
        public static int ButtonBarContainerTheme_metaButtonBarStyle=1;
        public static int[] ButtonBarContainerTheme={
            0x7f03014b, 0x7f03014c
        };
    }
    public static final class xml {
        private xml() {}
        public static int file_paths=0x7f120000;
        public static int locale_config=0x7f120001;
        public static int updatelog=0x7f120003;
    }
}
