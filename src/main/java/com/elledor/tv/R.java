package com.elledor.tv;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int tv_banner = 2130968596;
        public static int tv_day = 2130968597;
        public static int tv_evening = 2130968598;
        public static int tv_focus = 2130968599;
        public static int tv_icon = 2130968600;
        public static int tv_launcher_banner = 2130968601;
        public static int tv_launcher_foreground = 2130968602;
        public static int tv_morning = 2130968603;
        public static int tv_night = 2130968604;

        private drawable() {
        }
    }

    public static final class color {

        public static int tv_launcher_background = 2130837510;

        private color() {
        }
    }

    public static final class string {

        public static int app_name = 2131361793;

        private string() {
        }
    }

    public static final class mipmap {

        public static int tv_launcher = 2131230720;
        public static int tv_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class xml {

        public static int file_paths = 2131558400;

        private xml() {
        }
    }

    public static final class raw {

        public static int tv_mobile_brand = 2131296256;

        private raw() {
        }
    }

    public static final class style {

        public static int Theme_ElleDorTv = 2131427333;

        private style() {
        }
    }
}
