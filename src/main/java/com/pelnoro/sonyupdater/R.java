package com.pelnoro.sonyupdater;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int icon = 0x7f010000;
        private drawable() {}
    }
    public static final class integer {
        public static final int AppRevision = 0x7f020000;
        private integer() {}
    }
    public static final class string {
        public static final int AppVersion = 0x7f030000;
        public static final int app_name = 0x7f030001;
        public static final int unit_type = 0x7f030002;
        public static final int unit_type_ex = 0x7f030003;
        private string() {}
    }
    public static final class xml {
        public static final int network_security_config = 0x7f040000;
        private xml() {}
    }
}
