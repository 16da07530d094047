package xyz.fensalio.litecad.preview;

public final class R {
    private R() {
    }

    public static final class color {
        public static int litecad_launcher_background = 2130837508;

        private color() {
        }
    }

    public static final class drawable {
        public static int litecad_launcher_foreground = 2130968582;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }
}
