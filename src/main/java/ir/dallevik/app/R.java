package ir.dallevik.app;

/** Resource IDs. */
public final class R {

    public static final class mipmap {
        public static final int ic_foreground = 0x7f030000;
        public static final int ic_launcher = 0x7f030001;
    }

    public static final class drawable {
        public static final int ic_app_window = 0x7f020000;
        public static final int ic_arrow_left_right = 0x7f020001;
        public static final int ic_arrow_right = 0x7f020002;
        public static final int ic_baby      = 0x7f020003;
        public static final int ic_barcode   = 0x7f020004;
        public static final int ic_briefcase = 0x7f020005;
        public static final int ic_cake      = 0x7f020006;
        public static final int ic_calculator = 0x7f020007;
        public static final int ic_calendar_days = 0x7f020008;
        public static final int ic_calendar_range = 0x7f020009;
        public static final int ic_camera    = 0x7f02000a;
        public static final int ic_car       = 0x7f02000b;
        public static final int ic_case_sensitive = 0x7f02000c;
        public static final int ic_check     = 0x7f02000d;
        public static final int ic_chevron_left = 0x7f02000e;
        public static final int ic_clock     = 0x7f02000f;
        public static final int ic_coins     = 0x7f020010;
        public static final int ic_combine   = 0x7f020011;
        public static final int ic_compass   = 0x7f020012;
        public static final int ic_copy      = 0x7f020013;
        public static final int ic_credit_card = 0x7f020014;
        public static final int ic_crop      = 0x7f020015;
        public static final int ic_diff      = 0x7f020016;
        public static final int ic_download  = 0x7f020017;
        public static final int ic_droplet   = 0x7f020018;
        public static final int ic_eraser    = 0x7f020019;
        public static final int ic_external_link = 0x7f02001a;
        public static final int ic_file_down = 0x7f02001b;
        public static final int ic_file_image = 0x7f02001c;
        public static final int ic_file_text = 0x7f02001d;
        public static final int ic_flame     = 0x7f02001e;
        public static final int ic_flashlight = 0x7f02001f;
        public static final int ic_footprints = 0x7f020020;
        public static final int ic_gauge     = 0x7f020021;
        public static final int ic_gem       = 0x7f020022;
        public static final int ic_gift      = 0x7f020023;
        public static final int ic_globe     = 0x7f020024;
        public static final int ic_graduation_cap = 0x7f020025;
        public static final int ic_hand_coins = 0x7f020026;
        public static final int ic_hash      = 0x7f020027;
        public static final int ic_heart     = 0x7f020028;
        public static final int ic_heart_handshake = 0x7f020029;
        public static final int ic_house     = 0x7f02002a;
        public static final int ic_id_card   = 0x7f02002b;
        public static final int ic_image     = 0x7f02002c;
        public static final int ic_image_up  = 0x7f02002d;
        public static final int ic_images    = 0x7f02002e;
        public static final int ic_info      = 0x7f02002f;
        public static final int ic_key_round = 0x7f020030;
        public static final int ic_keyboard  = 0x7f020031;
        public static final int ic_landmark  = 0x7f020032;
        public static final int ic_languages = 0x7f020033;
        public static final int ic_layout_grid = 0x7f020034;
        public static final int ic_layout_template = 0x7f020035;
        public static final int ic_life_buoy = 0x7f020036;
        public static final int ic_link2     = 0x7f020037;
        public static final int ic_list_checks = 0x7f020038;
        public static final int ic_list_ordered = 0x7f020039;
        public static final int ic_log_in    = 0x7f02003a;
        public static final int ic_megaphone = 0x7f02003b;
        public static final int ic_mic       = 0x7f02003c;
        public static final int ic_minimize2 = 0x7f02003d;
        public static final int ic_moon      = 0x7f02003e;
        public static final int ic_pen_line  = 0x7f02003f;
        public static final int ic_percent   = 0x7f020040;
        public static final int ic_phone     = 0x7f020041;
        public static final int ic_piggy_bank = 0x7f020042;
        public static final int ic_play      = 0x7f020043;
        public static final int ic_plus      = 0x7f020044;
        public static final int ic_qr_code   = 0x7f020045;
        public static final int ic_receipt   = 0x7f020046;
        public static final int ic_receipt_text = 0x7f020047;
        public static final int ic_refresh_cw = 0x7f020048;
        public static final int ic_ruler     = 0x7f020049;
        public static final int ic_scale     = 0x7f02004a;
        public static final int ic_scan_barcode = 0x7f02004b;
        public static final int ic_scan_line = 0x7f02004c;
        public static final int ic_scan_text = 0x7f02004d;
        public static final int ic_scissors  = 0x7f02004e;
        public static final int ic_search    = 0x7f02004f;
        public static final int ic_share2    = 0x7f020050;
        public static final int ic_shield_check = 0x7f020051;
        public static final int ic_shuffle   = 0x7f020052;
        public static final int ic_siren     = 0x7f020053;
        public static final int ic_smartphone = 0x7f020054;
        public static final int ic_sparkles  = 0x7f020055;
        public static final int ic_spell_check = 0x7f020056;
        public static final int ic_square    = 0x7f020057;
        public static final int ic_stamp     = 0x7f020058;
        public static final int ic_star      = 0x7f020059;
        public static final int ic_sticker   = 0x7f02005a;
        public static final int ic_tag       = 0x7f02005b;
        public static final int ic_tent      = 0x7f02005c;
        public static final int ic_trending_up = 0x7f02005d;
        public static final int ic_type      = 0x7f02005e;
        public static final int ic_user      = 0x7f02005f;
        public static final int ic_users     = 0x7f020060;
        public static final int ic_utensils_crossed = 0x7f020061;
        public static final int ic_volume2   = 0x7f020062;
        public static final int ic_wallet    = 0x7f020063;
        public static final int ic_whole_word = 0x7f020064;
        public static final int ic_wrench    = 0x7f020065;
        public static final int ic_x         = 0x7f020066;
        public static final int ic_zap       = 0x7f020067;
        public static final int logo         = 0x7f020068;
        public static final int splash       = 0x7f020069;
    }

    public static final class string {
        public static final int app_name     = 0x7f050000;
        public static final int saved        = 0x7f050001;
        public static final int save_failed  = 0x7f050002;
        public static final int exit_hint    = 0x7f050003;
        public static final int choose_file  = 0x7f050004;
    }

    public static final class color {
        public static final int bg    = 0x7f040000;
        public static final int brand = 0x7f040001;
    }

    public static final class style {
        public static final int App = 0x7f060000;
    }

    public static final class attr {}
}
