package app.calnerio.androidtv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int background = 0x7F020002;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7F040000;
        public static int brand_mark = 0x7f040001;
    }

    public static final class font {
        private font() {}
        public static int onest = 0x7f050000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F090000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0003;
        public static int shell_address_hint = 0x7f0a0020;
        public static int shell_address_label = 0x7f0a0021;
        public static int shell_change_address = 0x7f0a0022;
        public static int shell_connect = 0x7f0a0023;
        public static int shell_connecting = 0x7f0a0024;
        public static int shell_continue_anyway = 0x7f0a0025;
        public static int shell_errors_invalid = 0x7f0a0026;
        public static int shell_errors_not_calnerio = 0x7f0a0027;
        public static int shell_errors_timeout = 0x7f0a0028;
        public static int shell_errors_unreachable = 0x7f0a0029;
        public static int shell_tagline = 0x7f0a002a;
        public static int shell_webview_outdated = 0x7f0a002b;
    }

    public static final class style {
        private style() {}
        public static int Theme_Calnerio = 0x7F0B0007;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7F0D0000;
        public static int data_extraction_rules = 0x7F0D0001;
        public static int network_security_config = 0x7F0D0002;
    }
}
