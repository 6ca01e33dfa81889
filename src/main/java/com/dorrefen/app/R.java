package com.dorrefen.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131492893;
        public static int launchUrl = 2131492905;
    }

    public static final class color {
        private color() {}
        public static int splashBackground = 2131034197;
        public static int themeColor = 2131034204;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131558405;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131165277;
        public static int logo = 2131165279;
    }
}
