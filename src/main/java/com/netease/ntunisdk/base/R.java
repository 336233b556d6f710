package com.netease.ntunisdk.base;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int unisdk_country_codes = 2130903040;

        private array() {
        }
    }

    public static final class bool {
        public static final int unisdk__config_landscape = 2131034117;
        public static final int unisdk_common_isTablet = 2131034118;

        private bool() {
        }
    }

    public static final class color {
        public static final int unisdk__anti_addiction_font_13 = 2131099858;
        public static final int unisdk__anti_addiction_font_15 = 2131099859;
        public static final int unisdk__font_h15 = 2131099860;
        public static final int unisdk__font_h15_pressed = 2131099861;
        public static final int unisdk__font_h16 = 2131099862;
        public static final int unisdk__transparent = 2131099863;
        public static final int unisdk_alert_dialog__selector_font_h15 = 2131099864;

        private color() {
        }
    }

    public static final class dimen {
        public static final int unisdk__anti_addiction_dialog_width = 2131165578;
        public static final int unisdk__anti_addiction_font_13 = 2131165579;
        public static final int unisdk__anti_addiction_font_15 = 2131165580;
        public static final int unisdk__btn_02_height = 2131165581;
        public static final int unisdk__btn_02_width = 2131165582;
        public static final int unisdk__dialog_content_max_height = 2131165583;
        public static final int unisdk__font_h15 = 2131165584;
        public static final int unisdk__font_h16 = 2131165585;
        public static final int unisdk__shadow_btn_02_landscape_height = 2131165586;
        public static final int unisdk__space_10 = 2131165587;
        public static final int unisdk__space_15 = 2131165588;
        public static final int unisdk__space_20 = 2131165589;
        public static final int unisdk__space_5 = 2131165590;
        public static final int unisdk__space_53 = 2131165591;
        public static final int unisdk__space_6 = 2131165592;
        public static final int unisdk__space_9 = 2131165593;
        public static final int unisdk__window_inner_02_height = 2131165594;
        public static final int unisdk__window_inner_02_width = 2131165595;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int unisdk_alert_dialog__img_bg = 2131230887;
        public static final int unisdk_alert_dialog__negative_btn = 2131230888;
        public static final int unisdk_alert_dialog__negative_btn_normal = 2131230889;
        public static final int unisdk_alert_dialog__negative_btn_pressed = 2131230890;
        public static final int unisdk_alert_dialog__positive_btn = 2131230891;
        public static final int unisdk_alert_dialog__positive_btn_normal = 2131230892;
        public static final int unisdk_alert_dialog__positive_btn_pressed = 2131230893;
        public static final int unisdk_webview_close = 2131230894;

        private drawable() {
        }
    }

    public static final class id {
        public static final int progressBar1 = 2131296558;
        public static final int unisdk__alert_btn_divider = 2131296716;
        public static final int unisdk__alert_dialog_footer = 2131296717;
        public static final int unisdk__alert_dialog_selector = 2131296718;
        public static final int unisdk__alert_message = 2131296719;
        public static final int unisdk__alert_negative = 2131296720;
        public static final int unisdk__alert_positive = 2131296721;
        public static final int unisdk__alert_title = 2131296722;

        private id() {
        }
    }

    public static final class layout {
        public static final int unisdk_alert_dialog_view = 2131492988;
        public static final int unisdk_login_loading_progressdialog = 2131492989;
        public static final int unisdk_webview_progressdialog = 2131492990;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689499;
        public static final int export_ef_alert_cancel = 2131689516;
        public static final int export_ef_alert_confirm = 2131689517;
        public static final int export_ef_alert_message = 2131689518;
        public static final int export_ef_alert_title = 2131689519;
        public static final int unisdk_alert_dialog_info = 2131689678;
        public static final int unisdk_alert_dialog_positive = 2131689679;
        public static final int unisdk_alert_dialog_tips = 2131689680;

        private string() {
        }
    }

    public static final class style {
        public static final int UniAlertDialog = 2131755535;
        public static final int UniAlertDialog_AlertDialog = 2131755548;
        public static final int UniAlertDialog_AntiAddiction = 2131755536;
        public static final int UniAlertDialog_AntiAddiction_FontTheme = 2131755537;
        public static final int UniAlertDialog_AntiAddiction_FontTheme_H13 = 2131755538;
        public static final int UniAlertDialog_AntiAddiction_FontTheme_H15 = 2131755539;
        public static final int UniAlertDialog_FontTheme = 2131755540;
        public static final int UniAlertDialog_FontTheme_H15 = 2131755541;
        public static final int UniAlertDialog_FontTheme_H16 = 2131755542;
        public static final int UniAlertDialog_Shadow = 2131755543;
        public static final int UniAlertDialog_Shadow_02 = 2131755544;
        public static final int UniAlertDialog_Window = 2131755545;
        public static final int UniAlertDialog_Window_02 = 2131755546;
        public static final int UniAlertDialog_Window_02_Dialog = 2131755547;
        public static final int unisdk_webview_dialog = 2131755752;

        private style() {
        }
    }
}
