package com.zalvilor.vromo;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0a0000;
        public static int gcm_defaultSenderId = 0x7f0a0014;
        public static int google_api_key = 0x7f0a0015;
        public static int google_app_id = 0x7f0a0016;
        public static int google_crash_reporting_api_key = 0x7f0a0017;
        public static int google_storage_bucket = 0x7f0a0018;
        public static int project_id = 0x7f0a0019;
        private string() {}
    }

    public static final class raw {
        public static int gig_alert = 0x7f090001;
        public static int offer_alert = 0x7f090002;
        private raw() {}
    }

    public static final class color {
        public static int ic_launcher_bg = 0x7f02000b;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
        private mipmap() {}
    }
}
