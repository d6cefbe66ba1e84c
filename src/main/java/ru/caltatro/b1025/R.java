package ru.caltatro.b1025;

/** Android builds a package-scoped R class from app resources. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034168;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int offline_shell_background = 2131165296;
        public static int splash = 2131165297;
    }

    public static final class id {
        private id() {}

        public static int b1025OfflineCompositionBlock = 2131230783;
        public static int b1025OfflineCompositionTitle = 2131230784;
        public static int b1025OfflinePlayback = 2131230785;
        public static int b1025OfflineRetry = 2131230786;
        public static int b1025OfflineShell = 2131230787;
        public static int b1025OfflineStatus = 2131230788;
        public static int b1025WebView = 2131230789;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int offline_shell = 2131427369;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int offline_shell_body = 2131558447;
        public static int offline_shell_brand = 2131558448;
        public static int offline_shell_cache_ready = 2131558449;
        public static int offline_shell_cache_unavailable = 2131558450;
        public static int offline_shell_checking_cache = 2131558451;
        public static int offline_shell_composition_fallback = 2131558452;
        public static int offline_shell_composition_label = 2131558453;
        public static int offline_shell_pause = 2131558454;
        public static int offline_shell_play = 2131558455;
        public static int offline_shell_playing = 2131558456;
        public static int offline_shell_reconnecting = 2131558457;
        public static int offline_shell_retry = 2131558458;
        public static int offline_shell_security = 2131558459;
        public static int offline_shell_title = 2131558460;
        public static int package_name = 2131558461;
        public static int title_activity_main = 2131558464;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        public static int AppTheme_ProtocolExperiment = 2131623944;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;
    }
}
