package jp.co.welletro;

public final class R {
    private R() {}

    /** String resource ids. */
    public static final class string {
        private string() {}

        public static int app_name                           = 2131623984;

        public static int gamehelper_app_misconfigured       = 2131624012;
        public static int gamehelper_sign_in_failed          = 2131624014;
        public static int gamehelper_license_failed          = 2131624013;
        public static int gamehelper_unknown_error           = 2131624015;

        public static int sign_in_failed                     = 2131624027;
        public static int app_misconfigured                  = 2131623983;
        public static int license_failed                     = 2131624017;
        public static int unknown_error                      = 2131624029;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher               = 2131492864;

    }
    

}
