package app.pelmetia.mobile;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f060045;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f08007e;
        public static int ic_launcher_foreground = 0x7f08007f;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_PelmeTia = 0x7f0f010f;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;

        private xml() {}
    }
}
