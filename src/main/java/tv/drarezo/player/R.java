package tv.drarezo.player;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launcher_background = 0x7f020001;

        private color() {
        }
    }

    public static final class drawable {
        public static int cat_3d = 0x7f040000;
        public static int cat_animated_series = 0x7f040001;
        public static int cat_anime = 0x7f040002;
        public static int cat_cartoons = 0x7f040003;
        public static int cat_films = 0x7f040004;
        public static int cat_new_year = 0x7f040005;
        public static int cat_series = 0x7f040006;
        public static int cat_sports = 0x7f040007;
        public static int cat_turkish_series = 0x7f040008;
        public static int cat_tv_shows = 0x7f040009;
        public static int coast_hero = 0x7f04000a;
        public static int ic_floating_notification = 0x7f04000b;
        public static int icon = 0x7f04000c;
        public static int launch_empty_icon = 0x7f04000d;
        public static int launch_frame = 0x7f04000e;
        public static int launch_window = 0x7f04000f;
        public static int launcher_foreground = 0x7f040010;
        public static int tv_banner = 0x7f04001d;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int launch_phone = 0x7f090000;
        public static int launch_tv = 0x7f090001;

        private raw() {
        }
    }

    public static final class style {
        public static int AppLaunchTheme = 0x7f0b0000;
        public static int AppTheme = 0x7f0b0001;

        private style() {
        }
    }
}
