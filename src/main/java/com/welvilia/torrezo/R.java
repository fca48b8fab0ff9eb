package com.welvilia.torrezo;

public final class R {
    private R() {
    }

    public static final class mipmap {

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_foreground = 2131492865;

        public static int ic_launcher_monochrome = 2131492866;

        private mipmap() {
        }
    }

    public static final class drawable {

        public static int launch_background = 2131165302;

        public static int ic_launcher_background = 2131165298;

        public static int ic_qs_tile = 2131165299;

        public static int ic_stat_push = 2131165300;

        public static int ic_stat_reminder = 2131165301;

        private drawable() {
        }
    }

    public static final class style {

        public static int LaunchTheme = 2131689633;

        public static int NormalTheme = 2131689634;

        private style() {
        }
    }

    public static final class color {

        public static int push_accent = 2131034202;

        private color() {
        }
    }

    public static final class string {

        public static int app_name = 2131623964;

        public static int vpn_service_label = 2131624007;

        private string() {
        }
    }

    public static final class xml {

        public static int data_extraction_rules = 2131820545;

        private xml() {
        }
    }

}
