package com.galratix.games.oshirore.gpcommon;

public final class R {
    private R() {
    }

    public static final class string {
        public static int achievement = 2131623975;
        public static int achievement_2 = 2131623976;
        public static int achievement_3 = 2131623977;
        public static int achievement_4 = 2131623978;
        public static int achievement_5 = 2131623979;
        public static int achievement_6 = 2131623980;
        public static int app_id = 2131623982;
        public static int default_notification_channel_id = 2131624007;
        public static int default_notification_channel_name = 2131624008;
        public static int repro_token = 2131624024;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_notification = 2131165306;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_background = 2131034190;
        public static int ic_launcher_background = 2131034191;

        private color() {
        }
    }
}
