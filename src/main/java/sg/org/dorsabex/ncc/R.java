package sg.org.dorsabex.ncc;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int appWidgetInnerRadius = 2130903091;
        public static int appWidgetPadding = 2130903092;
        public static int appWidgetRadius = 2130903093;

        private attr() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int colorAccent = 2131034159;
        public static int colorBackdrop = 2131034160;
        public static int colorBlack = 2131034161;
        public static int colorDarkBackdrop = 2131034162;
        public static int colorGreen = 2131034163;
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int light_blue_200 = 2131034214;
        public static int light_blue_50 = 2131034215;
        public static int light_blue_600 = 2131034216;
        public static int light_blue_900 = 2131034217;
        public static int purple_200 = 2131034694;
        public static int purple_500 = 2131034695;
        public static int purple_700 = 2131034696;
        public static int teal_200 = 2131034710;
        public static int teal_700 = 2131034711;
        public static int white = 2131034717;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099730;
        public static int activity_vertical_margin = 2131099731;
        public static int widget_margin = 2131100233;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int app_widget_background = 2131165270;
        public static int devo_widget_preview = 2131165286;
        public static int example_appwidget_preview = 2131165287;
        public static int ic_launcher_background = 2131165290;
        public static int ic_launcher_foreground = 2131165291;
        public static int welcome = 2131165344;

        private drawable() {
        }
    }

    public static final class id {
        public static int activity_main = 2131230790;
        public static int button_refresh = 2131230820;
        public static int devo_refresh = 2131230873;
        public static int devo_text = 2131230874;
        public static int devotional_view = 2131230875;
        public static int imageView = 2131230939;
        public static int view_container = 2131231182;
        public static int web_view = 2131231191;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int daily_devotional = 2131427358;
        public static int devo_view = 2131427374;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int add_widget = 2131623963;
        public static int app_name = 2131623965;
        public static int app_widget_description = 2131623966;
        public static int appwidget_text = 2131623968;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_NCCApp = 2131689587;
        public static int Theme_NCC = 2131690046;
        public static int Theme_Splash = 2131690047;
        public static int Theme_Splash_AppWidgetContainer = 2131690048;
        public static int Theme_Splash_AppWidgetContainerParent = 2131690049;

        private style() {
        }
    }

    public static final class styleable {
        public static int AppWidgetAttrs_appWidgetInnerRadius = 0;
        public static int AppWidgetAttrs_appWidgetPadding = 1;
        public static int AppWidgetAttrs_appWidgetRadius = 2;
        public static int[] AppWidgetAttrs = {2130903091, 2130903092, 2130903093};

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int devo_widget_info = 2131820546;

        private xml() {
        }
    }
}
