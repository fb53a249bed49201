package com.melraro.android.mymodule.app2;

public final class R {
  private R() {}

  public static final class attr {
    public static final int font = 2130968775;

    public static final int fontProviderAuthority = 2130968777;

    public static final int fontProviderCerts = 2130968778;

    public static final int fontProviderFetchStrategy = 2130968779;

    public static final int fontProviderFetchTimeout = 2130968780;

    public static final int fontProviderPackage = 2130968781;

    public static final int fontProviderQuery = 2130968782;

    public static final int fontStyle = 2130968783;

    public static final int fontWeight = 2130968784;

    public static final int scaleMode = 2130968977;

    public static final int video_background = 2130969109;

    public static final int video_height = 2130969111;

    public static final int video_width = 2130969113;

    private attr() {}
  }

  public static final class bool {
    public static final int abc_action_bar_embed_tabs = 2131034112;

    private bool() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 2131099774;

    public static final int notification_icon_bg_color = 2131099775;

    public static final int ripple_material_light = 2131099794;

    public static final int secondary_text_default_material_light = 2131099796;

    private color() {}
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131165270;

    public static final int compat_button_inset_vertical_material = 2131165271;

    public static final int compat_button_padding_horizontal_material = 2131165272;

    public static final int compat_button_padding_vertical_material = 2131165273;

    public static final int compat_control_corner_material = 2131165274;

    public static final int notification_action_icon_size = 2131165341;

    public static final int notification_action_text_size = 2131165342;

    public static final int notification_big_circle_margin = 2131165343;

    public static final int notification_content_margin_start = 2131165344;

    public static final int notification_large_icon_height = 2131165345;

    public static final int notification_large_icon_width = 2131165346;

    public static final int notification_main_column_padding_top = 2131165347;

    public static final int notification_media_narrow_margin = 2131165348;

    public static final int notification_right_icon_size = 2131165349;

    public static final int notification_right_side_padding_top = 2131165350;

    public static final int notification_small_icon_background_padding = 2131165351;

    public static final int notification_small_icon_size_as_large = 2131165352;

    public static final int notification_subtext_size = 2131165353;

    public static final int notification_top_pad = 2131165354;

    public static final int notification_top_pad_large_text = 2131165355;

    private dimen() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 2131231002;

    public static final int notification_bg = 2131231003;

    public static final int notification_bg_low = 2131231004;

    public static final int notification_bg_low_normal = 2131231005;

    public static final int notification_bg_low_pressed = 2131231006;

    public static final int notification_bg_normal = 2131231007;

    public static final int notification_bg_normal_pressed = 2131231008;

    public static final int notification_icon_background = 2131231009;

    public static final int notification_template_icon_bg = 2131231010;

    public static final int notification_template_icon_low_bg = 2131231011;

    public static final int notification_tile_bg = 2131231012;

    public static final int notify_panel_notification_icon_bg = 2131231013;

    private drawable() {}
  }

  public static final class id {
    public static final int action_container = 2131361810;

    public static final int action_divider = 2131361813;

    public static final int action_image = 2131361815;

    public static final int action_text = 2131361824;

    public static final int actions = 2131361826;

    public static final int async = 2131361842;

    public static final int blocking = 2131361853;

    public static final int chronometer = 2131361880;

    public static final int fillWindow = 2131361934;

    public static final int fixHeight = 2131361942;

    public static final int fixWidth = 2131361944;

    public static final int forever = 2131361951;

    public static final int icon = 2131361996;

    public static final int icon_group = 2131361997;

    public static final int info = 2131362007;

    public static final int italic = 2131362011;

    public static final int line1 = 2131362028;

    public static final int line3 = 2131362030;

    public static final int normal = 2131362093;

    public static final int notification_background = 2131362094;

    public static final int notification_main_column = 2131362095;

    public static final int notification_main_column_container = 2131362096;

    public static final int right_icon = 2131362164;

    public static final int right_side = 2131362165;

    public static final int text = 2131362254;

    public static final int text2 = 2131362256;

    public static final int time = 2131362266;

    public static final int title = 2131362274;

    private id() {}
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131427340;

    private integer() {}
  }

  public static final class layout {
    public static final int notification_action = 2131492982;

    public static final int notification_action_tombstone = 2131492983;

    public static final int notification_template_custom_big = 2131492990;

    public static final int notification_template_icon_group = 2131492991;

    public static final int notification_template_part_chronometer = 2131492995;

    public static final int notification_template_part_time = 2131492996;

    private layout() {}
  }

  public static final class string {
    public static final int app_name = 2131755060;

    public static final int error_other = 2131755146;

    public static final int status_bar_notification_info_overflow = 2131755301;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131820813;

    public static final int TextAppearance_Compat_Notification_Info = 2131820814;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131820816;

    public static final int TextAppearance_Compat_Notification_Time = 2131820819;

    public static final int TextAppearance_Compat_Notification_Title = 2131820821;

    public static final int Widget_Compat_NotificationActionContainer = 2131820946;

    public static final int Widget_Compat_NotificationActionText = 2131820947;

    private style() {}
  }

  public static final class styleable {
    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_font = 3;

    public static final int FontFamilyFont_fontStyle = 4;

    public static final int FontFamilyFont_fontWeight = 5;

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;

    public static final int[] FontFamily = { 2130968777, 2130968778, 2130968779, 2130968780, 2130968781, 2130968782 };

    public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130968775, 2130968783, 2130968784 };

    public static final int[] TSRenderView = { 2130968977, 2130969109, 2130969111, 2130969113 };

    public static final int TSRenderView_scaleMode = 0;

    public static final int TSRenderView_video_background = 1;

    public static final int TSRenderView_video_height = 2;

    public static final int TSRenderView_video_width = 3;

    private styleable() {}
  }
}
