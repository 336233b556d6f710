package com.netease.ntunisdk.download;

/**
  * 此类中可通过R对资源id快速索引
 */
public final class R {
	
	public static final class style {
        public static final int UniAlertDialog = 2131755535;
        public static final int UniAlertDialog_AlertDialog = 2131755548;
        /** 防沉迷主题 */
        public static final int UniAlertDialog_AntiAddiction = 2131755536;
        /** 防沉迷主题 字体 "@style/UniAlertDialog.AntiAddiction"公共 */
        public static final int UniAlertDialog_AntiAddiction_FontTheme = 2131755537;
        /** 防沉迷弹框 字体 H13 "@style/UniAlertDialog.AntiAddiction.FontTheme"公共 */
        public static final int UniAlertDialog_AntiAddiction_FontTheme_H13 = 2131755538;
        /** 防沉迷弹框 字体 H15 "@style/UniAlertDialog.AntiAddiction.FontTheme"公共 */
        public static final int UniAlertDialog_AntiAddiction_FontTheme_H15 = 2131755539;
        /** alertdialog 字体 "@style/UniAlertDialog"公共 */
        public static final int UniAlertDialog_FontTheme = 2131755540;
        /** alertdialog 字体 H15 "@style/UniAlertDialog.FontTheme"公共 */
        public static final int UniAlertDialog_FontTheme_H15 = 2131755541;
        /** alertdialog 字体 H16 "@style/UniAlertDialog.FontTheme"公共 */
        public static final int UniAlertDialog_FontTheme_H16 = 2131755542;
        /** 通用 Shadow弹窗 */
        public static final int UniAlertDialog_Shadow = 2131755543;
        public static final int UniAlertDialog_Shadow_02 = 2131755544;
        /*
         * ==========================================================================
         * UniAlertDialog
         * ==========================================================================
         */
        public static final int UniAlertDialog_Window = 2131755545;
        /** 大框 通用 */
        public static final int UniAlertDialog_Window_02 = 2131755546;
        public static final int UniAlertDialog_Window_02_Dialog = 2131755547;
        /** UniSDK弹窗WebView样式 */
        public static final int unisdk_webview_dialog = 2131755752;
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
	}

    public static final class layout {
        public static final int unisdk_alert_dialog_view = 2131492988;
        public static final int unisdk_login_loading_progressdialog = 2131492989;
        public static final int unisdk_webview_progressdialog = 2131492990;
        public static final int activity_main = 2131493069;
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
    }

    public static final class dimen {
        /** 防沉迷窗口宽度 */
        public static final int unisdk__anti_addiction_dialog_width = 2131165578;
        /** 防沉迷弹窗文本字号 13 */
        public static final int unisdk__anti_addiction_font_13 = 2131165579;
        /** 防沉迷弹窗文本字号 15 */
        public static final int unisdk__anti_addiction_font_15 = 2131165580;
        /** 02按钮高度 */
        public static final int unisdk__btn_02_height = 2131165581;
        /** 02按钮宽度 */
        public static final int unisdk__btn_02_width = 2131165582;
        /** 弹窗内容的最大高度值 */
        public static final int unisdk__dialog_content_max_height = 2131165583;
        /** 字号 H15 */
        public static final int unisdk__font_h15 = 2131165584;
        /** 字号 H16 */
        public static final int unisdk__font_h16 = 2131165585;
        /** 带有阴影的窗口02 横屏高度 */
        public static final int unisdk__shadow_btn_02_landscape_height = 2131165586;
        /** 安全间隔10 */
        public static final int unisdk__space_10 = 2131165587;
        /** 安全间隔15 */
        public static final int unisdk__space_15 = 2131165588;
        /** 安全间隔20 */
        public static final int unisdk__space_20 = 2131165589;
        /** 安全间隔5 */
        public static final int unisdk__space_5 = 2131165590;
        /** 安全间隔53 */
        public static final int unisdk__space_53 = 2131165591;
        /** 安全间隔6 */
        public static final int unisdk__space_6 = 2131165592;
        /** 安全间隔9 */
        public static final int unisdk__space_9 = 2131165593;
        /** 通用窗口02 高度 */
        public static final int unisdk__window_inner_02_height = 2131165594;
        /** 通用窗口02 宽度 */
        public static final int unisdk__window_inner_02_width = 2131165595;
    }

    public static final class color {
        /** 防沉迷弹窗文本颜色 13 */
        public static final int unisdk__anti_addiction_font_13 = 2131099858;
        /** 防沉迷弹窗文本颜色 15 */
        public static final int unisdk__anti_addiction_font_15 = 2131099859;
        /** 字号 H15 颜色 */
        public static final int unisdk__font_h15 = 2131099860;
        /** 字号 H15 按下颜色 */
        public static final int unisdk__font_h15_pressed = 2131099861;
        /** 字号 H16 颜色 */
        public static final int unisdk__font_h16 = 2131099862;
        /** 透明颜色 */
        public static final int unisdk__transparent = 2131099863;
        /** 按钮 H15 字色 selector */
        public static final int unisdk_alert_dialog__selector_font_h15 = 2131099864;
    }

    public static final class bool {
        /** 开启横屏样式的dimen */
        public static final int unisdk__config_landscape = 2131034117;
        /** true 表示开启平板模式 */
        public static final int unisdk_common_isTablet = 2131034118;
    }

    public static final class array {
        /** unisdk 国家/地区代码 */
        public static final int unisdk_country_codes = 2130903040;
    }
}
