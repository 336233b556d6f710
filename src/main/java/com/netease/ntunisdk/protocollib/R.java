package com.netease.ntunisdk.protocollib;

public final class R {
  private R() {}

  public static final class style {
    private style() {}

    public static final int unisdk_protocol_dialog = 2131755807;
  }

  public static final class string {
    private string() {}

    public static final int launcher_bg_color = 2131690136;
    public static final int protocol_issuer_name = 2131690137;
    public static final int unisdk_protocol_accept = 2131690000;
    public static final int unisdk_protocol_cancel = 2131690138;
    public static final int unisdk_protocol_confirm = 2131690001;
    public static final int unisdk_protocol_network_error = 2131690139;
    public static final int unisdk_protocol_reject = 2131690002;
    public static final int unisdk_protocol_reject_confirm_back = 2131690140;
    public static final int unisdk_protocol_reject_confirm_msg = 2131690141;
    public static final int unisdk_protocol_reject_confirm_ok = 2131690142;
    public static final int unisdk_protocol_retry = 2131690143;
    public static final int unisdk_protocol_title = 2131690003;
  }

  public static final class layout {
    private layout() {}

    public static final int uni_p_view = 2131493124;
  }

  public static final class id {
    private id() {}

    public static final int protocol_agree_tv = 2131296971;
    public static final int protocol_center_layout = 2131296972;
    public static final int uni_p_accept_btn = 2131297149;
    public static final int uni_p_accept_ll = 2131297150;
    public static final int uni_p_botttom_layout = 2131297151;
    public static final int uni_p_confirm_btn = 2131297152;
    public static final int uni_p_confirm_ll = 2131297153;
    public static final int uni_p_left_btn = 2131297154;
    public static final int uni_p_logo_iv = 2131297155;
    public static final int uni_p_page_tv = 2131297156;
    public static final int uni_p_reject_btn = 2131297157;
    public static final int uni_p_reject_ll = 2131297158;
    public static final int uni_p_right_btn = 2131297159;
    public static final int uni_p_top_layout = 2131297160;
    public static final int uni_p_tv = 2131297161;
  }

  public static final class drawable {
    private drawable() {}

    public static final int unisdk_protocol_green_btn_selector = 2131231340;
    public static final int unisdk_protocol_left = 2131231342;
    public static final int unisdk_protocol_left_white = 2131231343;
    public static final int unisdk_protocol_logo = 2131231345;
    public static final int unisdk_protocol_logo_envoy = 2131231346;
    public static final int unisdk_protocol_logo_long = 2131231347;
    public static final int unisdk_protocol_red_btn_selector = 2131231341;
    public static final int unisdk_protocol_right = 2131231348;
    public static final int unisdk_protocol_right_white = 2131231349;
  }

  public static final class dimen {
    private dimen() {}

    public static final int unisdk_protocol_view_bottom_height = 2131165823;
    public static final int unisdk_protocol_view_btn_width = 2131165824;
    public static final int unisdk_protocol_view_top_height = 2131165825;
  }

  public static final class color {
    private color() {}

    public static final int unisdk_protocol_color_dark_green = 2131099977;
    public static final int unisdk_protocol_color_dark_red = 2131099978;
    public static final int unisdk_protocol_color_light_green = 2131099979;
    public static final int unisdk_protocol_color_light_red = 2131099980;
    public static final int unisdk_protocol_color_white = 2131099981;
  }
}
