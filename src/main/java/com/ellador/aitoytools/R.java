package com.ellador.aitoytools;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int anim_fade_in = 2130771980;
        public static int anim_fade_out = 2130771981;
        public static int base_enter_from_bottom = 2130771982;
        public static int base_exit_to_bottom = 2130771983;
        public static int dialog_scale_in = 2130772000;
        public static int dialog_scale_out = 2130772001;
    }

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int theme = 2131034879;
        public static int white = 2131034882;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_background = 2131165306;
        public static int bg_button = 2131165307;
        public static int bg_login_btn = 2131165308;
        public static int bg_register_btn = 2131165309;
        public static int bg_splash = 2131165310;
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
    }

    public static final class id {
        private id() {}

        public static int et_imgCode = 2131230898;
        public static int et_pass = 2131230899;
        public static int et_phone = 2131230900;
        public static int et_phoneCode = 2131230901;
        public static int indicator = 2131230949;
        public static int item_mac = 2131230954;
        public static int item_name = 2131230955;
        public static int iv_back = 2131230957;
        public static int iv_close = 2131230958;
        public static int iv_eye = 2131230959;
        public static int iv_img = 2131230960;
        public static int iv_imgCode = 2131230961;
        public static int iv_logo = 2131230962;
        public static int ll_imgCode = 2131230975;
        public static int ll_view = 2131230976;
        public static int recyclerView = 2131231095;
        public static int rl_loading = 2131231102;
        public static int rl_phoneCode = 2131231103;
        public static int rootView = 2131231104;
        public static int titleView = 2131231201;
        public static int titleView2 = 2131231202;
        public static int tvDevicesTitle = 2131231216;
        public static int tvLogin = 2131231217;
        public static int tvScan = 2131231218;
        public static int tv_connect = 2131231219;
        public static int tv_loading = 2131231220;
        public static int tv_login = 2131231221;
        public static int tv_name = 2131231222;
        public static int tv_register = 2131231223;
        public static int tv_send = 2131231224;
        public static int tv_setting = 2131231225;
        public static int tv_title = 2131231226;
        public static int v_phoneCode = 2131231232;
    }

    public static final class layout {
        private layout() {}

        public static int activity_add = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_set = 2131427358;
        public static int dialog_bluetooth = 2131427375;
        public static int dialog_loading = 2131427376;
        public static int dialog_login = 2131427377;
        public static int item_bluetooth = 2131427378;
        public static int item_device = 2131427379;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int eye_close = 2131558400;
        public static int eye_open = 2131558401;
        public static int ic_add = 2131558402;
        public static int ic_arrow_back = 2131558403;
        public static int ic_bluetooth = 2131558404;
        public static int ic_close = 2131558405;
        public static int ic_launcher = 2131558406;
        public static int ic_launcher_round = 2131558407;
        public static int icon = 2131558408;
        public static int logo = 2131558409;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}

        public static int BaseDialogStyle = 2131755296;
        public static int Base_Theme_AIToyTools = 2131755083;
        public static int ScaleAnimStyle = 2131755351;
        public static int Splash = 2131755414;
        public static int Theme_AIToyTools = 2131755535;
        public static int findAnimStyle = 2131756129;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
