package com.solbevia.librarywifi;

public final class R {
    public static final class anim {
        public static final int my_splash = 0x7f050000;
    }
    public static final class drawable {
        public static final int anim_loading = 0x7f020000;
        public static final int background_circle = 0x7f020003;
        public static final int ic_launcher = 0x7f020004;
        public static final int ic_launcher_background = 0x7f020005;
        public static final int loading1 = 0x7f020006;
        public static final int loading2 = 0x7f020007;
        public static final int loading3 = 0x7f020008;
        public static final int loading4 = 0x7f020009;
        public static final int maskbg = 0x7f02000a;
        public static final int mio_btn_bg = 0x7f02000b;
        public static final int mio_btn_bg_click = 0x7f02000c;
        public static final int mio_btn_change_account_nor = 0x7f02000d;
        public static final int mio_btn_change_account_sel = 0x7f02000e;
        public static final int mio_close = 0x7f02000f;
        public static final int mio_icon_login_wait = 0x7f020010;
        public static final int mio_img_title = 0x7f020011;
        public static final int mio_list_item_single_bg_60_n = 0x7f020012;
        public static final int mio_list_item_single_bg_60_p = 0x7f020013;
        public static final int mio_login_third_account_mi = 0x7f020014;
        public static final int mio_login_third_account_mi_pure = 0x7f020015;
        public static final int mio_login_third_account_qq = 0x7f020016;
        public static final int mio_login_third_account_qq_pure = 0x7f020017;
        public static final int mio_login_third_account_wb = 0x7f020018;
        public static final int mio_login_third_account_wx = 0x7f020019;
        public static final int mio_mipay_payment_alipay = 0x7f02001a;
        public static final int mio_mipay_payment_arrow = 0x7f02001b;
        public static final int mio_mipay_payment_wx = 0x7f02001c;
        public static final int mio_pad_bg_float_win = 0x7f02001d;
        public static final int mio_selector_mipayment_item = 0x7f02001e;
        public static final int my_splash_vertical = 0x7f02001f;
    }
    public static final class id {
        public static final int act_item_arrow = 0x7f0a000e;
        public static final int app_logo = 0x7f0a0002;
        public static final int img = 0x7f0a0005;
        public static final int iv_logo = 0x7f0a000c;
        public static final int loading = 0x7f0a0003;
        public static final int ll_container = 0x7f0a0008;
        public static final int lv_pay = 0x7f0a000b;
        public static final int mask_container = 0x7f0a0006;
        public static final int maskbg = 0x7f0a0007;
        public static final int mio_method_square_item_icon = 0x7f0a0010;
        public static final int mio_method_square_item_title = 0x7f0a0011;
        public static final int mipay_method_square = 0x7f0a000f;
        public static final int skip_view = 0x7f0a0001;
        public static final int splash_container = 0x7f0a0000;
        public static final int text = 0x7f0a0004;
        public static final int tv_name = 0x7f0a000d;
        public static final int tv_price = 0x7f0a000a;
        public static final int tv_purchase_name = 0x7f0a0009;
    }
    public static final class integer {
        public static final int MiLinkGroupAppID = 0x7f090000;
    }
    public static final class layout {
        public static final int activity_splash = 0x7f040000;
        public static final int loading_view_layout = 0x7f040001;
        public static final int mask = 0x7f040002;
        public static final int mio_activity_paylist = 0x7f040003;
        public static final int mio_item_pay = 0x7f040004;
        public static final int mio_login_item_method_square = 0x7f040005;
        public static final int my_splash = 0x7f040006;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int click_to_skip = 0x7f070002;
    }
    public static final class style {
        public static final int Theme_Dialog_Custom = 0x7f080001;
    }
    public static final class xml {
        public static final int file_paths = 0x7f060000;
        public static final int gdt_file_path = 0x7f060001;
    }
}
