package com.zalrevio.libmediapreviewer;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int mediapreviewer_rotate_left = 2130772009;
        public static final int mediapreviewer_rotate_right = 2130772010;

        private anim() {
        }
    }

    public static final class array {
        public static final int dialog_item = 2130903040;

        private array() {
        }
    }

    public static final class drawable {
        public static final int mediapreviewer_bg_bottom = 2131230955;
        public static final int mediapreviewer_bg_play = 2131230956;
        public static final int mediapreviewer_bg_top = 2131230957;
        public static final int mediapreviewer_icon_close = 2131230958;
        public static final int mediapreviewer_icon_exitfullscreen = 2131230959;
        public static final int mediapreviewer_icon_fullscreen = 2131230960;
        public static final int mediapreviewer_icon_image_error = 2131230961;
        public static final int mediapreviewer_icon_rotate_letf = 2131230962;
        public static final int mediapreviewer_icon_rotate_right = 2131230963;
        public static final int mediapreviewer_icon_video_pause = 2131230964;
        public static final int mediapreviewer_icon_video_play = 2131230965;
        public static final int mediapreviewer_icon_video_play_big = 2131230966;
        public static final int mediapreviewer_shadow_bg = 2131230967;

        private drawable() {
        }
    }

    public static final class id {
        public static final int bottom_bar = 2131296363;
        public static final int close_btn = 2131296433;
        public static final int exo_duration = 2131296519;
        public static final int exo_pause = 2131296524;
        public static final int exo_play = 2131296525;
        public static final int exo_position = 2131296526;
        public static final int image_view = 2131296607;
        public static final int iv_full_screen = 2131296624;
        public static final int iv_rotate_left = 2131296625;
        public static final int iv_rotate_right = 2131296626;
        public static final int ll_rotate = 2131296644;
        public static final int mediapreviewer_container = 2131296673;
        public static final int page_number = 2131296745;
        public static final int play_btn = 2131296759;
        public static final int player_view = 2131296760;
        public static final int progress_bar = 2131296764;
        public static final int save_btn = 2131296812;
        public static final int save_progress = 2131296815;
        public static final int shadow_shape = 2131296840;
        public static final int top_bar = 2131296945;
        public static final int tv_bottom_left = 2131296961;
        public static final int tv_bottom_right = 2131296962;
        public static final int tv_description = 2131296966;
        public static final int view_pager = 2131296995;

        private id() {
        }
    }

    public static final class layout {
        public static final int mediapreviewer_fragment_media_image_item = 2131492964;
        public static final int mediapreviewer_fragment_media_pre_item = 2131492965;
        public static final int mediapreviewer_fragment_media_previewer = 2131492966;
        public static final int mediapreviewer_fragment_media_video_item = 2131492967;
        public static final int mediapreviewer_layout_video_control_view = 2131492968;

        private layout() {
        }
    }

    public static final class string {
        public static final int media_preview_parameter_err = 2131755221;
        public static final int media_preview_replace_position_err = 2131755222;
        public static final int media_preview_save = 2131755223;
        public static final int media_preview_save_success = 2131755224;
        public static final int media_preview_video_loading_err = 2131755225;

        private string() {
        }
    }
}
