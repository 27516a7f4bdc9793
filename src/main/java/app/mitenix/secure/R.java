package app.mitenix.secure;

public final class R {
    private R() {}

    public static final class drawable {
        public static int mitenix_icon_background = 0x7f040000;
        public static int mitenix_icon_foreground = 0x7f040001;
        public static int mitenix_mascot = 0x7f040002;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }
}
