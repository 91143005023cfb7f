package eu.torvefen.messageme;

public final class R {
    private R() {}

    public static final class string {
        public static int gcm_defaultSenderId=0x7f090022;
        public static int google_api_key=0x7f090023;
        public static int google_app_id=0x7f090024;
        public static int google_crash_reporting_api_key=0x7f090025;
        public static int google_storage_bucket=0x7f090026;
        public static int project_id=0x7f09006d;

        private string() {}
    }

    public static final class style {
        public static int Theme_MessageMe=0x7f0a0009;

        private style() {}
    }

    public static final class xml {
        public static int dateipfade=0x7f0c0000;

        private xml() {}
    }
}
