package tv.danmaku.ijk.media.player;

public final class R {
    public static final class attr {
        public static final int download_bg_line_color = 0x7f0400d8;
        public static final int download_bg_line_width = 0x7f0400d9;
        public static final int download_line_color = 0x7f0400da;
        public static final int download_line_width = 0x7f0400db;
        public static final int download_text_color = 0x7f0400dc;
        public static final int download_text_size = 0x7f0400dd;
        public static final int play_bg_line_color = 0x7f0401d4;
        public static final int play_bg_line_width = 0x7f0401d5;
        public static final int play_line_color = 0x7f0401d6;
        public static final int play_line_width = 0x7f0401d7;
    }

    public static final class color {
        public static final int record_bg = 0x7f060098;
        public static final int screenshort_bound = 0x7f0600a1;
        public static final int seekbar_bg = 0x7f0600a7;
        public static final int seekbar_pb = 0x7f0600a8;
        public static final int seekbar_spb = 0x7f0600a9;
        public static final int style_color = 0x7f0600af;
    }

    public static final class dimen {
        public static final int video_progress_dialog_margin_top = 0x7f0700d3;
        public static final int video_volume_dialog_margin_left = 0x7f0700d4;
    }

    public static final class drawable {
        public static final int annulus_player = 0x7f08008d;
        public static final int channel_title_rectangle_bg = 0x7f08009b;
        public static final int empty_drawable = 0x7f080114;
        public static final int jc_click_error_selector = 0x7f08015c;
        public static final int jc_click_pause_selector = 0x7f08015d;
        public static final int jc_click_play_selector = 0x7f08015e;
        public static final int jc_error_normal = 0x7f08015f;
        public static final int jc_error_pressed = 0x7f080160;
        public static final int jc_loading = 0x7f080161;
        public static final int jc_loading_bg = 0x7f080162;
        public static final int jc_pause_normal = 0x7f080163;
        public static final int jc_pause_pressed = 0x7f080164;
        public static final int jc_play_normal = 0x7f080165;
        public static final int jc_play_pressed = 0x7f080166;
        public static final int play_annu = 0x7f0801c0;
        public static final int play_progress = 0x7f0801c1;
        public static final int video_back = 0x7f080239;
        public static final int video_backward_icon = 0x7f08023a;
        public static final int video_brightness_6_white_36dp = 0x7f08023b;
        public static final int video_dialog_progress = 0x7f080246;
        public static final int video_dialog_progress_bg = 0x7f080247;
        public static final int video_forward_icon = 0x7f080248;
        public static final int video_icon_extend = 0x7f08024e;
        public static final int video_icon_shrink = 0x7f080253;
        public static final int video_progress = 0x7f080258;
        public static final int video_seek_progress = 0x7f08025d;
        public static final int video_seek_thumb = 0x7f08025e;
        public static final int video_seek_thumb_normal = 0x7f08025f;
        public static final int video_seek_thumb_pressed = 0x7f080260;
        public static final int video_shrink = 0x7f080261;
        public static final int video_small_close = 0x7f080262;
        public static final int video_title_bg = 0x7f080263;
        public static final int video_volume_icon = 0x7f080264;
        public static final int video_volume_progress_bg = 0x7f080265;
        public static final int zapya_btn_player_lock_normal = 0x7f08027e;
        public static final int zapya_btn_player_unlock_normal = 0x7f08027f;
        public static final int zapya_music_process_point = 0x7f0802de;
        public static final int zapya_video_progress = 0x7f0802eb;
    }

    public static final class id {
        public static final int app_video_brightness = 0x7f090028;
        public static final int app_video_brightness_box = 0x7f090029;
        public static final int app_video_brightness_icon = 0x7f09002a;
        public static final int audio_player = 0x7f09002b;
        public static final int back = 0x7f090031;
        public static final int backIv = 0x7f090032;
        public static final int back_tiny = 0x7f090034;
        public static final int bottom_progressbar = 0x7f090045;
        public static final int content = 0x7f09008a;
        public static final int control_panel = 0x7f09008e;
        public static final int cover = 0x7f090091;
        public static final int current = 0x7f09009c;
        public static final int duration_image_tip = 0x7f0900b9;
        public static final int duration_progressbar = 0x7f0900ba;
        public static final int duration_text = 0x7f0900bb;
        public static final int fullscreen = 0x7f0900ec;
        public static final int layout_bottom = 0x7f090160;
        public static final int layout_top = 0x7f09017e;
        public static final int loading = 0x7f0901bd;
        public static final int lock_screen = 0x7f0901c1;
        public static final int no_wifi_view = 0x7f0901e4;
        public static final int progress = 0x7f090206;
        public static final int small_close = 0x7f090295;
        public static final int start = 0x7f0902a9;
        public static final int start_center = 0x7f0902aa;
        public static final int surface_container = 0x7f0902b2;
        public static final int tag_litlle_screen = 0x7f0902be;
        public static final int thumb = 0x7f0902e7;
        public static final int title = 0x7f0902ed;
        public static final int total = 0x7f0902f5;
        public static final int tv_current = 0x7f09030e;
        public static final int tv_duration = 0x7f090314;
        public static final int volume_progressbar = 0x7f09036c;
    }

    public static final class layout {
        public static final int video_brightness = 0x7f0b00e8;
        public static final int video_layout_mkv_standard = 0x7f0b00ea;
        public static final int video_layout_standard = 0x7f0b00ec;
        public static final int video_progress_dialog = 0x7f0b00ed;
        public static final int video_volume_dialog = 0x7f0b00ee;
    }

    public static final class raw {
        public static final int fragment = 0x7f0d0000;
        public static final int fragment_2d = 0x7f0d0001;
        public static final int fragment_beauty_oes = 0x7f0d0002;
        public static final int vertex = 0x7f0d0006;
    }

    public static final class string {
        public static final int can_not_play = 0x7f0e0052;
        public static final int giraffe_player_url_empty = 0x7f0e011b;
        public static final int no_net = 0x7f0e01a6;
        public static final int no_url = 0x7f0e01a8;
        public static final int not_support = 0x7f0e01a9;
        public static final int small_problem = 0x7f0e0256;
        public static final int tips_not_wifi = 0x7f0e02a2;
        public static final int tips_not_wifi_cancel = 0x7f0e02a3;
        public static final int tips_not_wifi_confirm = 0x7f0e02a4;
    }

    public static final class style {
        public static final int text_black_shadow_style = 0x7f0f01de;
        public static final int video_popup_toast_anim = 0x7f0f01ea;
        public static final int video_style_dialog_progress = 0x7f0f01eb;
        public static final int video_vertical_progressBar = 0x7f0f01ec;
    }

    public static final class styleable {
        public static final int[] download = { 0x7f0400d8, 0x7f0400d9, 0x7f0400da, 0x7f0400db, 0x7f0400dc, 0x7f0400dd };
        public static final int download_download_bg_line_color = 0;
        public static final int download_download_bg_line_width = 1;
        public static final int download_download_line_color = 2;
        public static final int download_download_line_width = 3;
        public static final int download_download_text_color = 4;
        public static final int download_download_text_size = 5;
        public static final int[] play = { 0x7f0401d4, 0x7f0401d5, 0x7f0401d6, 0x7f0401d7 };
        public static final int play_play_bg_line_color = 0;
        public static final int play_play_bg_line_width = 1;
        public static final int play_play_line_color = 2;
        public static final int play_play_line_width = 3;
    }

}
