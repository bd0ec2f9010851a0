package com.taltarex.uniplugin;

public final class R {
    private R() {}

    public static final class anim {
        public static final int scroll_in_bottom = 2130772028;
        public static final int scroll_out_bottom = 2130772029;
        public static final int slide_in_right = 2130772030;
        public static final int slide_left_in = 2130772031;
        public static final int slide_left_out = 2130772032;
        public static final int slide_right_out = 2130772033;

        private anim() {
        }
    }

    public static final class attr {
        public static final int btnSeperateWidth = 2130903166;
        public static final int cropType = 2130903343;
        public static final int dialogBackground = 2130903369;
        public static final int dialogContentPaddingHorizontal = 2130903370;
        public static final int dialogContentPaddingVertical = 2130903371;
        public static final int dialogContentTextAppearance = 2130903372;
        public static final int dialogMarginHorizontal = 2130903374;
        public static final int dialogNegativeBtnStyle = 2130903375;
        public static final int dialogPaddingHorizontal = 2130903376;
        public static final int dialogPaddingVertical = 2130903377;
        public static final int dialogPositiveBtnStyle = 2130903378;
        public static final int dialogSinglePositiveBtnStyle = 2130903380;
        public static final int dialogTitleTextAppearance = 2130903382;
        public static final int dialogTitlebarHeight = 2130903383;
        public static final int dividerBackground = 2130903386;
        public static final int dividerHeight = 2130903388;
        public static final int divider_color = 2130903395;
        public static final int divider_height = 2130903396;
        public static final int edgeColor = 2130903417;
        public static final int edgeWidth = 2130903418;
        public static final int enableCache = 2130903427;
        public static final int fadeOut = 2130903479;
        public static final int fixRatio = 2130903488;
        public static final int hole_radius = 2130903562;
        public static final int imageUrl = 2130903578;
        public static final int layoutType = 2130903639;
        public static final int placeHolder = 2130903892;
        public static final int roundRadius = 2130903940;
        public static final int userOrginSize = 2130904225;

        private attr() {
        }
    }

    public static final class color {
        public static final int btn_blue_disable = 2131034152;
        public static final int colorPrimary = 2131034159;
        public static final int color_101316 = 2131034160;
        public static final int color_1989fa = 2131034161;
        public static final int color_333333 = 2131034162;
        public static final int color_404040 = 2131034163;
        public static final int color_545f6f = 2131034164;
        public static final int color_5d7092 = 2131034165;
        public static final int color_666666 = 2131034166;
        public static final int color_767f8b = 2131034167;
        public static final int color_99d0ff = 2131034168;
        public static final int color_9DA9BD = 2131034169;
        public static final int color_B7B8BA = 2131034170;
        public static final int color_DEE2E9_alpha90 = 2131034171;
        public static final int color_FE3B30 = 2131034172;
        public static final int color_c2cfdc = 2131034176;
        public static final int color_dee2e9 = 2131034177;
        public static final int color_f3f3f3 = 2131034178;
        public static final int color_f9fafc = 2131034179;
        public static final int confirm_btn = 2131034180;
        public static final int divider_color_darker = 2131034226;
        public static final int translucent = 2131034807;
        public static final int transparent = 2131034808;
        public static final int transparent30_black = 2131034809;
        public static final int transparent40_back = 2131034810;
        public static final int transparent70_black = 2131034811;
        public static final int white = 2131034822;

        private color() {
        }
    }

    public static final class dimen {
        public static final int bar_height = 2131099730;
        public static final int default_btn_height = 2131099746;
        public static final int divider = 2131099797;
        public static final int elevation_10 = 2131099798;
        public static final int font_big = 2131099802;
        public static final int font_big_19 = 2131099803;
        public static final int font_big_extra = 2131099804;
        public static final int font_mini = 2131099805;
        public static final int font_normal = 2131099806;
        public static final int font_small = 2131099807;
        public static final int font_small_extra = 2131099808;
        public static final int padding_10 = 2131100363;
        public static final int padding_12 = 2131100364;
        public static final int padding_16 = 2131100365;
        public static final int padding_3 = 2131100366;
        public static final int padding_4 = 2131100367;
        public static final int padding_5 = 2131100368;
        public static final int padding_6 = 2131100369;
        public static final int padding_8 = 2131100370;
        public static final int padding_horizontal = 2131100371;
        public static final int round_big = 2131100372;
        public static final int round_big_22 = 2131100373;
        public static final int round_mini_extra = 2131100374;
        public static final int round_normal = 2131100375;
        public static final int round_normal_12 = 2131100376;
        public static final int round_small = 2131100377;
        public static final int size_230 = 2131100378;
        public static final int test_drive_progress_width = 2131100379;
        public static final int test_drive_progress_width_car = 2131100380;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int bg_frame_bottom_white = 2131165322;
        public static final int bg_frame_top_white = 2131165323;
        public static final int btn_round_small_1989fa = 2131165332;
        public static final int btn_round_small_5d7092 = 2131165333;
        public static final int gradient_transp_8ba9c6 = 2131165456;
        public static final int gradient_white_dfe4fbff = 2131165457;
        public static final int gradient_white_ffdaecff = 2131165458;
        public static final int ic_attachment_file = 2131165460;
        public static final int ic_back_arrow_gray = 2131165461;
        public static final int ic_blue_frame_checked = 2131165462;
        public static final int ic_divider_transp_p12_vertical = 2131165465;
        public static final int ic_divider_transp_p16_vertical = 2131165466;
        public static final int ic_divider_transp_padding_12 = 2131165467;
        public static final int ic_divider_transp_padding_8 = 2131165468;
        public static final int ic_doc = 2131165469;
        public static final int ic_excel = 2131165470;
        public static final int ic_face_check_fail = 2131165471;
        public static final int ic_face_check_fail_lock = 2131165472;
        public static final int ic_location_red = 2131165474;
        public static final int ic_pdf = 2131165482;
        public static final int ic_test_drive_bg = 2131165484;
        public static final int ic_test_drive_bg_done = 2131165485;
        public static final int progress_bar_test_drive = 2131165568;
        public static final int progress_bar_test_drive_bg = 2131165569;
        public static final int round_4_trans30black = 2131165572;
        public static final int round_big_bottom_white = 2131165573;
        public static final int round_big_c2cfdc = 2131165574;
        public static final int round_big_gradient_baffe0_1bb0ff = 2131165575;
        public static final int round_normal_12_white = 2131165576;
        public static final int round_small_top_white = 2131165577;
        public static final int round_small_white = 2131165578;
        public static final int round_translucent_normal = 2131165579;
        public static final int selectable_foreground = 2131165580;

        private drawable() {
        }
    }

    public static final class id {
        public static final int activity_player_detail_loading = 2131230787;
        public static final int activity_toolbar_root = 2131230788;
        public static final int app_icon = 2131230806;
        public static final int autoRatio = 2131230814;
        public static final int back_text = 2131230816;
        public static final int background = 2131230817;
        public static final int bg_progressbar = 2131230825;
        public static final int bg_progressbar_drive = 2131230826;
        public static final int big_bg = 2131230827;
        public static final int big_lay = 2131230828;
        public static final int big_test_done = 2131230829;
        public static final int big_test_lay = 2131230830;
        public static final int btn_cancel = 2131230836;
        public static final int btn_close = 2131230838;
        public static final int btn_retry = 2131230842;
        public static final int btn_separator = 2131230845;
        public static final int cancel_btn = 2131230850;
        public static final int circle = 2131230870;
        public static final int close_btn = 2131230877;
        public static final int confirm_btn = 2131230880;
        public static final int container_lay = 2131230883;
        public static final int content_container = 2131230887;
        public static final int content_text = 2131230888;
        public static final int dialog_button_divider = 2131230954;
        public static final int dialog_button_layout = 2131230955;
        public static final int dialog_camera_btn = 2131230956;
        public static final int dialog_capture_video_btn = 2131230957;
        public static final int dialog_gallery_btn = 2131230958;
        public static final int dialog_ios_title_lay = 2131230959;
        public static final int dialog_pick_video_btn = 2131230960;
        public static final int dialog_root = 2131230961;
        public static final int dialog_title = 2131230962;
        public static final int dialog_title_divider = 2131230963;
        public static final int end_icon_jia = 2131230987;
        public static final int end_icon_location = 2131230988;
        public static final int fixHeight = 2131231007;
        public static final int fixRatio = 2131231008;
        public static final int ios_frame_stub = 2131231056;
        public static final int mask_lay = 2131231094;
        public static final int middle_icon = 2131231124;
        public static final int negative_btn = 2131231165;
        public static final int positive_btn = 2131231197;
        public static final int progress_bar_car_indicator = 2131231202;
        public static final int progress_bar_car_lay = 2131231203;
        public static final int round = 2131231228;
        public static final int simple_lay = 2131231285;
        public static final int simple_text = 2131231286;
        public static final int square = 2131231303;
        public static final int statusbarutil_fake_status_bar_view = 2131231316;
        public static final int statusbarutil_translucent_view = 2131231317;
        public static final int title = 2131231372;
        public static final int title_lay = 2131231374;
        public static final int toolbar = 2131231377;
        public static final int toolbar_button = 2131231378;
        public static final int toolbar_button_lay = 2131231379;
        public static final int toolbar_container = 2131231380;
        public static final int toolbar_fakestatusbar = 2131231381;
        public static final int toolbar_middle_view = 2131231382;
        public static final int toolbar_right_container = 2131231383;
        public static final int toolbar_title = 2131231384;
        public static final int view_stub = 2131231438;

        private id() {
        }
    }

    public static final class integer {
        public static final int face_scan_times = 2131296264;

        private integer() {
        }
    }

    public static final class layout {
        public static final int activity_empty = 2131427356;
        public static final int activity_toolbar = 2131427358;
        public static final int custom_dialog_lay = 2131427362;
        public static final int dialog_face_record_fail = 2131427415;
        public static final int dialog_gallery_capture = 2131427416;
        public static final int dialog_ios_frame = 2131427417;
        public static final int face_capture_motion = 2131427418;
        public static final int face_liveness_motion = 2131427419;
        public static final int layout_toast = 2131427431;
        public static final int simple_wait_lay = 2131427494;
        public static final int test_drive_notification = 2131427498;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int biometric_cover = 2131623936;
        public static final int biometric_scan_ring = 2131623937;
        public static final int biometric_scan_ring_invalid = 2131623938;
        public static final int biometric_scanning = 2131623939;
        public static final int ic_default_avatar_face_record = 2131623949;
        public static final int ic_face_record_fail_tip = 2131623950;
        public static final int ic_test_drive_car = 2131623951;
        public static final int ic_test_drive_car2 = 2131623952;
        public static final int ic_test_drive_cheng = 2131623953;
        public static final int ic_test_drive_done_with_comment = 2131623954;
        public static final int ic_test_drive_done_without_comment = 2131623955;
        public static final int ic_test_drive_jia = 2131623956;
        public static final int nav_icon_back_black = 2131623961;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int cancel = 2131820641;
        public static final int cancel1 = 2131820642;
        public static final int capture = 2131820643;
        public static final int capture_video = 2131820644;
        public static final int confirm = 2131820649;
        public static final int default_permission_reason = 2131820958;
        public static final int detect_multi_face = 2131820959;
        public static final int error_unknow = 2131820962;
        public static final int eyes_blink = 2131820973;
        public static final int face_check_fail = 2131820976;
        public static final int face_check_permission_reason = 2131820977;
        public static final int face_check_success = 2131820978;
        public static final int face_record_fail = 2131820979;
        public static final int face_record_follow_instruct = 2131820980;
        public static final int face_record_permission_reason = 2131820981;
        public static final int face_recording = 2131820982;
        public static final int face_scan_exceed_limit = 2131820983;
        public static final int face_scanning = 2131820984;
        public static final int format_fail_jump_to_login_after = 2131820985;
        public static final int format_hour_minute = 2131820986;
        public static final int format_jump_to_login_after = 2131820987;
        public static final int format_minute = 2131820988;
        public static final int format_pwd_login_after = 2131820989;
        public static final int format_test_drive = 2131820990;
        public static final int format_test_drive_exceed = 2131820991;
        public static final int format_test_drive_exceed_drive = 2131820992;
        public static final int format_test_drive_exceed_exchanged = 2131820993;
        public static final int format_test_drive_use = 2131820994;
        public static final int format_test_drive_use_left = 2131820995;
        public static final int format_welcome_to_app = 2131820996;
        public static final int gallery_pic = 2131820997;
        public static final int gallery_video = 2131820998;
        public static final int invalid_data = 2131821009;
        public static final int invalide_file = 2131821010;
        public static final int loading_tip = 2131821012;
        public static final int location_notify_content = 2131821013;
        public static final int location_notify_title = 2131821014;
        public static final int need_account_validation_second_time = 2131821110;
        public static final int network_unavaible = 2131821111;
        public static final int open_mounth_smile = 2131821112;
        public static final int operate_fail = 2131821113;
        public static final int permission_tip_camera = 2131821119;
        public static final int permission_tip_default = 2131821120;
        public static final int permission_tip_storage = 2131821121;
        public static final int pic_gallery = 2131821122;
        public static final int playing_audio = 2131821123;
        public static final int recording_audio = 2131821126;
        public static final int request_error = 2131821127;
        public static final int retry = 2131821128;
        public static final int retry_face_check = 2131821129;
        public static final int return_to_first_login = 2131821130;
        public static final int share_cancel = 2131821135;
        public static final int share_fail = 2131821136;
        public static final int share_success = 2131821137;
        public static final int stay_in_camera = 2131821141;
        public static final int stay_still = 2131821142;
        public static final int test_drive_channel_label = 2131821145;
        public static final int test_driving = 2131821146;
        public static final int test_driving_done = 2131821147;
        public static final int test_driving_done_content = 2131821148;
        public static final int test_driving_done_content_has_comment = 2131821149;
        public static final int test_driving_switch_drive_pending = 2131821150;
        public static final int test_driving_switch_drive_pending_title = 2131821151;
        public static final int testing_passenger = 2131821152;
        public static final int tip_pick_file_fail = 2131821153;
        public static final int tip_without_navi = 2131821154;
        public static final int wait_for_monent = 2131821161;

        private string() {
        }
    }

    public static final class style {
        public static final int AlertDialog = 2131886082;
        public static final int BottomSlideAnim = 2131886365;
        public static final int BottomSlideDialogNormal = 2131886366;
        public static final int TestDriveProgressBar = 2131886487;
        public static final int TestDriveProgressBarBg = 2131886488;
        public static final int Theme_Wcl_transparent = 2131886713;
        public static final int Theme_Wcl_transparent_fullscreen = 2131886714;
        public static final int baseText = 2131887203;
        public static final int btn_common = 2131887204;
        public static final int btn_round_small_1989fa = 2131887205;
        public static final int btn_round_small_5d7092 = 2131887206;
        public static final int custom_dialog_theme = 2131887207;
        public static final int dialogNoPaddingDim = 2131887210;
        public static final int text_big_101316 = 2131887216;
        public static final int text_big_extra_101316 = 2131887217;
        public static final int text_mini_545f6f = 2131887218;
        public static final int text_normal_101316 = 2131887219;
        public static final int text_normal_1989fa = 2131887220;
        public static final int text_normal_666666 = 2131887221;
        public static final int text_normal_fe3b30 = 2131887222;
        public static final int text_samll_extra_545f6f = 2131887223;
        public static final int text_small_333333 = 2131887224;
        public static final int text_small_545f6f = 2131887225;
        public static final int text_small_b7b8ba = 2131887226;
        public static final int text_small_extra_767f8b = 2131887227;
        public static final int text_small_white = 2131887228;
        public static final int toolbar_titleAppearance_normal = 2131887229;
        public static final int translucent_progress_dialog_theme_normal = 2131887230;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CoverView_hole_radius = 0;
        public static final int CustomDialog_btnSeperateWidth = 0;
        public static final int CustomDialog_dialogBackground = 1;
        public static final int CustomDialog_dialogContentPaddingHorizontal = 2;
        public static final int CustomDialog_dialogContentPaddingVertical = 3;
        public static final int CustomDialog_dialogContentTextAppearance = 4;
        public static final int CustomDialog_dialogMarginHorizontal = 5;
        public static final int CustomDialog_dialogNegativeBtnStyle = 6;
        public static final int CustomDialog_dialogPaddingHorizontal = 7;
        public static final int CustomDialog_dialogPaddingVertical = 8;
        public static final int CustomDialog_dialogPositiveBtnStyle = 9;
        public static final int CustomDialog_dialogSinglePositiveBtnStyle = 10;
        public static final int CustomDialog_dialogTitleTextAppearance = 11;
        public static final int CustomDialog_dialogTitlebarHeight = 12;
        public static final int CustomDialog_dividerBackground = 13;
        public static final int CustomDialog_dividerHeight = 14;
        public static final int GlideImageView_cropType = 0;
        public static final int GlideImageView_edgeColor = 1;
        public static final int GlideImageView_edgeWidth = 2;
        public static final int GlideImageView_enableCache = 3;
        public static final int GlideImageView_fadeOut = 4;
        public static final int GlideImageView_fixRatio = 5;
        public static final int GlideImageView_imageUrl = 6;
        public static final int GlideImageView_layoutType = 7;
        public static final int GlideImageView_placeHolder = 8;
        public static final int GlideImageView_roundRadius = 9;
        public static final int GlideImageView_userOrginSize = 10;
        public static final int[] CoverView = new int[]{R.attr.hole_radius};
        public static final int[] CustomDialog = new int[]{R.attr.btnSeperateWidth, R.attr.dialogBackground, R.attr.dialogContentPaddingHorizontal, R.attr.dialogContentPaddingVertical, R.attr.dialogContentTextAppearance, R.attr.dialogMarginHorizontal, R.attr.dialogNegativeBtnStyle, R.attr.dialogPaddingHorizontal, R.attr.dialogPaddingVertical, R.attr.dialogPositiveBtnStyle, R.attr.dialogSinglePositiveBtnStyle, R.attr.dialogTitleTextAppearance, R.attr.dialogTitlebarHeight, R.attr.dividerBackground, R.attr.dividerHeight};
        public static final int[] GlideImageView = new int[]{R.attr.cropType, R.attr.edgeColor, R.attr.edgeWidth, R.attr.enableCache, R.attr.fadeOut, R.attr.fixRatio, R.attr.imageUrl, R.attr.layoutType, R.attr.placeHolder, R.attr.roundRadius, R.attr.userOrginSize};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132017152;
        public static final int data_extraction_rules = 2132017153;
        public static final int uni_plugin_file_path = 2132017156;

        private xml() {
        }
    }
}
