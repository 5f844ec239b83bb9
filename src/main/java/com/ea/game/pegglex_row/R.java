package com.ea.game.pegglex_row;

public final class R {

    public static final class color {
        public static int com_facebook_blue = 2131099727;
        public static int com_facebook_loginview_text_color = 2131099738;
        public static int com_facebook_picker_search_bar_background = 2131099740;
        public static int com_facebook_picker_search_bar_text = 2131099741;
        public static int com_facebook_usersettingsfragment_connected_shadow_color = 2131099746;
        public static int com_facebook_usersettingsfragment_connected_text_color = 2131099747;
        public static int com_facebook_usersettingsfragment_not_connected_text_color = 2131099748;
        public static int mmadsdk_inline_video_controls_background = 2131099877;
        public static int mmadsdk_lightbox_curtain_background = 2131099878;
        public static int staticSplashScreenBackgroundColor = 2131099896;

        private color() {
        }
    }

    public static final class dimen {
        public static int com_facebook_loginview_compound_drawable_padding = 2131165293;
        public static int com_facebook_loginview_padding_bottom = 2131165294;
        public static int com_facebook_loginview_padding_left = 2131165295;
        public static int com_facebook_loginview_padding_right = 2131165296;
        public static int com_facebook_loginview_padding_top = 2131165297;
        public static int com_facebook_loginview_text_size = 2131165298;
        public static int com_facebook_picker_place_image_size = 2131165299;
        public static int com_facebook_profilepictureview_preset_size_large = 2131165300;
        public static int com_facebook_profilepictureview_preset_size_normal = 2131165301;
        public static int com_facebook_profilepictureview_preset_size_small = 2131165302;
        public static int com_facebook_usersettingsfragment_profile_picture_height = 2131165303;
        public static int com_facebook_usersettingsfragment_profile_picture_width = 2131165304;
        public static int mmadsdk_ad_button_height = 2131165415;
        public static int mmadsdk_ad_button_padding_left = 2131165416;
        public static int mmadsdk_ad_button_width = 2131165417;
        public static int mmadsdk_control_button_height = 2131165418;
        public static int mmadsdk_control_button_max_width_height = 2131165419;
        public static int mmadsdk_control_button_min_width_height = 2131165420;
        public static int mmadsdk_control_button_width = 2131165421;
        public static int mmadsdk_lightbox_bottom_margin = 2131165422;
        public static int mmadsdk_lightbox_fullscreen_companion_top_margin = 2131165423;
        public static int mmadsdk_lightbox_height = 2131165424;
        public static int mmadsdk_lightbox_minimize_button_height = 2131165425;
        public static int mmadsdk_lightbox_minimize_button_right_margin = 2131165426;
        public static int mmadsdk_lightbox_minimize_button_top_margin = 2131165427;
        public static int mmadsdk_lightbox_minimize_button_width = 2131165428;
        public static int mmadsdk_lightbox_replay_button_height = 2131165429;
        public static int mmadsdk_lightbox_replay_button_width = 2131165430;
        public static int mmadsdk_lightbox_right_margin = 2131165431;
        public static int mmadsdk_lightbox_top_margin = 2131165432;
        public static int mmadsdk_lightbox_width = 2131165433;
        public static int mmadsdk_mraid_resize_close_area_size = 2131165434;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int app_icon = 2131230819;
        public static int com_facebook_picker_default_separator_color = 2131230894;
        public static int icon_pushnotification_custom = 2131231059;
        public static int mmadsdk_close = 2131231217;
        public static int mmadsdk_expand_collapse = 2131231218;
        public static int mmadsdk_fullscreen = 2131231219;
        public static int mmadsdk_inline_video_progress_bar = 2131231220;
        public static int mmadsdk_lightbox_down = 2131231221;
        public static int mmadsdk_lightbox_replay = 2131231222;
        public static int mmadsdk_mute_unmute = 2131231223;
        public static int mmadsdk_no_sound = 2131231224;
        public static int mmadsdk_pause = 2131231225;
        public static int mmadsdk_play = 2131231226;
        public static int mmadsdk_play_pause = 2131231227;
        public static int mmadsdk_sound = 2131231228;
        public static int mmadsdk_unfullscreen = 2131231229;
        public static int mmadsdk_vast_close = 2131231230;
        public static int mmadsdk_vast_opacity = 2131231231;
        public static int mmadsdk_vast_replay = 2131231232;
        public static int mmadsdk_vast_skip = 2131231233;
        public static int notification_icon_24x24 = 2131231241;
        public static int notification_icon_36x36 = 2131231242;
        public static int notification_icon_48x48 = 2131231243;
        public static int notification_icon_72x72 = 2131231244;
        public static int notification_icon_96x96 = 2131231245;
        public static int notify_panel_notification_icon_bg = 2131231250;
        public static int unity_static_splash = 2131231256;

        private drawable() {
        }
    }

    public static final class id {
        public static int appIcon = 2131361862;
        public static int approveCellular = 2131361881;
        public static int buttonRow = 2131361904;
        public static int buttonsLayout = 2131361905;
        public static int cancelButton = 2131361906;
        public static int description = 2131361939;
        public static int downloaderDashboard = 2131361944;
        public static int mmadsdk_inline_video_mute_unmute_button = 2131362268;
        public static int mmadsdk_inline_video_play_pause_button = 2131362269;
        public static int mmadsdk_light_box_video_view = 2131362270;
        public static int mmadsdk_vast_video_control_buttons = 2131362271;
        public static int notificationLayout = 2131362286;
        public static int pauseButton = 2131362299;
        public static int progressAsFraction = 2131362302;
        public static int progressAsPercentage = 2131362303;
        public static int progressAverageSpeed = 2131362304;
        public static int progressBar = 2131362305;
        public static int progressTimeRemaining = 2131362306;
        public static int progress_bar = 2131362307;
        public static int resumeOverCellular = 2131362313;
        public static int splashImage = 2131362344;
        public static int statusText = 2131362351;
        public static int textPausedParagraph1 = 2131362374;
        public static int textPausedParagraph2 = 2131362375;
        public static int time_remaining = 2131362381;
        public static int title = 2131362382;
        public static int unitySurfaceView = 2131362389;
        public static int wifiSettingsButton = 2131362401;

        private id() {
        }
    }

    public static final class integer {
        public static int google_play_services_version = 2131427342;

        private integer() {
        }
    }

    public static final class layout {
        public static int main = 2131558478;
        public static int status_bar_ongoing_event_progress_bar = 2131558563;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131689472;
        public static int app_icon_round = 2131689473;
        public static int ic_launcher = 2131689474;
        public static int ic_launcher_background = 2131689475;
        public static int ic_launcher_foreground = 2131689476;
        public static int ic_launcher_round = 2131689477;

        private mipmap() {
        }
    }

    public static final class string {
        public static int FreeformWindowOrientation_landscape = 2131886081;
        public static int FreeformWindowOrientation_portrait = 2131886082;
        public static int FreeformWindowSize_maximize = 2131886083;
        public static int FreeformWindowSize_phone = 2131886084;
        public static int FreeformWindowSize_tablet = 2131886085;
        public static int app_id = 2131886119;
        public static int app_name = 2131886120;
        public static int com_facebook_choose_friends = 2131886145;
        public static int com_facebook_dialogloginactivity_ok_button = 2131886147;
        public static int com_facebook_internet_permission_error_message = 2131886149;
        public static int com_facebook_internet_permission_error_title = 2131886150;
        public static int com_facebook_loading = 2131886153;
        public static int com_facebook_loginview_cancel_action = 2131886154;
        public static int com_facebook_loginview_log_in_button = 2131886155;
        public static int com_facebook_loginview_log_out_action = 2131886158;
        public static int com_facebook_loginview_log_out_button = 2131886159;
        public static int com_facebook_loginview_logged_in_as = 2131886160;
        public static int com_facebook_loginview_logged_in_using_facebook = 2131886161;
        public static int com_facebook_logo_content_description = 2131886162;
        public static int com_facebook_nearby = 2131886163;
        public static int com_facebook_picker_done_button_text = 2131886164;
        public static int com_facebook_placepicker_subtitle_catetory_only_format = 2131886165;
        public static int com_facebook_placepicker_subtitle_format = 2131886166;
        public static int com_facebook_placepicker_subtitle_were_here_only_format = 2131886167;
        public static int com_facebook_requesterror_password_changed = 2131886168;
        public static int com_facebook_requesterror_permissions = 2131886169;
        public static int com_facebook_requesterror_reconnect = 2131886170;
        public static int com_facebook_requesterror_relogin = 2131886171;
        public static int com_facebook_requesterror_web_login = 2131886172;
        public static int com_facebook_usersettingsfragment_log_in_button = 2131886181;
        public static int com_facebook_usersettingsfragment_logged_in = 2131886182;
        public static int com_facebook_usersettingsfragment_not_logged_in = 2131886183;
        public static int game_view_content_description = 2131886292;
        public static int kilobytes_per_second = 2131886312;
        public static int mmadsdk_app_name = 2131886367;
        public static int nimble_friendsService_friend_number_limit = 2131886374;
        public static int notification_download_complete = 2131886380;
        public static int notification_download_failed = 2131886381;
        public static int pushtng_auth_api_key = 2131886400;
        public static int pushtng_auth_api_secret = 2131886401;
        public static int pushtng_gcm_sender_id = 2131886402;
        public static int state_completed = 2131886421;
        public static int state_connecting = 2131886422;
        public static int state_downloading = 2131886423;
        public static int state_failed = 2131886424;
        public static int state_failed_cancelled = 2131886425;
        public static int state_failed_fetching_url = 2131886426;
        public static int state_failed_sdcard_full = 2131886427;
        public static int state_failed_unlicensed = 2131886428;
        public static int state_fetching_url = 2131886429;
        public static int state_idle = 2131886430;
        public static int state_paused_by_request = 2131886431;
        public static int state_paused_network_setup_failure = 2131886432;
        public static int state_paused_network_unavailable = 2131886433;
        public static int state_paused_roaming = 2131886434;
        public static int state_paused_sdcard_unavailable = 2131886435;
        public static int state_paused_wifi_disabled = 2131886436;
        public static int state_paused_wifi_unavailable = 2131886437;
        public static int state_unknown = 2131886438;
        public static int text_button_cancel = 2131886440;
        public static int text_button_cancel_verify = 2131886441;
        public static int text_button_pause = 2131886442;
        public static int text_button_resume = 2131886443;
        public static int text_button_resume_cellular = 2131886444;
        public static int text_button_wifi_settings = 2131886445;
        public static int text_paused_cellular = 2131886446;
        public static int text_paused_cellular_2 = 2131886447;
        public static int text_validation_complete = 2131886448;
        public static int text_validation_failed = 2131886449;
        public static int text_verifying_download = 2131886450;
        public static int time_remaining = 2131886451;
        public static int time_remaining_notification = 2131886452;

        private string() {
        }
    }

    public static final class style {
        public static int BaseUnityTheme = 2131951780;
        public static int ButtonBackground = 2131951783;
        public static int NotificationText = 2131951824;
        public static int NotificationTextSecondary = 2131951825;
        public static int NotificationTextShadow = 2131951826;
        public static int NotificationTitle = 2131951827;
        public static int PeggleNotchSupport = 2131951828;
        public static int Theme_MMTransparent = 2131951941;
        public static int UnityThemeSelector = 2131951953;
        public static int UnityThemeSelector_Translucent = 2131951954;

        private style() {
        }
    }

    public static final class xml {
        public static int components = 2132082690;
        public static int network_security_config = 2132082692;
        public static int nimble_log = 2132082693;

        private xml() {
        }
    }

    private R() {
    }
}
