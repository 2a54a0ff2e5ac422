package com.caltatec;

/**
 * 管理ID
 */
public final class R {

	public static final class styleable {
		public static final int[] SlidingMenu = { 0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e,
				0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025 };
		public static final int SlidingMenu_mode = 0;// 菜单方向
		public static final int SlidingMenu_viewAbove = 1;// 主工作区布局资源
		public static final int SlidingMenu_viewBehind = 2;// 菜单布局资源
		public static final int SlidingMenu_behindOffset = 3;// 菜单打开时主工作区露出的宽度
		public static final int SlidingMenu_behindWidth = 4;// 菜单宽度
		public static final int SlidingMenu_behindScrollScale = 5;// 菜单滑动比例
		public static final int SlidingMenu_touchModeAbove = 6;// 主工作区触屏区域
		public static final int SlidingMenu_touchModeBehind = 7;// 菜单布局触屏区域
		public static final int SlidingMenu_shadowDrawable = 8;// 滑屏背景阴影资源
		public static final int SlidingMenu_shadowWidth = 9;// 滑屏背景阴影宽度
		public static final int SlidingMenu_fadeEnabled = 10;// 菜单开启时主工作区有无渐变
		public static final int SlidingMenu_fadeDegree = 11;// 渐变程度
		public static final int SlidingMenu_selectorEnabled = 12;// 菜单开启时主工作区可否点击
		public static final int SlidingMenu_selectorDrawable = 13;// 菜单开启时主工作区触屏背景

		public static final int[] PtrFrameLayout = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006,
				0x7f010007 };
		// 头部布局xml
		public static final int PtrFrameLayout_ptr_header = 0;
		// 内容区域的布局xml
		public static final int PtrFrameLayout_ptr_content = 1;
		// 阻尼系数
		public static final int PtrFrameLayout_ptr_resistance = 2;
		// 由上拉到刷新变化时的高度和头部高度的比率，一般不变
		public static final int PtrFrameLayout_ptr_ratio_of_header_height_to_refresh = 3;
		// 刷新完成头部回滚时间
		public static final int PtrFrameLayout_ptr_duration_to_close = 4;
		// 头部回滚的块慢动画完成所需时间
		public static final int PtrFrameLayout_ptr_duration_to_close_header = 5;
		// 下拉时刷新还是释放后刷新
		public static final int PtrFrameLayout_ptr_pull_to_fresh = 6;
		// 刷新时headView是否继续显示
		public static final int PtrFrameLayout_ptr_keep_header_when_refresh = 7;

		public static final int[] PtrClassicHeader = { 0x7f010008 };
		// 头部箭头旋转动画的时间
		public static final int PtrClassicHeader_ptr_rotate_ani_time = 0;

		public static final int[] CircleIndicator = { 0x7f010038, 0x7f010039, 0x7f01003a, 0x7f01003b, 0x7f01003c, 0x7f01003d };
		public static final int CircleIndicator_ci_animator = 3;
		public static final int CircleIndicator_ci_animator_reverse = 4;
		public static final int CircleIndicator_ci_drawable = 5;
		public static final int CircleIndicator_ci_height = 1;
		public static final int CircleIndicator_ci_margin = 2;
		public static final int CircleIndicator_ci_width = 0;

		// 下拉控件ptr
		public static final int[] PullToRefresh = { 0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017 };
		// ThemeBackgrounds
		public static final int PullToRefresh_ptrAdapterViewBackground = 0;
		// ThemeBackgrounds
		public static final int PullToRefresh_ptrHeaderBackground = 1;
		// HeaderTextColors
		public static final int PullToRefresh_ptrHeaderTextColor = 2;
		// HeaderTextColors
		public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
		// Refresh mode
		public static final int PullToRefresh_ptrMode = 4;
		// Show indicator
		public static final int PullToRefresh_ptrShowIndicator = 5;
		// drawable
		public static final int PullToRefresh_ptrDrawable = 6;

		public static final int[] RoundedImageView = { 0x0101011d, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
				0x7f01000f, 0x7f010010 };
		public static final int RoundedImageView_android_scaleType = 0;
		public static final int RoundedImageView_riv_corner_radius = 1;
		public static final int RoundedImageView_riv_border_width = 2;
		public static final int RoundedImageView_riv_border_color = 3;
		public static final int RoundedImageView_riv_mutate_background = 4;
		public static final int RoundedImageView_riv_oval = 5;
		public static final int RoundedImageView_riv_tile_mode = 6;
		public static final int RoundedImageView_riv_tile_mode_x = 7;
		public static final int RoundedImageView_riv_tile_mode_y = 8;

		public static final int[] RoundProgressBar = { 0x7f010026, 0x7f010027, 0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b };
		public static final int RoundProgressBar_max = 0;
		public static final int RoundProgressBar_fill = 1;
		public static final int RoundProgressBar_Paint_Width = 2;
		public static final int RoundProgressBar_Paint_Color = 3;
		public static final int RoundProgressBar_Show_Bottom = 4;
		public static final int RoundProgressBar_Inside_Interval = 5;
		// 本地和网络异步加载的AsyncImageView属性
		public static final int[] AsyncImageView = { 0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030, 0x7f010031 , 0x7f010032, 0x7f010033, 0x7f010034, 0x7f010035, 0x7f010036};
		public static final int AsyncImageView_borderColor = 0;//边框颜色
		public static final int AsyncImageView_cornerRadius = 1;//圆角半径
		public static final int AsyncImageView_borderWidth = 2;//边框宽度
		public static final int AsyncImageView_defaultSrc = 3;//默认图片资源
		public static final int AsyncImageView_url = 4;//网上地址
		public static final int AsyncImageView_inDensity = 5;//是否按分辨率压缩
		public static final int AsyncImageView_path = 6;//本地地址
		public static final int AsyncImageView_isRoundedCorner = 7;//是否圆角
		public static final int AsyncImageView_roundPx = 8;//圆角像素
		public static final int AsyncImageView_layout_width = 9;//宽度
		public static final int AsyncImageView_layout_height = 10;//高度
		
		public static final int[] AlphaView = new int[] {
	        0x7f01003e,
	        0x7f01003f,
	        0x7f010040

		};
		public static final int AlphaView_viewWidth = 0;
	    public static final int AlphaView_viewHeight = 1;
		public static final int AlphaView_viewAlpha = 2;
		//下面是锁屏相关
		 public static final int[] LockPatternView = { 		 0x7f010037
         }; 
         public static final int LockPatternView_aspect= 0;

	}

	public static final class style {
		// 应用基本组件模板
		public static final int AppBaseTheme = 0x7f080000;

		public static final int AppTheme = 0x7f080001;

		// sina weibo
		public static final int com_sina_weibo_sdk_loginview_default_style = 0x7f080002;

		public static final int com_sina_weibo_sdk_loginview_silver_style = 0x7f080003;

		public static final int top_right_text = 0x7f080004;

		public static final int Head50Style = 0x7f080005;

		public static final int top_title_text1 = 0x7f080006;

		public static final int top_left_text = 0x7f080007;

		public static final int PopupWindowAnimation = 0x7f080008;

		public static final int Emote_RadioB_style = 0x7f080009;

		public static final int Emote_RadioB_style_Text = 0x7f08000a;

		// list
		public static final int Style_Scrollable = 0x7f08000b;

		public static final int progress = 0x7f08000c;

		// 信息文字
		public static final int ChattingUIText = 0x7f08000d;

		// 动态 item
		public static final int dynamic_item = 0x7f08000e;

		public static final int time = 0x7f08000f;

		public static final int dynamic_detail = 0x7f080010;

		public static final int dynamic_nickname = 0x7f080011;

		public static final int jobsType = 0x7f080012;

		// item
		public static final int UserListStyle = 0x7f080013;

		// roomRatingBar
		public static final int roomRatingBar = 0x7f080014;

		// MenuHome
		public static final int MenuHeadStyle = 0x7f080015;

		public static final int MenuHomeStyle = 0x7f080016;

		public static final int Head72Style = 0x7f080017;

		// checkbox
		public static final int CheckboxStyle = 0x7f080018;

		// profile
		public static final int NameStyle = 0x7f080019;

		public static final int AgeStyle = 0x7f08001a;

		// PM
		public static final int MsgStyle = 0x7f08001b;

		public static final int mDateTimeStyle = 0x7f08001c;

		// chathead left
		public static final int ChatHeadLeftStyle = 0x7f08001e;

		// chathead right
		public static final int ChatHeadRightStyle = 0x7f08001d;

		public static final int FourtyHeadStyleB = 0x7f08001f;

		public static final int FiftyHeadStyleB = 0x7f080020;

		public static final int FiftyFiveHeadStyleB = 0x7f080021;

		public static final int FiftyFiveHeadStyleB1 = 0x7f080022;

		public static final int SixtyFiveHeadStyleB = 0x7f080023;

		public static final int FiftyHeadStyleW = 0x7f080024;

		public static final int Head70Style = 0x7f080025;

		public static final int Head70StyleOther = 0x7f080026;

		public static final int ProgressBar_Mini = 0x7f080027;

		public static final int ProgressBarRed = 0x7f080028;

		public static final int ChatSysStyle = 0x7f080029;

		// chatTime
		public static final int ChatTimeStyle = 0x7f08002a;

		public static final int top_right_text_pub = 0x7f08002b;

		// search dialog
		public static final int searchDialog = 0x7f08002c;

		public static final int shopRatingBar = 0x7f08002d;

		public static final int DialogStyle = 0x7f08002e;

		public static final int CameraTheme = 0x7f08002f;

		public static final int TitleStyleRight = 0x7f080030;

		public static final int TitleStyleCenter = 0x7f080031;

		public static final int RecordThemeStyle = 0x7f080032;

		public static final int VideoEditTabStyle = 0x7f080033;

		public static final int umeng_xp_grad_but = 0x7f080034;

		public static final int umeng_xp_download_but = 0x7f080035;

		public static final int umeng_xp_more_but = 0x7f080036;

		public static final int umeng_xp_dialog_but = 0x7f080037;

		public static final int umeng_xp_dialog_download = 0x7f080038;

		public static final int umeng_xp_dialog_cancel = 0x7f080039;

		public static final int umeng_xp_dialog_download_window = 0x7f08003a;

		public static final int umeng_xp_dialog_animations = 0x7f08003b;
	}
}
