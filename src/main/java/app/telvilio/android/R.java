package app.telvilio.android;

/** ID delle risorse Android usate dal codice Java. */
public final class R {
    private R() {}

    public static final class font {
        private font() {}
        public static int manrope = 2131165184;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_telvilio = 2131099679;
    }

    public static final class style {
        private style() {}
        public static int Theme_Telvilio = 2131623947;
    }
}
