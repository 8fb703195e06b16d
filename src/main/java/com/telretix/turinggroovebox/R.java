package com.telretix.turinggroovebox;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ttg_icon_bg = 0x7f010001;
        public static int ttg_icon_background = 0x7f010000;
        public static int ttg_launcher_bg = 0x7f010002;
    }

    public static final class drawable {
        private drawable() {}
        public static int ttg_icon_fg = 0x7f020000;
        public static int ttg_launcher_foreground = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
    }

    public static final class raw {
        private raw() {}
        public static int ttg909_ch = 0x7f040000;
        public static int ttg909_crash = 0x7f040001;
        public static int ttg909_kick = 0x7f040002;
        public static int ttg909_oh = 0x7f040003;
        public static int ttg909_ride = 0x7f040004;
        public static int ttg909_tom_l2 = 0x7f040005;
        public static int ttg_break = 0x7f040006;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f050000;
    }
}
