package com.daltevo.soundlog;

/**
 * Class containing all the helpful constants
 */
public final class R {
  private R() {}

  public static final class color {
    /**
     * Application background color
     */
    public static final int app_background=0x7f05001d;

    /**
     * Card background color
     */
    public static final int card_background=0x7f05002f;

    /**
     * Main text color
     */
    public static final int main_text=0x7f0501c1;

    /**
     * Other text color
     */
    public static final int other_text=0x7f05029f;

    public static final int black=0x7f050022;
    public static final int white=0x7f0502bb;
    public static final int purple_200=0x7f0502a8;
    public static final int purple_500=0x7f0502a9;
    public static final int purple_700=0x7f0502aa;
    public static final int teal_200=0x7f0502b7;
    public static final int teal_700=0x7f0502b8;
    public static final int ic_launcher_background=0x7f050079;
    public static final int md_theme_light_primary=0x7f05025b;
    public static final int md_theme_light_onPrimary=0x7f050251;
    public static final int md_theme_light_primaryContainer=0x7f05025c;
    public static final int md_theme_light_onPrimaryContainer=0x7f050252;
    public static final int md_theme_light_secondary=0x7f05025e;
    public static final int md_theme_light_onSecondary=0x7f050253;
    public static final int md_theme_light_secondaryContainer=0x7f05025f;
    public static final int md_theme_light_onSecondaryContainer=0x7f050254;
    public static final int md_theme_light_tertiary=0x7f050264;
    public static final int md_theme_light_onTertiary=0x7f050257;
    public static final int md_theme_light_tertiaryContainer=0x7f050265;
    public static final int md_theme_light_onTertiaryContainer=0x7f050258;
    public static final int md_theme_light_error=0x7f050249;
    public static final int md_theme_light_errorContainer=0x7f05024a;
    public static final int md_theme_light_onError=0x7f05024f;
    public static final int md_theme_light_onErrorContainer=0x7f050250;
    public static final int md_theme_light_background=0x7f050248;
    public static final int md_theme_light_onBackground=0x7f05024e;
    public static final int md_theme_light_surface=0x7f050261;
    public static final int md_theme_light_onSurface=0x7f050255;
    public static final int md_theme_light_surfaceVariant=0x7f050263;
    public static final int md_theme_light_onSurfaceVariant=0x7f050256;
    public static final int md_theme_light_outline=0x7f050259;
    public static final int md_theme_light_inverseOnSurface=0x7f05024b;
    public static final int md_theme_light_inverseSurface=0x7f05024d;
    public static final int md_theme_light_inversePrimary=0x7f05024c;
    public static final int md_theme_light_shadow=0x7f050260;
    public static final int md_theme_light_surfaceTint=0x7f050262;
    public static final int md_theme_light_outlineVariant=0x7f05025a;
    public static final int md_theme_light_scrim=0x7f05025d;
    public static final int md_theme_dark_primary=0x7f05023d;
    public static final int md_theme_dark_onPrimary=0x7f050233;
    public static final int md_theme_dark_primaryContainer=0x7f05023e;
    public static final int md_theme_dark_onPrimaryContainer=0x7f050234;
    public static final int md_theme_dark_secondary=0x7f050240;
    public static final int md_theme_dark_onSecondary=0x7f050235;
    public static final int md_theme_dark_secondaryContainer=0x7f050241;
    public static final int md_theme_dark_onSecondaryContainer=0x7f050236;
    public static final int md_theme_dark_tertiary=0x7f050246;
    public static final int md_theme_dark_onTertiary=0x7f050239;
    public static final int md_theme_dark_tertiaryContainer=0x7f050247;
    public static final int md_theme_dark_onTertiaryContainer=0x7f05023a;
    public static final int md_theme_dark_error=0x7f05022b;
    public static final int md_theme_dark_errorContainer=0x7f05022c;
    public static final int md_theme_dark_onError=0x7f050231;
    public static final int md_theme_dark_onErrorContainer=0x7f050232;
    public static final int md_theme_dark_background=0x7f05022a;
    public static final int md_theme_dark_onBackground=0x7f050230;
    public static final int md_theme_dark_surface=0x7f050243;
    public static final int md_theme_dark_onSurface=0x7f050237;
    public static final int md_theme_dark_surfaceVariant=0x7f050245;
    public static final int md_theme_dark_onSurfaceVariant=0x7f050238;
    public static final int md_theme_dark_outline=0x7f05023b;
    public static final int md_theme_dark_inverseOnSurface=0x7f05022d;
    public static final int md_theme_dark_inverseSurface=0x7f05022f;
    public static final int md_theme_dark_inversePrimary=0x7f05022e;
    public static final int md_theme_dark_shadow=0x7f050242;
    public static final int md_theme_dark_surfaceTint=0x7f050244;
    public static final int md_theme_dark_outlineVariant=0x7f05023c;
    public static final int md_theme_dark_scrim=0x7f05023f;

    private color() {}
  }
  public static final class drawable {
    /**
     * Gradient background
     */
    public static final int gradient=0x7f070099;

    public static final int ic_action_mic=0x7f07009a;
    public static final int ic_action_mic_off=0x7f07009b;
    public static final int ic_action_settings=0x7f07009c;
    public static final int ic_action_share=0x7f07009d;
    public static final int ic_action_text=0x7f07009e;
    public static final int ic_launcher_background=0x7f0700a1;
    public static final int ic_launcher_foreground=0x7f0700a2;
    public static final int ic_notification_icon=0x7f0700aa;

    private drawable() {}
  }
  public static final class id {
    public static final int action_logview=0x7f08003e;
    public static final int action_settings=0x7f080044;
    public static final int action_share=0x7f080045;

    /**
     * create file
     */
    public static final int buttonCreateFile=0x7f08006f;

    /**
     * select file
     */
    public static final int buttonSelectFile=0x7f080071;

    /**
     * select labels
     */
    public static final int buttonSelectLabels=0x7f080072;
    public static final int buttonStartStop=0x7f080073;
    public static final int cardView=0x7f080077;
    public static final int cardView2=0x7f080078;
    public static final int chipGroup=0x7f080084;
    public static final int confidence1=0x7f08008e;
    public static final int divider=0x7f0800b4;
    public static final int editTextNumberClasses=0x7f0800c2;
    public static final int editTextNumberConfidence=0x7f0800c3;
    public static final int label1=0x7f080100;
    public static final int labelListView=0x7f080101;
    public static final int linearLayout=0x7f08010b;
    public static final int linearLayout4=0x7f08010c;
    public static final int listView=0x7f08010e;
    public static final int logViewToolbar=0x7f080110;
    public static final int mainToolBar=0x7f080111;
    public static final int my_template=0x7f08014c;

    /**
     * Search field
     */
    public static final int searchView=0x7f08018e;
    public static final int settingsToolBar=0x7f08019d;
    public static final int switchEnableLog=0x7f0801c4;
    public static final int tableLayout=0x7f0801c6;
    public static final int textView=0x7f0801db;
    public static final int textView13=0x7f0801dc;
    public static final int textView14=0x7f0801dd;
    public static final int textView2=0x7f0801de;
    public static final int textView3=0x7f0801df;
    public static final int textViewClasses=0x7f0801e0;
    public static final int textViewConfidence=0x7f0801e1;
    public static final int textViewContentUri=0x7f0801e2;
    public static final int textViewFile=0x7f0801e3;
    public static final int textViewInferenceTime=0x7f0801e4;
    public static final int textViewLabel=0x7f0801e5;
    public static final int textViewResultCount=0x7f0801e6;
    public static final int textViewScore=0x7f0801e7;
    public static final int textViewTimeStamp=0x7f0801e8;

    private id() {}
  }
  public static final class layout {
    public static final int activity_label_select=0x7f0d001c;
    public static final int activity_log_view=0x7f0d001d;
    public static final int activity_main=0x7f0d001e;
    public static final int activity_main_test=0x7f0d001f;
    public static final int activity_settings=0x7f0d0020;

    private layout() {}
  }
  public static final class menu {
    public static final int log_menu=0x7f0f0000;
    public static final int main_menu=0x7f0f0001;
    public static final int settings_menu=0x7f0f0002;

    private menu() {}
  }
  public static final class mipmap {
    public static final int ic_launcher=0x7f100000;
    public static final int ic_launcher_foreground=0x7f100001;
    public static final int ic_launcher_round=0x7f100002;

    private mipmap() {}
  }
  public static final class string {

    /**
     * Admob application ID
     */
    public static final int admob_id=0x7f12001b;

    /**
     * Interstitial Admob id
     */
    public static final int admob_inter=0x7f12001c;

    /**
     * Native Admob id
     */
    public static final int admob_native=0x7f12001d;

    /**
     * String resource for display name
     */
    public static final int app_name=0x7f12001f;

    private string() {}
  }
  public static final class style {

    /**
     * Application theme
     */
    public static final int Theme_SoundLog=0x7f130249;

    private style() {}
  }
  public static final class xml {
    public static final int backup_rules=0x7f150000;
    public static final int data_extraction_rules=0x7f150001;

    private xml() {}
  }
}
