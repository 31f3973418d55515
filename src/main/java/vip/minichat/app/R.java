package vip.minichat.app;

// Resource IDs for the app's res/ directory.
public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
    }

    public static final class raw {
        private raw() {}
        public static int chime_ding = 0x7f0c0000;
        public static int chime_qing = 0x7f0c0001;
        public static int chime_zhong = 0x7f0c0002;
    }

    public static final class style {
        private style() {}
        public static int Theme_MiniChat = 0x7f0e002f;
    }
}
