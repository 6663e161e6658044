package com.zennora.jumpnew.mi;

public final class R {
	public static final class xml {
		public static final int file_paths = 2131099648;
		public static final int gdt_file_path = 2131099649;
	};
	public static final class style{
		public static final int Theme_Dialog_Custom = 2131230721;
		public static final int UnityThemeSelector = 2131230720;
		public static final int UnityThemeSelector_Translucent = 2131230722;
	}
	public static final class string{
		public static final int	 action_settings = 2131165185;
		public static final int  app_name = 2131165184;
		public static final int click_to_skip = 2131165186;
		public static final int hello_world = 2131165187;
	};
	public static final class mipmap{
		public static final int ic_launcher = 2130903040;
	}
	public static final class layout{
		public static final int activity_splash = 2130968576;
		public static final int loading_view_layout = 2130968577;
		public static final int mask = 2130968578;
		public static final int mio_activity_paylist = 2130968579;
		public static final int mio_item_pay = 2130968580;
		public static final int mio_login_item_method_square = 2130968581;
		public static final int my_splash = 2130968582;
	}
	public static final class integer{
		public static final int MiLinkGroupAppID = 2131296256;
	};
	
	public static final class id{
		//splash view
		public static final int splash_container = 2131361792;
		public static final int skip_view = 2131361793;
		public static final int app_logo = 2131361794;
		public static final int loading = 2131361795;
		public static final int text = 2131361796;
		public static final int img = 2131361797;
		//mask view
		public static final int mask_container = 2131361798;
		public static final int maskbg = 2131361799;
		public static final int ll_container = 2131361800;
		public static final int tv_purchase_name = 2131361801;
		public static final int tv_price = 2131361802;
		public static final int lv_pay = 2131361803;
		public static final int iv_logo = 2131361804;
		public static final int tv_name = 2131361805;
		public static final int act_item_arrow = 2131361806;
		
		public static final int mipay_method_square = 2131361807;
		public static final int mio_method_square_item_icon = 2131361808;
		public static final int mio_method_square_item_title = 2131361809;
		
	}
	
	public static final class drawable{
		public static final int anim_loading = 2130837504;
		public static final int app_banner = 2130837505;
		public static final int app_icon = 2130837506;
		public static final int background_circle = 2130837507;
		public static final int ic_launcher = 2130837508;
		public static final int ic_launcher_background = 2130837509;
		public static final int loading1 = 2130837510;
		public static final int loading2 = 2130837511;
		public static final int loading3 = 2130837512;
		public static final int loading4 = 2130837513;
		public static final int maskbg = 2130837514;
		public static final int mio_btn_bg = 2130837515;
		public static final int mio_btn_bg_click = 2130837516;
		public static final int mio_btn_change_account_nor = 2130837517;
		public static final int mio_btn_change_account_sel = 2130837518;
		public static final int mio_close = 2130837519;
		public static final int mio_icon_login_wait = 2130837520;
		public static final int mio_img_title = 2130837521;
		public static final int mio_list_item_single_bg_60_n = 2130837522;
		public static final int mio_list_item_single_bg_60_p = 2130837523;
		public static final int mio_login_third_account_mi = 2130837524;
		public static final int mio_login_third_account_mi_pure = 2130837525;
		public static final int mio_login_third_account_qq = 2130837526;
		public static final int mio_login_third_account_qq_pure = 2130837527;
		public static final int mio_login_third_account_wb = 2130837528;
		public static final int mio_login_third_account_wx = 2130837529;
		public static final int mio_mipay_payment_alipay = 2130837530;
		public static final int mio_mipay_payment_arrow = 2130837531;
		public static final int mio_mipay_payment_wx = 2130837532;
		public static final int mio_pad_bg_float_win = 2130837533;
		public static final int mio_selector_mipayment_item = 2130837534;
		public static final int my_splash_vertical = 2130837535;
		 
	};
	
	public static final class attr{		
	};
	
	public static final class anim{
			public static final int   my_splash = 2131034112;		
	};
}
