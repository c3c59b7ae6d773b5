package com.galvitia.boss;

public final class R {
    private R() {
    }

    public static final class color {
        public static int boss_bg_app = 2131034145;
        public static int boss_bg_end = 2131034146;
        public static int boss_bg_start = 2131034147;
        public static int boss_card_stroke = 2131034148;
        public static int boss_divider = 2131034149;
        public static int boss_green = 2131034150;
        public static int boss_green_dark = 2131034151;
        public static int boss_panel = 2131034152;
        public static int boss_surface = 2131034153;
        public static int boss_text_muted = 2131034154;
        public static int boss_text_primary = 2131034155;
        public static int boss_text_soft = 2131034156;
        public static int colorAccent = 2131034167;
        public static int colorPrimary = 2131034168;
        public static int colorPrimaryDark = 2131034169;
        public static int ic_launcher_background = 2131034180;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_app_gradient = 2131165264;
        public static int bg_card = 2131165265;
        public static int bg_list_row = 2131165266;
        public static int bg_message_incoming = 2131165267;
        public static int bg_message_outgoing = 2131165268;
        public static int bg_primary_button = 2131165269;
        public static int bg_secondary_button = 2131165270;
        public static int bg_tab_active = 2131165271;
        public static int bg_tab_inactive = 2131165272;
        public static int ic_launcher_background = 2131165289;
        public static int ic_launcher_foreground = 2131165290;
        public static int splash = 2131165305;

        private drawable() {
        }
    }

    public static final class id {
        public static int back_button = 2131230783;
        public static int content_panel = 2131230799;
        public static int login_button = 2131230831;
        public static int login_hint = 2131230832;
        public static int login_panel = 2131230833;
        public static int login_progress = 2131230834;
        public static int login_shell = 2131230835;
        public static int login_title = 2131230836;
        public static int main_top_bar = 2131230837;
        public static int project_chat_attach = 2131230852;
        public static int project_chat_composer_row = 2131230853;
        public static int project_chat_input = 2131230854;
        public static int project_chat_multi_forward = 2131230855;
        public static int project_chat_multi_select_actions = 2131230856;
        public static int project_chat_quick_actions = 2131230857;
        public static int project_chat_scroll = 2131230858;
        public static int project_chat_send = 2131230859;
        public static int refresh_button = 2131230861;
        public static int screen_back_button = 2131230867;
        public static int screen_content = 2131230868;
        public static int screen_header_action = 2131230869;
        public static int screen_refresh = 2131230870;
        public static int screen_refresh_button = 2131230871;
        public static int screen_refresh_layout = 2131230872;
        public static int screen_scroll = 2131230873;
        public static int screen_subtitle = 2131230874;
        public static int screen_title = 2131230875;
        public static int screen_top_bar = 2131230876;
        public static int tab_conversations = 2131230906;
        public static int tab_devices = 2131230907;
        public static int tab_me = 2131230908;
        public static int top_subtitle = 2131230932;
        public static int top_title = 2131230933;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_conversation_info = 2131427356;
        public static int activity_forward_target = 2131427357;
        public static int activity_group_create = 2131427358;
        public static int activity_group_info = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_project_chat = 2131427361;
        public static int activity_screen = 2131427362;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558437;
        public static int title_activity_main = 2131558440;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;

        private xml() {
        }
    }
}
