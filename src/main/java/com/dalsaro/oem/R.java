package com.dalsaro.oem;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int channel_name = 2131296265;
    }
    public static final class drawable {
        private drawable() {}
        public static int app_icon = 2130968576;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131361792;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131492864;
    }
}
