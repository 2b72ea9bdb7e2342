package com.teltetix.app;

// Resource ID constants
public final class R {

    private R() {}

    public static final class raw {
        private raw() {}
        public static int aurex_sound  = 0x7f030000;
        public static int aurex_splash = 0x7f030001;
    }

    public static final class drawable {
        private drawable() {}
        public static int aurex_logo   = 0x7f010000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher  = 0x7f020000;
    }

    public static final class style {
        private style() {}
        public static int Theme_TelteTix = 0x7f040000;
    }
}
