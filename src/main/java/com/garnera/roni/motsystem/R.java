package com.garnera.roni.motsystem;

public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static final int toolbar            = 2131296461;
        public static final int SignInButtonContainer = 2131296278;
        public static final int AddDate            = 2131296257;
        public static final int AddEmail           = 2131296258;
        public static final int AddName            = 2131296259;
        public static final int AddPhone           = 2131296260;
        public static final int AddRegNo           = 2131296261;
        public static final int AddVehicle         = 2131296262;
        public static final int CompanyName        = 2131296264;
        public static final int CompanyNameLoading = 2131296265;
        public static final int Day                = 2131296266;
        public static final int KmPhotoStandalone = 2131296268;
        public static final int ListText           = 2131296269;
        public static final int Month              = 2131296271;
        public static final int NameView           = 2131296272;
        public static final int SMSCount           = 2131296274;
        public static final int SendToFriend       = 2131296276;
        public static final int Settings           = 2131296277;
        public static final int SignInContainer    = 2131296279;
        public static final int SignOut            = 2131296280;
        public static final int VehicleCounter     = 2131296281;
        public static final int WelcomeContainer   = 2131296282;
        public static final int WelcomeMessage     = 2131296283;
        public static final int WelcomeMessage2    = 2131296284;

        public static final int action_cart        = 2131296325;
        public static final int btnLogin           = 2131296345;
        public static final int buttonA            = 2131296346;
        public static final int buttonB            = 2131296347;
        public static final int buttonC            = 2131296348;
        public static final int email              = 2131296365;
        public static final int expandable         = 2131296368;
        public static final int expandable_toggle_button = 2131296369;
        public static final int imageView          = 2131296381;
        public static final int imageView2         = 2131296382;
        public static final int item               = 2131296385;
        public static final int list               = 2131296388;
        public static final int logo_layout        = 2131296391;
        public static final int password           = 2131296404;
        public static final int settings_container = 2131296426;
    }

    public static final class layout {
        private layout() {}
        public static final int activity_add_vehicle   = 2131492892;
        public static final int activity_loading_page  = 2131492893;
        public static final int activity_main_page     = 2131492894;
        public static final int activity_settings      = 2131492895;
        public static final int activity_welcome       = 2131492896;
        public static final int expandable_list_item   = 2131492898;
    }

    public static final class menu {
        private menu() {}
        public static final int add_menu       = 2131558400;
        public static final int menu_main_page = 2131558401;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int background2 = 2131623936;
        public static final int background5 = 2131623937;
        public static final int ic_launcher = 2131623938;
        public static final int welcomebg   = 2131623939;
    }

    public static final class drawable {
        private drawable() {}
        public static final int add_new = 2131230799;
        public static final int ic_camera = 2131230814;
        public static final int logo3 = 2131230815;
        public static final int main_gradiant = 2131230816;
        public static final int number_plate2 = 2131230830;
        public static final int orange_button_pressed = 2131230831;
        public static final int orange_button_select = 2131230832;
        public static final int orange_selector = 2131230833;
        public static final int rounded_corners = 2131230834;
        public static final int transparent_button = 2131230838;
    }

    public static final class string {
        private string() {}
        public static final int LoadingData     = 2131689472;
        public static final int LoginMessage    = 2131689473;
        public static final int MessageSent     = 2131689474;
        public static final int MessagesSent    = 2131689475;
        public static final int ModifyCancel    = 2131689476;
        public static final int ModifyMessage   = 2131689477;
        public static final int ModifySave      = 2131689478;
        public static final int ModifyTitle     = 2131689479;
        public static final int ModifyToast     = 2131689480;
        public static final int SendToFriend    = 2131689481;
        public static final int SendToFriendMessage = 2131689482;
        public static final int Settings        = 2131689483;
        public static final int SignOut         = 2131689484;
        public static final int UpdateVehicle_Error = 2131689485;
        public static final int UpdateVehicle_Loading = 2131689486;
        public static final int UpdateVehicle_Successfully = 2131689487;
        public static final int VehicleCounterMessage1 = 2131689488;
        public static final int VehicleCounterMessage2 = 2131689489;
        public static final int VehicleCounterMessage3 = 2131689490;
        public static final int WelcomeMessage  = 2131689491;
        public static final int activate_sms_summery     = 2131689519;
        public static final int activate_sms_title       = 2131689520;
        public static final int app_lang_summery         = 2131689522;
        public static final int app_lang_title           = 2131689523;
        public static final int app_name                 = 2131689524;
        public static final int ar2  = 2131689525;
        public static final int ar3  = 2131689526;
        public static final int ar4  = 2131689527;
        public static final int ar5  = 2131689528;
        public static final int btn_login       = 2131689529;
        public static final int button1_dismiss = 2131689530;
        public static final int button2_send    = 2131689531;
        public static final int button3_km_photo = 2131689532;
        public static final int camera_settings_summary  = 2131689540;
        public static final int camera_settings_title    = 2131689541;
        public static final int company_address_summary  = 2131689542;
        public static final int company_address_title    = 2131689543;
        public static final int en1 = 2131689544;
        public static final int en2 = 2131689545;
        public static final int en3 = 2131689546;
        public static final int en4 = 2131689547;
        public static final int en5 = 2131689548;
        public static final int fr2 = 2131689549;
        public static final int fr3 = 2131689550;
        public static final int fr4 = 2131689551;
        public static final int fr5 = 2131689552;
        public static final int gr1 = 2131689553;
        public static final int gr2 = 2131689554;
        public static final int gr3 = 2131689555;
        public static final int gr4 = 2131689556;
        public static final int gr5 = 2131689557;
        public static final int hikvision_back_ip_summary = 2131689558;
        public static final int hikvision_back_label      = 2131689559;
        public static final int hikvision_back_title      = 2131689560;
        public static final int hikvision_capture_failed  = 2131689561;
        public static final int hikvision_capturing       = 2131689562;
        public static final int hikvision_channel         = 2131689563;
        public static final int hikvision_front_ip_summary = 2131689564;
        public static final int hikvision_front_label      = 2131689565;
        public static final int hikvision_front_title      = 2131689566;
        public static final int hikvision_ip              = 2131689567;
        public static final int hikvision_password        = 2131689568;
        public static final int hikvision_port            = 2131689569;
        public static final int hikvision_username        = 2131689570;
        public static final int hint_email    = 2131689571;
        public static final int hint_password = 2131689572;
        public static final int km_photo_add_photo  = 2131689573;
        public static final int km_photo_cancel     = 2131689574;
        public static final int km_photo_email_subject = 2131689575;
        public static final int km_photo_failed     = 2131689576;
        public static final int km_photo_next       = 2131689577;
        public static final int km_photo_no_camera  = 2131689578;
        public static final int km_photo_no_email   = 2131689579;
        public static final int km_photo_permission_denied = 2131689580;
        public static final int km_photo_preview_count = 2131689581;
        public static final int km_photo_preview_title = 2131689582;
        public static final int km_photo_registration_hint = 2131689583;
        public static final int km_photo_registration_required = 2131689584;
        public static final int km_photo_saved      = 2131689585;
        public static final int km_photo_send       = 2131689586;
        public static final int km_photo_standalone_title = 2131689587;
        public static final int list_action_button  = 2131689588;
        public static final int modify_sms_summery  = 2131689589;
        public static final int modify_sms_title    = 2131689590;
        public static final int nl2 = 2131689591;
        public static final int nl3 = 2131689592;
        public static final int nl4 = 2131689593;
        public static final int nl5 = 2131689594;
        public static final int ru2 = 2131689595;
        public static final int ru3 = 2131689596;
        public static final int ru4 = 2131689597;
        public static final int ru5 = 2131689598;
        public static final int smsWarning = 2131689600;
        public static final int sms_Interval             = 2131689601;
        public static final int sms_Interval_summery     = 2131689602;
        public static final int sms_lang_summery         = 2131689603;
        public static final int sms_lang_title           = 2131689604;
        public static final int sms_past_Interval        = 2131689605;
        public static final int sms_past_Interval_summery = 2131689606;
        /** SMS-permission denial toast. */
        public static final int sms_permission_denied    = 2131689607;
        public static final int title_activity_add_vehicle = 2131689609;
        public static final int title_activity_main_page   = 2131689610;
        public static final int title_activity_settings    = 2131689611;
        public static final int title_activity_welcome     = 2131689612;
        public static final int tu2 = 2131689613;
        public static final int tu3 = 2131689614;
        public static final int tu4 = 2131689615;
        public static final int tu5 = 2131689616;
    }

    public static final class array {
        private array() {}
        public static final int AppLanguage = 2130903040;
        public static final int AppLanguageValues = 2130903041;
        public static final int SMSLanguage = 2130903042;
        public static final int SMSLanguageValues = 2130903043;
    }

    public static final class color {
        private color() {}
        public static final int Dark                  = 2131099648;
        public static final int HighLight             = 2131099649;
        public static final int bg_login              = 2131099683;
        public static final int bg_main               = 2131099684;
        public static final int bg_main_page          = 2131099685;
        public static final int bg_register           = 2131099686;
        public static final int btn_login             = 2131099693;
        public static final int btn_login_bg          = 2131099694;
        public static final int dropdown_dark         = 2131099703;
        public static final int hyperlink             = 2131099710;
        public static final int input_login_hint      = 2131099711;
        public static final int input_register        = 2131099712;
        public static final int input_register_bg     = 2131099713;
        public static final int input_register_hint   = 2131099714;
        public static final int lbl_name              = 2131099715;
        public static final int message_sent          = 2131099728;
        public static final int white                 = 2131099753;
    }

    public static final class dimen {
        private dimen() {}
        public static final int activity_horizontal_margin = 2131165265;
        public static final int activity_vertical_margin   = 2131165266;
    }

    public static final class style {
        private style() {}
        public static final int AppTheme             = 2131755013;
        public static final int AppTheme_NoActionBar = 2131755014;
    }

    public static final class xml {
        private xml() {}
        public static final int file_paths             = 2131886080;
        public static final int pref_camera            = 2131886081;
        public static final int pref_general           = 2131886082;
    }
}
