package com.syvemex.webtoapp;

public final class R {

    private R() {}

    public static final class color {
        public static int launcher_background               = 0x7f020004;
        public static int nav_bar_background                = 0x7f020005;
        public static int nav_bar_divider                   = 0x7f020006;
        public static int text_primary                      = 0x7f020009;
        public static int text_secondary                    = 0x7f02000a;
        public static int theme_color                       = 0x7f02000b;
        public static int window_background                 = 0x7f02000c;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg_transparent        = 0x7f040006;
        public static int ic_launcher_foreground            = 0x7f040007;
        public static int ic_nav_back                       = 0x7f040008;
        public static int ic_nav_forward                    = 0x7f040009;
        public static int ic_nav_home                       = 0x7f04000a;
        public static int ic_nav_refresh                    = 0x7f04000b;
        private drawable() {}
    }

    public static final class id {
        public static int btnBack                           = 0x7f050028;
        public static int btnForward                        = 0x7f050029;
        public static int btnHome                           = 0x7f05002a;
        public static int btnRefresh                        = 0x7f05002b;
        public static int initialSpinner                    = 0x7f050034;
        public static int navBar                            = 0x7f050038;
        public static int navDivider                        = 0x7f050039;
        public static int offlinePanel                      = 0x7f05003e;
        public static int progressBar                       = 0x7f05003f;
        public static int retryButton                       = 0x7f050040;
        public static int rootLayout                        = 0x7f050043;
        public static int swipeRefresh                      = 0x7f050044;
        public static int webView                           = 0x7f050057;
        private id() {}
    }

    public static final class layout {
        public static int activity_main                     = 0x7f070000;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher                       = 0x7f080000;
        public static int ic_launcher_bg                    = 0x7f080001;
        public static int ic_launcher_round                 = 0x7f080002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name                          = 0x7f090001;
        public static int nav_home                          = 0x7f09000b;
        public static int nav_back                          = 0x7f090009;
        public static int nav_forward                       = 0x7f09000a;
        public static int nav_refresh                       = 0x7f09000c;
        public static int offline_title                     = 0x7f090011;
        public static int offline_message                   = 0x7f09000f;
        public static int offline_retry                     = 0x7f090010;
        public static int notification_channel_name         = 0x7f09000e;
        public static int notification_channel_description  = 0x7f09000d;
        private string() {}
    }

    public static final class style {
        public static int Theme_WebToApp                    = 0x7f0a0005;
        private style() {}
    }
}
