package app.melvavik.apexsignal.face.warp51;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int usb_device_filter = 0x7f0f0000;

        private xml() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0005;

        private style() {
        }
    }
}
