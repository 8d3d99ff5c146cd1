package com.dorvevo;

public final class R {
    public static final class style {
        public static final int ProgressBar_Mini=0x7f090002;
        public static final int ProgressHUD=0x7f090004;
        public static final int SubscribeButton=0x7f090003;
        public static final int dialog=0x7f090001;
        public static final int popupdialog=0x7f090000;
    }
    public static final class string {
        public static final int app_name=0x7f070007;
        public static final int hello=0x7f070006;

        public static final int Alert=0x7f070019;
        public static final int UpdateFormServerSuccesseed=0x7f07001a;
        public static final int UpdateFromServerFailed=0x7f07001b;
        public static final int ParseDownloadFileError=0x7f07001c;
        public static final int BeginRestore=0x7f07001d;
        public static final int iabIsDisable=0x7f07001e;

        public static final int NoSubscribe=0x7f070017;
        public static final int app_id=0x7f070018;
        public static final int intro=0x7f07000a;
        public static final int method1=0x7f07000b;
        public static final int method2=0x7f07000c;
        public static final int 订阅 = 0x7f070010;
        public static final int 请选择订阅方式 = 0x7f070011;
        public static final int SubscribeQuarter = 0x7f070013;
        public static final int SubscribeHalf = 0x7f070014;
        public static final int SubscribeYear = 0x7f070015;
        
        public static final int RestoreSubscribe = 0x7f070016;
        public static final int InvalidProduct = 0x7f07001f;
        public static final int Free = 0x7f070020;
        public static final int 您的订阅有效期 = 0x7f070012;

        
        public static final int version=0x7f070009;
        public static final int vpadding=0x7f070008;
        public static final int exampleurl=0x7f07000d;
        public static final int descript1=0x7f07000e;
        public static final int descript2=0x7f07000f;
        public static final int pull_to_refresh_pull_label=0x7f070000;
        public static final int pull_to_refresh_refreshing_label=0x7f070002;
        public static final int pull_to_refresh_release_label=0x7f070001;
        public static final int pull_to_refresh_from_bottom_pull_label=0x7f070003;
        public static final int pull_to_refresh_from_bottom_refreshing_label=0x7f070005;
        public static final int pull_to_refresh_from_bottom_release_label=0x7f070004;
    }
    public static final class styleable {
        public static final int[] CompoundButton={
            0x01010107
        };
        public static final int CompoundButton_android_button=0;
        public static final int[] PullToRefresh={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 
            0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 
            0x7f010010, 0x7f010011, 0x7f010012
        };
        public static final int PullToRefresh_ptrAdapterViewBackground=16;
        public static final int PullToRefresh_ptrAnimationStyle=12;
        public static final int PullToRefresh_ptrDrawable=6;
        public static final int PullToRefresh_ptrDrawableBottom=18;
        public static final int PullToRefresh_ptrDrawableEnd=8;
        public static final int PullToRefresh_ptrDrawableStart=7;
        public static final int PullToRefresh_ptrDrawableTop=17;
        public static final int PullToRefresh_ptrHeaderBackground=1;
        public static final int PullToRefresh_ptrHeaderSubTextColor=3;
        public static final int PullToRefresh_ptrHeaderTextAppearance=10;
        public static final int PullToRefresh_ptrHeaderTextColor=2;
        public static final int PullToRefresh_ptrListViewExtrasEnabled=14;
        public static final int PullToRefresh_ptrMode=4;
        public static final int PullToRefresh_ptrOverScroll=9;
        public static final int PullToRefresh_ptrRefreshableViewBackground=0;
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling=15;
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled=13;
        public static final int PullToRefresh_ptrShowIndicator=5;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance=11;
    }
    public static final class attr {
        public static final int ptrAdapterViewBackground=0x7f010010;
        public static final int ptrAnimationStyle=0x7f01000c;
        public static final int ptrDrawable=0x7f010006;
        public static final int ptrDrawableBottom=0x7f010012;
        public static final int ptrDrawableEnd=0x7f010008;
        public static final int ptrDrawableStart=0x7f010007;
        public static final int ptrDrawableTop=0x7f010011;
        public static final int ptrHeaderBackground=0x7f010001;
        public static final int ptrHeaderSubTextColor=0x7f010003;
        public static final int ptrHeaderTextAppearance=0x7f01000a;
        public static final int ptrHeaderTextColor=0x7f010002;
        public static final int ptrListViewExtrasEnabled=0x7f01000e;
        public static final int ptrMode=0x7f010004;
        public static final int ptrOverScroll=0x7f010009;
        public static final int ptrRefreshableViewBackground=0x7f010000;
        public static final int ptrRotateDrawableWhilePulling=0x7f01000f;
        public static final int ptrScrollingWhileRefreshingEnabled=0x7f01000d;
        public static final int ptrShowIndicator=0x7f010005;
        public static final int ptrSubHeaderTextAppearance=0x7f01000b;
    }
    public static final class color {
        public static final int transparent=0x7f080000;
        public static final int bookInfo=0x7f080002;
        public static final int black=0x7f080001;
        public static final int white=0x7f080003;
    }
    public static final class dimen {
        public static final int header_footer_top_bottom_padding=0x7f050004;
        public static final int indicator_right_padding=0x7f050000;
        public static final int header_footer_left_right_padding=0x7f050003;
        public static final int indicator_corner_radius=0x7f050001;
        public static final int indicator_internal_padding=0x7f050002;
    }
    public static final class drawable {
        public static final int coverflow_button_press=0x7f02000c;
        public static final int progress_hud_bg=0x7f020032;
        public static final int rightbutton=0x7f020036;
        public static final int default_ptr_rotate=0x7f02000e;
        public static final int segment_radio_grey_left=0x7f02003c;
        public static final int segment_radio_white_left=0x7f020048;
        public static final int leftbuttonslt=0x7f020022;
        public static final int help=0x7f020017;
        public static final int stop=0x7f020062;
        public static final int list_icon=0x7f020024;
        public static final int segment_radio_white_middle_press=0x7f02004d;
        public static final int delete=0x7f020010;
        public static final int indicator_bg_bottom=0x7f02001e;
        public static final int segment_radio_grey_middle_press=0x7f020041;
        public static final int setting=0x7f020054;
        public static final int rightbuttonslt=0x7f020037;
        public static final int alert=0x7f020001;
        public static final int browser=0x7f020005;
        public static final int segment_radio_grey_right_focus=0x7f020043;
        public static final int phonemenu=0x7f02002d;
        public static final int go=0x7f020013;
        public static final int segment_grey_press=0x7f02003b;
        public static final int fav=0x7f020012;
        public static final int pull_to_refresh_header_background=0x7f020034;
        public static final int default_ptr_flip=0x7f02000d;
        public static final int text_button=0x7f020063;
        public static final int nav=0x7f020028;
        public static final int midbuttonslt=0x7f020027;
        public static final int guide_dot_white=0x7f020015;
        public static final int spinner_11=0x7f020059;
        public static final int indicator_arrow=0x7f02001d;
        public static final int segment_white=0x7f020051;
        public static final int sort=0x7f020055;
        public static final int cate=0x7f020007;
        public static final int spinner_3=0x7f02005b;
        public static final int popwindow_dx=0x7f020030;
        public static final int segment_radio_grey_middle_focus=0x7f020040;
        public static final int help2=0x7f02001a;
        public static final int help1_pad=0x7f020019;
        public static final int popupmenu_white_background=0x7f02002f;
        public static final int lib=0x7f020023;
        public static final int spinner_8=0x7f020060;
        public static final int new_book=0x7f020029;
        public static final int segment_grey=0x7f020039;
        public static final int spinner_5=0x7f02005d;
        public static final int ref=0x7f020035;
        public static final int ic_launcher=0x7f02001b;
        public static final int spinner_9=0x7f020061;
        public static final int ic_pulltorefresh_arrow=0x7f02001c;
        public static final int listview=0x7f020025;
        public static final int segment_radio_grey_middle=0x7f02003f;
        public static final int coverflow_button=0x7f02000a;
        public static final int segment_radio_grey_left_press=0x7f02003e;
        public static final int selectallbook_background=0x7f020053;
        public static final int spinner_4=0x7f02005c;
        public static final int spinner_7=0x7f02005f;
        public static final int progress_horizontal=0x7f020031;
        public static final int spinner_2=0x7f02005a;
        public static final int segment_radio_grey_right=0x7f020042;
        public static final int help1=0x7f020018;
        public static final int padhelp1=0x7f02002b;
        public static final int guide_dot_black=0x7f020014;
        public static final int segment_radio_grey_right_press=0x7f020044;
        public static final int editbox_background=0x7f020011;
        public static final int spinner_1=0x7f020057;
        public static final int indicator_bg_top=0x7f02001f;
        public static final int thumb=0x7f020064;
        public static final int guide_round=0x7f020016;
        public static final int midbutton=0x7f020026;
        public static final int segment_radio_left=0x7f020045;
        public static final int spinner_0=0x7f020056;
        public static final int spinner_6=0x7f02005e;
        public static final int del=0x7f02000f;
        public static final int segment_radio_white_middle_focus=0x7f02004c;
        public static final int segment_radio_white_left_focus=0x7f020049;
        public static final int segment_radio_white_left_press=0x7f02004a;
        public static final int padhelp2=0x7f02002c;
        public static final int segment_radio_white_right_press=0x7f020050;
        public static final int no_image=0x7f02002a;
        public static final int spinner_10=0x7f020058;
        public static final int segment_grey_focus=0x7f02003a;
        public static final int iphonebutton=0x7f020020;
        public static final int arraybutton=0x7f020003;
        public static final int segment_radio_right=0x7f020047;
        public static final int segment_button=0x7f020038;
        public static final int arraw_bg=0x7f020002;
        public static final int coverflow=0x7f020009;
        public static final int progressbar_mini=0x7f020033;
        public static final int segment_radio_middle=0x7f020046;
        public static final int leftbutton=0x7f020021;
        public static final int add=0x7f020000;
        public static final int back=0x7f020004;
        public static final int btn_bg=0x7f020006;
        public static final int clear=0x7f020008;
        public static final int coverflow_button_normal=0x7f02000b;
        public static final int pop_menu_background=0x7f02002e;
        public static final int segment_radio_grey_left_focus=0x7f02003d;
        public static final int segment_radio_white_middle=0x7f02004b;
        public static final int segment_radio_white_right=0x7f02004e;
        public static final int segment_radio_white_right_focus=0x7f02004f;
        public static final int segment_white_focus=0x7f020052;
    }
    public static final class anim {
        public static final int slide_in_from_top=0x7f040002;
        public static final int zoomin=0x7f040006;
        public static final int rotate=0x7f040000;
        public static final int slide_in_from_bottom=0x7f040001;
        public static final int spinner=0x7f040005;
        public static final int zoomout=0x7f040007;
        public static final int slide_out_to_top=0x7f040004;
        public static final int slide_out_to_bottom=0x7f040003;
    }
    public static final class layout {
        public static final int cover_flow=0x7f030007;
        public static final int main=0x7f030013;
        public static final int top_menu=0x7f03002a; //顶部菜单
        public static final int browser=0x7f030004;
        public static final int slt_category=0x7f03001b; //添加修改分类书籍
        public static final int main_app=0x7f030014;
        public static final int stl_help=0x7f030028;
        public static final int slt_cnt=0x7f03001f;
        public static final int slt_fav=0x7f030022; //收藏
        public static final int simple_list_item_for_autocomplete=0x7f030019;
        public static final int slt_setting=0x7f030026;//设置
        public static final int slt_delete=0x7f030021; //删除书籍
        public static final int slt_sort=0x7f030027;
        public static final int slt_fav_delete=0x7f030023;
        public static final int slt_fav_sort=0x7f030024;
        public static final int slt_allbook=0x7f03001a;
        public static final int item_booklist=0x7f030008;
        public static final int item_gridlist=0x7f030010;
        public static final int item_favlist_text=0x7f03000f;
        public static final int item_booklist_text=0x7f030009;
        public static final int slt_category_select=0x7f03001e;
        public static final int slt_category_editbook=0x7f03001d;
        public static final int slt_cnt_category=0x7f030020;
        public static final int brower_top_menu_app=0x7f030003;
        public static final int progress_hud=0x7f030015;
        public static final int top_menu_app=0x7f03002b;
        public static final int slt_category_edit=0x7f03001c; //编辑单个书籍分类
        public static final int item_category_edit=0x7f03000b;
        public static final int item_del_booklist=0x7f03000c;
        public static final int item_category_check=0x7f03000a;
        public static final int slt_help_app=0x7f030025;
        public static final int item_help=0x7f030011;
        public static final int item_help_app=0x7f030012;
        public static final int item_favlist=0x7f03000e;
        public static final int browser_app_single=0x7f030006;
        public static final int pull_to_refresh_header_horizontal=0x7f030016;
        public static final int pull_to_refresh_header_vertical=0x7f030017;
        public static final int pull_to_refresh_header_vertical_end=0x7f030018;
        public static final int brower_top_menu=0x7f030002; //添加书籍
        public static final int item_del_favlist=0x7f03000d;
        public static final int book_category_edit=0x7f030000; //分类编辑
        public static final int book_category_select=0x7f030001;//选择分类
        
        public static final int subscribe = 0x7f030029; //订阅
        
        public static final int browser_app=0x7f030005;
    }
    public static final class id {
    	public static final int captureLog=0x7f060051;
    	
        public static final int ScrollLayout=0x7f06002a;
        public static final int add=0x7f060011;
        public static final int back=0x7f060012;
        public static final int bookthum=0x7f06002e;
        public static final int both=0x7f060003;
        public static final int browser=0x7f060060;
        public static final int cate=0x7f060061;
        public static final int del=0x7f060063;
        public static final int disabled=0x7f060004;
        public static final int fav=0x7f060015;
        public static final int fav_list=0x7f06004b;
        public static final int favlist_text=0x7f060024;
        public static final int go=0x7f060013;
        public static final int help=0x7f060065;
        public static final int help_copyright=0x7f06002c;
        public static final int help_title=0x7f06004f;
        public static final int help_version=0x7f06002d;
        public static final int imageItem=0x7f060021;
        public static final int large=0x7f060057;
        public static final int large_text=0x7f060058;
        public static final int layout_topmenu=0x7f060018;
        public static final int manualOnly=0x7f060005;
        public static final int medidum=0x7f060055;
        public static final int medidum_text=0x7f060056;
        public static final int mainContainer=0x7f060017;
        public static final int price=0x7f06001d;
        public static final int progress=0x7f060019;
        public static final int pullDownFromTop=0x7f060006;
        public static final int publishDate=0x7f06001e;
        public static final int ref=0x7f060014;
        public static final int refresh=0x7f060020;
        public static final int restoreMenu=0x7f06006c;
        public static final int setting=0x7f060064;
        public static final int small=0x7f060053;
        public static final int small_screen=0x7f06002f;
        public static final int small_text=0x7f060054;
        public static final int sort=0x7f060062;
        public static final int space=0x7f060032;
        public static final int spinnerImageView=0x7f060034;
        public static final int splashImage=0x7f060031;
        public static final int splashscreen=0x7f060030;
        public static final int subscribeGroup=0x7f06005d;
        public static final int subscribeMenu=0x7f060067;
        public static final int subscribeTime=0x7f06005f;
        public static final int switchView=0x7f060066;
        public static final int textView=0x7f06005c;
        public static final int textView1=0x7f06005e;
        public static final int thum=0x7f06005b;
        public static final int viewSwitchGroup=0x7f060068;
        public static final int webview=0x7f060001;

        public static final int button_add=0x7f060069;

        public static final int addbutton=0x7f060043;
        public static final int allbook_list=0x7f06003e;
        public static final int allbook_list_text=0x7f06004a;
        public static final int allcategory_list=0x7f060041;
        public static final int backbutton=0x7f060042;
        public static final int btnGuide=0x7f060044;
        public static final int btnSltCategory=0x7f060048;
        public static final int btnSltDownload=0x7f060049;
        public static final int checkItem=0x7f060023;
        public static final int coverFlowButton=0x7f06001f;
        public static final int coverFlowMain=0x7f060033;
        public static final int coverflow=0x7f06001b;
        public static final int covertFlowView=0x7f06006a;
        public static final int custom=0x7f060059;
        public static final int custom_text=0x7f06005a;
        public static final int donebutton=0x7f06004d;
        public static final int downloadButton=0x7f060029;
        public static final int download_rate=0x7f060028;
        public static final int editBookButton=0x7f06003f;
        public static final int editText1=0x7f060046;
        public static final int editbutton=0x7f060040;
        public static final int fl_inner=0x7f060036;
        public static final int flip=0x7f06000a;
        public static final int grid_imageItem=0x7f060025;
        public static final int grid_titleItem=0x7f060026;
        public static final int gridview=0x7f060000;
        public static final int img=0x7f06000c;
        public static final int info=0x7f06000e;
        public static final int label=0x7f06001c;
        public static final int layout_help=0x7f06004e;
        public static final int lib=0x7f06000f;
        public static final int linearLayout=0x7f060050;
        public static final int listView=0x7f06006b;
        public static final int llayout=0x7f06002b;
        public static final int message=0x7f060035;
        public static final int nav=0x7f060010;
        public static final int popwindtitle=0x7f06003d;
        public static final int productPrice=0x7f060027;
        public static final int pullFromEnd=0x7f060007;
        public static final int pullFromStart=0x7f060008;
        public static final int pullUpFromBottom=0x7f060009;
        public static final int pull_to_refresh_image=0x7f060037;
        public static final int pull_to_refresh_last_time=0x7f06003b;
        public static final int pull_to_refresh_progress=0x7f060038;
        public static final int pull_to_refresh_sub_text=0x7f06003a;
        public static final int pull_to_refresh_text=0x7f060039;
        public static final int rotate=0x7f06000b;
        public static final int scrollview=0x7f060002;
        public static final int setting_title=0x7f060052;
        public static final int simple_item_0=0x7f06003c;
        public static final int sortbutton=0x7f06004c;
        public static final int textCategory=0x7f060047;
        public static final int title=0x7f06000d;
        public static final int titleItem=0x7f060022;
        public static final int tv=0x7f060016;
        public static final int url=0x7f060045;
        public static final int webViewHost=0x7f06001a;
    }
}
