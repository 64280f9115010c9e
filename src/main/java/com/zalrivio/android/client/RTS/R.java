package com.zalrivio.android.client.RTS;

public final class R {
    public static final class attr {
        public static final int adSize=0x7f010000;
        public static final int adUnitId=0x7f010001;
        public static final int backgroundColor=0x7f010002;
        public static final int keywords=0x7f010005;
        public static final int primaryTextColor=0x7f010003;
        public static final int refreshInterval=0x7f010006;
        public static final int secondaryTextColor=0x7f010004;
    }
    public static final class drawable {
        public static final int agree_bg=0x7f020000;
        public static final int agree_btn=0x7f020001;
        public static final int agree_btn_n=0x7f020002;
        public static final int agree_btn_p=0x7f020003;
        public static final int agree_title_bg=0x7f020004;
        public static final int checkbox_n=0x7f020005;
        public static final int checkbox_s=0x7f020006;
        public static final int common_btn18_web00_select=0x7f020007;
        public static final int common_btn18_web01_select=0x7f020008;
        public static final int common_btn18_web02_select=0x7f020009;
        public static final int common_btn18_web03_select=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int icon=0x7f02000c;
        public static final int web_bg=0x7f02000d;
        public static final int web_btn=0x7f02000e;
        public static final int web_btn01=0x7f02000f;
        public static final int web_btn01_pressed=0x7f020010;
        public static final int web_btn02=0x7f020011;
        public static final int web_btn02_pressed=0x7f020012;
        public static final int web_btn03=0x7f020013;
        public static final int web_btn03_pressed=0x7f020014;
        public static final int web_btn_pressed=0x7f020015;
    }
    public static final class id {
        public static final int BANNER=0x7f060000;
        public static final int IAB_BANNER=0x7f060002;
        public static final int IAB_LEADERBOARD=0x7f060003;
        public static final int IAB_MRECT=0x7f060001;
        public static final int activityFrame=0x7f060028;
        public static final int ad_layout=0x7f06002a;
        public static final int agreeCheckButton0=0x7f060008;
        public static final int agreeCheckButton1=0x7f06000c;
        public static final int agreeCheckButton2=0x7f060010;
        public static final int agreeCheckFrame=0x7f060007;
        public static final int agreeCheckText0=0x7f060009;
        public static final int agreeCheckText1=0x7f06000d;
        public static final int agreeCheckText2=0x7f060011;
        public static final int appIcon=0x7f06002d;
        public static final int approveCellular=0x7f060022;
        public static final int blank_center_friend_invite=0x7f060004;
        public static final int bottomButtonCancel=0x7f060013;
        public static final int bottomButtonOK=0x7f060012;
        public static final int buttonRow=0x7f060025;
        public static final int cancelButton=0x7f060021;
        public static final int custom_webbrowser_backbtn=0x7f060018;
        public static final int custom_webbrowser_closebtn=0x7f060015;
        public static final int custom_webbrowser_forwardbtn=0x7f060019;
        public static final int custom_webbrowser_refreshbtn=0x7f060014;
        public static final int custom_webbrowser_webview=0x7f060016;
        public static final int description=0x7f060033;
        public static final int downloaderDashboard=0x7f06001b;
        public static final int groupFrame0=0x7f06002b;
        public static final int id_eula_text=0x7f06000b;
        public static final int id_eula_title=0x7f06000a;
        public static final int id_privacy_policy_title=0x7f06000e;
        public static final int id_provicy_policy_text=0x7f06000f;
        public static final int id_terms_of_service_text=0x7f060006;
        public static final int id_terms_of_service_title=0x7f060005;
        public static final int mainLayout=0x7f060029;
        public static final int mts_custom_webview_loadingscreen=0x7f060017;
        public static final int paused_text=0x7f060034;
        public static final int progressAsFraction=0x7f06001c;
        public static final int progressAsPercentage=0x7f06001d;
        public static final int progressAverageSpeed=0x7f06001f;
        public static final int progressBar=0x7f06001e;
        public static final int progressTimeRemaining=0x7f060020;
        public static final int progress_bar=0x7f060032;
        public static final int progress_bar_frame=0x7f060031;
        public static final int progress_text=0x7f06002e;
        public static final int resumeOverCellular=0x7f060026;
        public static final int statusText=0x7f06001a;
        public static final int tester_code=0x7f06002c;
        public static final int textPausedParagraph1=0x7f060023;
        public static final int textPausedParagraph2=0x7f060024;
        public static final int time_remaining=0x7f060030;
        public static final int title=0x7f06002f;
        public static final int wifiSettingsButton=0x7f060027;
    }
    public static final class layout {
        public static final int consent=0x7f030000;
        public static final int efs_custom_webbrowser=0x7f030001;
        public static final int efs_custom_webview=0x7f030002;
        public static final int efs_custom_webview_navigator=0x7f030003;
        public static final int efs_genesis_main_fixed=0x7f030004;
        public static final int main=0x7f030005;
        public static final int settings=0x7f030006;
        public static final int status_bar_ongoing_event_progress_bar=0x7f030007;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int genesis_agreement_btn1=0x7f04001b;
        public static final int genesis_agreement_btn2=0x7f04001c;
        public static final int genesis_agreement_btn3=0x7f04001d;
        public static final int genesis_cancel_btn=0x7f04001f;
        public static final int genesis_close_btn=0x7f040020;
        public static final int genesis_confirm_btn=0x7f04001e;
        public static final int genesis_eula=0x7f040019;
        public static final int genesis_provicy_policy=0x7f04001a;
        public static final int genesis_terms_and_service=0x7f040018;
        public static final int genesis_usage_message=0x7f040021;
        public static final int kilobytes_per_second=0x7f040015;
        public static final int notification_download_complete=0x7f040001;
        public static final int notification_download_failed=0x7f040002;
        public static final int state_completed=0x7f040008;
        public static final int state_connecting=0x7f040006;
        public static final int state_downloading=0x7f040007;
        public static final int state_failed=0x7f040014;
        public static final int state_failed_cancelled=0x7f040013;
        public static final int state_failed_fetching_url=0x7f040011;
        public static final int state_failed_sdcard_full=0x7f040012;
        public static final int state_failed_unlicensed=0x7f040010;
        public static final int state_fetching_url=0x7f040005;
        public static final int state_idle=0x7f040004;
        public static final int state_paused_by_request=0x7f04000b;
        public static final int state_paused_need_cellular_permission=0x7f04000c;
        public static final int state_paused_network_setup_failure=0x7f04000a;
        public static final int state_paused_network_unavailable=0x7f040009;
        public static final int state_paused_roaming=0x7f04000e;
        public static final int state_paused_sdcard_unavailable=0x7f04000f;
        public static final int state_paused_wifi_disabled=0x7f04000d;
        public static final int state_unknown=0x7f040003;
        public static final int test_optimiztion=0x7f040024;
        public static final int text_button_cancel=0x7f04002c;
        public static final int text_button_cancel_verify=0x7f04002d;
        public static final int text_button_pause=0x7f04002a;
        public static final int text_button_resume=0x7f04002b;
        public static final int text_button_resume_cellular=0x7f040025;
        public static final int text_button_wifi_settings=0x7f040026;
        public static final int text_paused_cellular=0x7f040022;
        public static final int text_paused_cellular_2=0x7f040023;
        public static final int text_validation_complete=0x7f040028;
        public static final int text_validation_failed=0x7f040029;
        public static final int text_verifying_download=0x7f040027;
        public static final int time_remaining=0x7f040016;
        public static final int time_remaining_notification=0x7f040017;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
        public static final int ButtonBackground=0x7f050004;
        public static final int NotificationText=0x7f050001;
        public static final int NotificationTextShadow=0x7f050002;
        public static final int NotificationTitle=0x7f050003;
    }
    public static final class styleable {
        public static final int[] com_google_ads_AdView={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006
        };
        public static final int com_google_ads_AdView_adSize = 0;
        public static final int com_google_ads_AdView_adUnitId = 1;
        public static final int com_google_ads_AdView_backgroundColor = 2;
        public static final int com_google_ads_AdView_keywords = 5;
        public static final int com_google_ads_AdView_primaryTextColor = 3;
        public static final int com_google_ads_AdView_refreshInterval = 6;
        public static final int com_google_ads_AdView_secondaryTextColor = 4;
    };
}
