package com.example.dialightwear;

public final class R {
    public static final class color {
        public static int black = 2131099683;
        public static int blue = 2131099686;
        public static int gray = 2131099767;
        public static int green = 2131099768;
        public static int ic_launcher_background = 2131099772;
        public static int red = 2131100439;
        public static int teal_200 = 2131100455;
        public static int teal_700 = 2131100456;
        public static int white = 2131100459;
        public static int yellow = 2131100462;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_arrow_double_down = 2131230919;
        public static int ic_arrow_double_up = 2131230920;
        public static int ic_arrow_down = 2131230921;
        public static int ic_arrow_flat = 2131230923;
        public static int ic_arrow_forty_five_down = 2131230924;
        public static int ic_arrow_forty_five_up = 2131230925;
        public static int ic_arrow_up = 2131230926;
        public static int ic_glucose = 2131230940;
        public static int ic_glucose_complication = 2131230941;
        public static int ic_glucose_icon = 2131230942;
        public static int ic_glucose_simple = 2131230943;
        public static int ic_graphic_data = 2131230944;
        public static int ic_launcher_background = 2131230946;
        public static int ic_launcher_foreground = 2131230947;
        public static int ic_rapid_change = 2131230957;
        public static int ic_refresh = 2131230958;
        public static int ic_setting = 2131230960;
        public static int splash_icon = 2131231037;

        private drawable() {
        }
    }

    public static final class id {
        public static int apiKeyButton = 2131361877;
        public static int apiKeyDisplay = 2131361878;
        public static int apiKeyInput = 2131361879;
        public static int backgroundMonitoring = 2131361887;
        public static int cancelButton = 2131361897;
        public static int checkDurationGroup = 2131361906;
        public static int clearDataButton = 2131361911;
        public static int duration20 = 2131361955;
        public static int duration30 = 2131361956;
        public static int duration40 = 2131361957;
        public static int glucoseDelta = 2131361991;
        public static int glucoseTrend = 2131361992;
        public static int glucoseValue = 2131361993;
        public static int highThresholdMinus = 2131362003;
        public static int highThresholdPlus = 2131362004;
        public static int highThresholdValue = 2131362005;
        public static int historyRecyclerView = 2131362006;
        public static int historyTime = 2131362007;
        public static int historyTrend = 2131362008;
        public static int historyValue = 2131362009;
        public static int lastUpdateTime = 2131362031;
        public static int loadingIndicator = 2131362041;
        public static int lowThresholdMinus = 2131362042;
        public static int lowThresholdPlus = 2131362043;
        public static int lowThresholdValue = 2131362044;
        public static int notificationSettingsButton = 2131362117;
        public static int notificationVibration = 2131362118;
        public static int oldDataCheck = 2131362123;
        public static int oldDataCountdownText = 2131362124;
        public static int oldDataDescription = 2131362125;
        public static int oldDataLayout = 2131362126;
        public static int oldDataOkButton = 2131362127;
        public static int oldDataText = 2131362128;
        public static int oldDataThreshold120 = 2131362129;
        public static int oldDataThreshold15 = 2131362130;
        public static int oldDataThreshold30 = 2131362131;
        public static int oldDataThreshold60 = 2131362132;
        public static int oldDataThresholdGroup = 2131362133;
        public static int oldDataThresholdLabel = 2131362134;
        public static int rapidChangeCheck = 2131362172;
        public static int rapidChangeSettingsGroup = 2131362173;
        public static int rapidFallCheck = 2131362174;
        public static int rapidRiseCheck = 2131362175;
        public static int refreshButton = 2131362179;
        public static int saveButton = 2131362189;
        public static int settingsButton = 2131362215;
        public static int snooze15 = 2131362228;
        public static int snooze30 = 2131362229;
        public static int snooze60 = 2131362230;
        public static int snoozeGroup = 2131362231;
        public static int stats24hAverage = 2131362251;
        public static int stats24hRange = 2131362252;
        public static int statsButton = 2131362253;
        public static int thresholdInput = 2131362289;
        public static int thresholdMinus = 2131362290;
        public static int thresholdPlus = 2131362291;
        public static int thresholdTitle = 2131362292;
        public static int thresholdValue = 2131362293;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_settings = 2131558429;
        public static int dialog_api_key = 2131558446;
        public static int dialog_threshold = 2131558447;
        public static int item_history = 2131558452;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820575;
        public static int complication_preview_text = 2131820622;
        public static int complication_preview_title = 2131820623;

        private string() {
        }
    }

    public static final class style {
        public static int MainActivityTheme_Starting = 2131886378;
        public static int Theme_DiaLightWear = 2131886671;
        public static int ThemeOverlay_DiaLightWear_Dialog = 2131886759;

        private style() {
        }
    }

    private R() {
    }
}
