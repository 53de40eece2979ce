package com.brivivo.bigy;

public final class R {
    private R() {}

    public static final class anim {
        public static int image_pop_in=0x7f01001d;

        private anim() {}
    }
    public static final class array {
        public static int apppreferences_lang=0x7f030000;
        public static int apppreferences_langValues=0x7f030001;

        private array() {}
    }
    public static final class color {
        public static int cdv_splashscreen_background=0x7f06002d;
        public static int ic_launcher_background=0x7f06006b;

        private color() {}
    }
    public static final class drawable {
        public static int flashlight=0x7f080124;
        public static int grid_background=0x7f080127;
        public static int ic_action_discard_dark=0x7f080128;
        public static int ic_action_discard_light=0x7f080129;
        public static int ic_action_done_dark=0x7f08012a;
        public static int ic_action_done_light=0x7f08012b;
        public static int ic_action_next_item=0x7f08012c;
        public static int ic_action_previous_item=0x7f08012d;
        public static int ic_action_remove=0x7f08012e;
        public static int ic_cdv_splashscreen=0x7f08012f;
        public static int ic_launcher=0x7f080130;
        public static int image_bg=0x7f080136;
        public static int loading_icon=0x7f080137;
        public static int torch_active=0x7f08015d;
        public static int torch_inactive=0x7f08015e;

        private drawable() {}
    }
    public static final class id {
        public static int actionbar_discard=0x7f090062;
        public static int actionbar_discard_textview=0x7f090063;
        public static int actionbar_done=0x7f090064;
        public static int actionbar_done_textview=0x7f090065;
        public static int closeBtn=0x7f090096;
        public static int fullscreen_content_controls=0x7f090187;
        public static int gridview=0x7f09018e;
        public static int loadingBar=0x7f0901b1;
        public static int overlay=0x7f0901e1;
        public static int photoView=0x7f0901ed;
        public static int previewView=0x7f0901f2;
        public static int shareBtn=0x7f090218;
        public static int titleTxt=0x7f090260;
        public static int topLayout=0x7f090264;
        public static int torch_button=0x7f090266;

        private id() {}
    }
    public static final class layout {
        public static int actionbar_custom_view_done_discard=0x7f0c001c;
        public static int actionbar_discard_button=0x7f0c001d;
        public static int actionbar_done_button=0x7f0c001e;
        public static int activity_photo=0x7f0c0025;
        public static int capture_activity=0x7f0c0026;
        public static int multiselectorgrid=0x7f0c005a;

        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_foreground=0x7f0d0001;
        public static int ic_launcher_round=0x7f0d0002;

        private mipmap() {}
    }
    public static final class raw {
        public static int cosmic_ios=0x7f0f0000;

        private raw() {}
    }
    public static final class string {
        public static int activity_name=0x7f10001b;
        public static int app_name=0x7f10001e;
        public static int auto_focus=0x7f100020;
        public static int barcode_error=0x7f100021;
        public static int barcode_failure=0x7f100022;
        public static int barcode_header=0x7f100023;
        public static int barcode_success=0x7f100024;
        public static int default_web_client_id=0x7f100041;
        public static int discard=0x7f100042;
        public static int done=0x7f100043;
        public static int error_database=0x7f100068;
        public static int firebase_database_url=0x7f10006e;
        public static int free_version_label=0x7f10006f;
        public static int gcm_defaultSenderId=0x7f100070;
        public static int google_api_key=0x7f100071;
        public static int google_app_id=0x7f100072;
        public static int google_crash_reporting_api_key=0x7f100073;
        public static int google_storage_bucket=0x7f100074;
        public static int launcher_name=0x7f10007a;
        public static int max_count_photos_message=0x7f10007d;
        public static int max_count_photos_title=0x7f10007e;
        public static int multi_app_name=0x7f1000a2;
        public static int multi_image_picker_processing_images_message=0x7f1000a3;
        public static int multi_image_picker_processing_images_title=0x7f1000a4;
        public static int no_camera_permission=0x7f1000a6;
        public static int no_cameras_found=0x7f1000a7;
        public static int ok=0x7f1000aa;
        public static int permission_camera_rationale=0x7f1000b1;
        public static int project_id=0x7f1000b2;
        public static int read_barcode=0x7f1000b5;
        public static int requesting_thumbnails=0x7f1000b6;
        public static int use_flash=0x7f1000bc;

        private string() {}
    }
    public static final class style {
        public static int Theme_App_SplashScreen=0x7f11018f;

        private style() {}
    }
    public static final class xml {
        public static int apppreferences=0x7f130000;
        public static int camera_provider_paths=0x7f130001;
        public static int config=0x7f130002;
        public static int documentviewer_file_paths=0x7f130003;
        public static int network_security_config=0x7f130004;

        private xml() {}
    }
}
