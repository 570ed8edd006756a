package com.zalnelin.MA;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 2131099648;
        public static int default_card = 2131099649;
        public static int default_user_avatar = 2131099650;
        public static int ic_add = 2131099651;
        public static int ic_app_icon_small = 2131099652;
        public static int ic_branch = 2131099653;
        public static int ic_browser = 2131099654;
        public static int ic_bubble = 2131099655;
        public static int ic_card = 2131099662;
        public static int ic_check = 2131099663;
        public static int ic_chevron_down = 2131099664;
        public static int ic_chevron_left = 2131099665;
        public static int ic_chevron_right = 2131099666;
        public static int ic_chevron_up = 2131099667;
        public static int ic_close = 2131099668;
        public static int ic_copy = 2131099669;
        public static int ic_delete = 2131099670;
        public static int ic_down = 2131099671;
        public static int ic_download = 2131099672;
        public static int ic_drag = 2131099673;
        public static int ic_edit = 2131099674;
        public static int ic_expand_input = 2131099675;
        public static int ic_export = 2131099676;
        public static int ic_favorite = 2131099677;
        public static int ic_fullscreen = 2131099678;
        public static int ic_grid = 2131099679;
        public static int ic_home = 2131099680;
        public static int ic_import = 2131099681;
        public static int ic_info = 2131099682;
        public static int ic_list = 2131099683;
        public static int ic_menu = 2131099684;
        public static int ic_model = 2131099685;
        public static int ic_more = 2131099686;
        public static int ic_original = 2131099687;
        public static int ic_persona = 2131099688;
        public static int ic_plugin = 2131099689;
        public static int ic_poster = 2131099690;
        public static int ic_presets = 2131099691;
        public static int ic_preview = 2131099692;
        public static int ic_refresh = 2131099693;
        public static int ic_regex = 2131099694;
        public static int ic_sampling = 2131099695;
        public static int ic_save = 2131099696;
        public static int ic_scan = 2131099697;
        public static int ic_select = 2131099698;
        public static int ic_send = 2131099699;
        public static int ic_settings = 2131099700;
        public static int ic_share = 2131099701;
        public static int ic_stop = 2131099702;
        public static int ic_tag = 2131099703;
        public static int ic_text = 2131099704;
        public static int ic_thinking = 2131099705;
        public static int ic_up = 2131099706;
        public static int ic_user_star = 2131099707;
        public static int ic_welcome_art = 2131099708;
        public static int ic_welcome_mark = 2131099709;
        public static int ic_welcome_mark_animated = 2131099710;
        public static int ic_welcome_mark_layers = 2131099711;
        public static int ic_worldbook = 2131099712;
    }

    public static final class anim {
        private anim() {}

        public static int drawer_enter = 2130771968;
        public static int drawer_exit = 2130771969;
        public static int menu_enter = 2130771970;
        public static int menu_exit = 2130771971;
        public static int right_menu_enter = 2130771972;
        public static int right_menu_exit = 2130771973;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131427329;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131492864;
        public static int DrawerMotion = 2131492865;
        public static int MenuMotion = 2131492866;
        public static int RightMenuMotion = 2131492867;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131623936;
        public static int file_paths = 2131623937;
        public static int network_security_config = 2131623938;
    }

    public static final class animator {
        private animator() {}

        public static int welcome_spin_inner_1 = 2130837504;
        public static int welcome_spin_inner_2 = 2130837505;
        public static int welcome_spin_inner_3 = 2130837506;
        public static int welcome_spin_outer_1 = 2130837507;
        public static int welcome_spin_outer_2 = 2130837508;
        public static int welcome_spin_outer_3 = 2130837509;
    }
}
