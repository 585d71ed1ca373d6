package com.raldetia.agency;

public final class R {
    private R() {}

    public static final class color {
        public static int phoenix_icon_background = 0x7f02000d;

        private color() {}
    }

    public static final class drawable {
        public static int agency_mark = 0x7f040000;
        public static int ic_agency = 0x7f040016;
        public static int ic_phoenix_foreground = 0x7f040017;
        public static int ic_stat_chat = 0x7f040018;
        public static int phoenix_mark = 0x7f040025;
        public static int splash_background = 0x7f040026;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f0a0013;
        public static int google_api_key = 0x7f0a0014;
        public static int google_app_id = 0x7f0a0015;
        public static int google_crash_reporting_api_key = 0x7f0a0016;
        public static int google_storage_bucket = 0x7f0a0017;
        public static int project_id = 0x7f0a0018;

        private string() {}
    }

    public static final class style {
        public static int AgencyDialogDark = 0x7f0b0000;
        public static int AgencyDialogLight = 0x7f0b0001;
        public static int AgencyLaunchTheme = 0x7f0b0002;
        public static int AgencyTheme = 0x7f0b0003;
        public static int AgencyThemeDark = 0x7f0b0004;

        private style() {}
    }
}
