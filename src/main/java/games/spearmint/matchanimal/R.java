package games.spearmint.matchanimal;

public final class R {
    private R() {
    }

    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch = 2130903042;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903043;
        public static int com_google_firebase_crashlytics_build_ids_lib = 2130903044;

        private array() {
        }
    }

    public static final class color {
        public static int custom_theme_color = 2131099748;
        public static int ic_launcher_background = 2131099848;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131231309;
        public static int ic_stat = 2131231323;
        public static int notification_icon_fortune_wheel = 2131231668;
        public static int notification_icon_level_up = 2131231669;

        private drawable() {
        }
    }

    public static final class id {
        public static int ad_badge = 2131361873;
        public static int body_text_view = 2131362035;
        public static int cta_button = 2131362138;
        public static int media_view_container = 2131362787;
        public static int options_view = 2131362869;
        public static int title_text_view = 2131363115;

        private id() {
        }
    }

    public static final class layout {
        public static int max_native_banner = 2131558688;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755009;
        public static int ic_launcher_foreground = 2131755010;
        public static int ic_launcher_round = 2131755011;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int products = 2131886097;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131951716;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951795;
        public static int default_web_client_id = 2131951827;
        public static int gcm_defaultSenderId = 2131951924;
        public static int google_api_key = 2131951925;
        public static int google_app_id = 2131951926;
        public static int google_crash_reporting_api_key = 2131951927;
        public static int google_storage_bucket = 2131951928;
        public static int iap_dev_payload = 2131951943;
        public static int project_id = 2131952159;

        private string() {
        }
    }

    public static final class style {
        public static int custom_theme = 2132018385;

        private style() {
        }
    }
}
