package ink.lss.meow;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2130968582;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_monochrome = 2131230722;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int ime_name = 2131296271;
        private string() {}
    }

    public static final class style {
        public static int Theme_Meow = 2131361802;
        private style() {}
    }

    public static final class xml {
        public static int method = 2131492865;
        public static int file_paths = 2131492864;
        private xml() {}
    }
}
