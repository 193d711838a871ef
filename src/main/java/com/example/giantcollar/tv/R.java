package com.example.giantcollar.tv;

public final class R {
    private R() {
    }

    public static final class animator {
        public static final int btn_focus_scale = 0x7f020000;

        private animator() {
        }
    }

    public static final class attr {
        public static final int cardTitle = 0x7f03006a;
        public static final int cardValue = 0x7f03006c;

        private attr() {
        }
    }

    public static final class color {
        public static final int btn_text_primary = 0x7f050027;
        public static final int btn_text_secondary = 0x7f050028;
        public static final int btn_text_tag = 0x7f050029;
        public static final int btn_text_tag_dark = 0x7f05002a;
        public static final int btn_text_tech = 0x7f05002b;
        public static final int icon_tint_home = 0x7f05003a;
        public static final int icon_tint_home_light = 0x7f05003b;
        public static final int login_checkbox_text = 0x7f050071;
        public static final int settings_label_dark = 0x7f05008f;
        public static final int settings_label_light = 0x7f050090;
        public static final int settings_value_dark = 0x7f050091;
        public static final int settings_value_light = 0x7f050092;
        public static final int tech_amber = 0x7f050099;
        public static final int tech_bg_bottom = 0x7f05009a;
        public static final int tech_bg_deep = 0x7f05009b;
        public static final int tech_bg_top = 0x7f05009c;
        public static final int tech_blue = 0x7f05009d;
        public static final int tech_btn_text = 0x7f05009e;
        public static final int tech_card_bg = 0x7f05009f;
        public static final int tech_card_stroke = 0x7f0500a0;
        public static final int tech_card_stroke_focus = 0x7f0500a1;
        public static final int tech_cyan = 0x7f0500a2;
        public static final int tech_green = 0x7f0500a3;
        public static final int tech_grid = 0x7f0500a4;
        public static final int tech_purple = 0x7f0500a5;
        public static final int tech_red = 0x7f0500a6;
        public static final int tech_text = 0x7f0500a7;
        public static final int tech_text_dim = 0x7f0500a8;
        public static final int tv_accent = 0x7f0500ab;
        public static final int tv_accent_green = 0x7f0500ac;
        public static final int tv_accent_light = 0x7f0500ad;
        public static final int tv_bg = 0x7f0500ae;
        public static final int tv_card_bg = 0x7f0500af;
        public static final int tv_error = 0x7f0500b0;
        public static final int tv_success = 0x7f0500b1;
        public static final int tv_text_primary = 0x7f0500b2;
        public static final int tv_text_secondary = 0x7f0500b3;

        private color() {
        }
    }

    public static final class dimen {
        public static final int arrow_icon_padding = 0x7f060051;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int app_banner = 0x7f07004f;
        public static final int app_banner_bg = 0x7f070050;
        public static final int app_icon = 0x7f070051;
        public static final int bg_btn_primary = 0x7f070052;
        public static final int bg_btn_secondary = 0x7f070053;
        public static final int bg_checkbox = 0x7f070054;
        public static final int bg_home_btn = 0x7f070055;
        public static final int bg_home_btn_light = 0x7f070056;
        public static final int bg_home_gradient = 0x7f070057;
        public static final int bg_home_light = 0x7f070058;
        public static final int bg_ip_segment = 0x7f070059;
        public static final int bg_ip_segment_dark = 0x7f07005a;
        public static final int bg_live_dot = 0x7f07005b;
        public static final int bg_login_btn = 0x7f07005c;
        public static final int bg_login_deco_line = 0x7f07005d;
        public static final int bg_login_input = 0x7f07005e;
        public static final int bg_login_panel = 0x7f07005f;
        public static final int bg_panel_btn_unified = 0x7f070060;
        public static final int bg_panel_btn_unified_light = 0x7f070061;
        public static final int bg_settings_row = 0x7f070062;
        public static final int bg_settings_row_light = 0x7f070063;
        public static final int bg_stat_card = 0x7f070064;
        public static final int bg_stat_card_dark = 0x7f070065;
        public static final int bg_tag_choice = 0x7f070066;
        public static final int bg_tag_choice_dark = 0x7f070067;
        public static final int bg_tech_badge = 0x7f070068;
        public static final int bg_tech_btn = 0x7f070069;
        public static final int bg_tech_card = 0x7f07006a;
        public static final int bg_tech_page = 0x7f07006b;
        public static final int bg_tv_card = 0x7f07006c;
        public static final int ic_arrow_down = 0x7f070075;
        public static final int ic_arrow_left_company = 0x7f070076;
        public static final int ic_arrow_left_tech = 0x7f070077;
        public static final int ic_arrow_up = 0x7f070078;
        public static final int ic_back_arrow = 0x7f070079;
        public static final int ic_brand_logo = 0x7f07007a;
        public static final int ic_check_white = 0x7f070081;
        public static final int ic_ip_location = 0x7f070082;
        public static final int ic_ip_location_dark = 0x7f070083;
        public static final int ic_search_tech = 0x7f070084;
        public static final int ic_settings_gear = 0x7f070085;
        public static final int ic_settings_gear_light = 0x7f070086;
        public static final int ic_settings_home_dark = 0x7f070087;
        public static final int ic_settings_home_light = 0x7f070088;
        public static final int ic_theme_moon = 0x7f070089;
        public static final int ic_theme_sun = 0x7f07008a;

        private drawable() {
        }
    }

    public static final class id {
        public static final int barrierEditor = 0x7f090065;
        public static final int btnBack = 0x7f09007a;
        public static final int btnCancel = 0x7f09007b;
        public static final int btnCols = 0x7f09007c;
        public static final int btnEnter = 0x7f09007d;
        public static final int btnHttp = 0x7f09007e;
        public static final int btnHttps = 0x7f09007f;
        public static final int btnIp = 0x7f090080;
        public static final int btnLastBoard = 0x7f090081;
        public static final int btnLogin = 0x7f090082;
        public static final int btnModeLan = 0x7f090083;
        public static final int btnModeOnline = 0x7f090084;
        public static final int btnNextPage = 0x7f090085;
        public static final int btnOk = 0x7f090086;
        public static final int btnPrevPage = 0x7f090087;
        public static final int btnQuery = 0x7f090088;
        public static final int btnResetZoom = 0x7f090089;
        public static final int btnRotLeft = 0x7f09008a;
        public static final int btnRotRight = 0x7f09008b;
        public static final int btnSettings = 0x7f09008c;
        public static final int btnSkip = 0x7f09008d;
        public static final int btnTheme = 0x7f09008e;
        public static final int btnTypeCustom = 0x7f09008f;
        public static final int btnZoomIn = 0x7f090090;
        public static final int btnZoomOut = 0x7f090091;
        public static final int cbRemember = 0x7f090099;
        public static final int chart1 = 0x7f0900a0;
        public static final int chart2 = 0x7f0900a1;
        public static final int chart3 = 0x7f0900a2;
        public static final int chart4 = 0x7f0900a3;
        public static final int chart5 = 0x7f0900a4;
        public static final int chart6 = 0x7f0900a5;
        public static final int dashedGridOverlay = 0x7f0900c2;
        public static final int dot1 = 0x7f0900dd;
        public static final int dot2 = 0x7f0900de;
        public static final int dot3 = 0x7f0900df;
        public static final int dot4 = 0x7f0900e0;
        public static final int etAccount = 0x7f0900f2;
        public static final int etHost = 0x7f0900f3;
        public static final int etIp1 = 0x7f0900f4;
        public static final int etIp2 = 0x7f0900f5;
        public static final int etIp3 = 0x7f0900f6;
        public static final int etIp4 = 0x7f0900f7;
        public static final int etPassword = 0x7f0900f8;
        public static final int etPort = 0x7f0900f9;
        public static final int gridWrap = 0x7f09010a;
        public static final int groupConnected = 0x7f09010c;
        public static final int groupNoWifi = 0x7f09010d;
        public static final int head1 = 0x7f09012a;
        public static final int head2 = 0x7f09012b;
        public static final int head3 = 0x7f09012c;
        public static final int head4 = 0x7f09012d;
        public static final int head5 = 0x7f09012e;
        public static final int head6 = 0x7f09012f;
        public static final int imgBlueprint = 0x7f09013b;
        public static final int ivBackIcon = 0x7f090148;
        public static final int ivBrandLogo = 0x7f090149;
        public static final int ivIpIcon = 0x7f09014a;
        public static final int ivSettingsIcon = 0x7f09014b;
        public static final int ivThemeIcon = 0x7f09014c;
        public static final int layoutButtons = 0x7f090151;
        public static final int layoutLanEditor = 0x7f090152;
        public static final int layoutModeSwitch = 0x7f090153;
        public static final int layoutOnlineEditor = 0x7f090154;
        public static final int llBarLabel = 0x7f09017c;
        public static final int llBlue = 0x7f09017d;
        public static final int llBlueCtrls = 0x7f09017e;
        public static final int llChart1 = 0x7f09017f;
        public static final int llChart2 = 0x7f090180;
        public static final int llChartArea = 0x7f090181;
        public static final int llCharts = 0x7f090182;
        public static final int llClock = 0x7f090183;
        public static final int llContent = 0x7f090184;
        public static final int llCraft = 0x7f090185;
        public static final int llDataArea = 0x7f090186;
        public static final int llDetail = 0x7f090187;
        public static final int llGrid = 0x7f090188;
        public static final int llHead1 = 0x7f090189;
        public static final int llHead2 = 0x7f09018a;
        public static final int llHeadCards = 0x7f09018b;
        public static final int llHeadLabel = 0x7f09018c;
        public static final int llHeader = 0x7f09018d;
        public static final int llHeaderArea = 0x7f09018e;
        public static final int llKpis = 0x7f09018f;
        public static final int llLeft = 0x7f090190;
        public static final int llLiveRow = 0x7f090191;
        public static final int llMain = 0x7f090192;
        public static final int llPager = 0x7f090193;
        public static final int llProductList = 0x7f090194;
        public static final int llRight = 0x7f090195;
        public static final int llRightBody = 0x7f090196;
        public static final int llRightCraft = 0x7f090197;
        public static final int llRightMain = 0x7f090198;
        public static final int llRings = 0x7f090199;
        public static final int llSettings = 0x7f09019a;
        public static final int llStatCards = 0x7f09019b;
        public static final int llSubtitle = 0x7f09019c;
        public static final int llTable1 = 0x7f09019d;
        public static final int llTable2 = 0x7f09019e;
        public static final int llTableArea = 0x7f09019f;
        public static final int llTableLabel = 0x7f0901a0;
        public static final int llXAxisHeader = 0x7f0901a1;
        public static final int panelCompany = 0x7f0901cc;
        public static final int panelCustom = 0x7f0901cd;
        public static final int panelCustomer = 0x7f0901ce;
        public static final int panelDept = 0x7f0901cf;
        public static final int panelEmployee = 0x7f0901d0;
        public static final int panelGrid = 0x7f0901d1;
        public static final int panelLogin = 0x7f0901d2;
        public static final int panelProcess = 0x7f0901d3;
        public static final int rootBoard = 0x7f0901ed;
        public static final int rootCompanyPanel = 0x7f0901ee;
        public static final int rootConfig = 0x7f0901ef;
        public static final int rootLogin = 0x7f0901f0;
        public static final int rootMain = 0x7f0901f1;
        public static final int rootNet = 0x7f0901f2;
        public static final int rootPanel = 0x7f0901f3;
        public static final int rootSettings = 0x7f0901f4;
        public static final int rootTech = 0x7f0901f5;
        public static final int rowAbout = 0x7f0901f6;
        public static final int rowServer = 0x7f0901f7;
        public static final int rowTheme = 0x7f0901f8;
        public static final int rowUpdate = 0x7f0901f9;
        public static final int svCraft = 0x7f090232;
        public static final int svProduct = 0x7f090233;
        public static final int table1 = 0x7f090235;
        public static final int table2 = 0x7f090236;
        public static final int table3 = 0x7f090237;
        public static final int table4 = 0x7f090238;
        public static final int table5 = 0x7f090239;
        public static final int table6 = 0x7f09023a;
        public static final int techBg = 0x7f090248;
        public static final int tvAboutValue = 0x7f09025e;
        public static final int tvBarLabel = 0x7f09025f;
        public static final int tvBarWarn = 0x7f090260;
        public static final int tvBluePlaceholder = 0x7f090261;
        public static final int tvBlueTitle = 0x7f090262;
        public static final int tvBrand = 0x7f090263;
        public static final int tvClockDate = 0x7f090264;
        public static final int tvClockTime = 0x7f090265;
        public static final int tvCraftTitle = 0x7f090266;
        public static final int tvDebug = 0x7f090267;
        public static final int tvDeptBadge = 0x7f090268;
        public static final int tvDetailTitle = 0x7f090269;
        public static final int tvHeadLabel = 0x7f09026a;
        public static final int tvHeadWarn = 0x7f09026b;
        public static final int tvHint = 0x7f09026c;
        public static final int tvLatestVersion = 0x7f09026d;
        public static final int tvLoginSub = 0x7f09026e;
        public static final int tvLoginTitle = 0x7f09026f;
        public static final int tvNoWifi = 0x7f090270;
        public static final int tvNoWifiHint = 0x7f090271;
        public static final int tvPageInfo = 0x7f090272;
        public static final int tvPageTitle = 0x7f090273;
        public static final int tvProductTitle = 0x7f090274;
        public static final int tvResult = 0x7f090275;
        public static final int tvRowLabelAbout = 0x7f090276;
        public static final int tvRowLabelServer = 0x7f090277;
        public static final int tvRowLabelTheme = 0x7f090278;
        public static final int tvRowLabelUpdate = 0x7f090279;
        public static final int tvServerHint = 0x7f09027a;
        public static final int tvServerValue = 0x7f09027b;
        public static final int tvSettingsTitle = 0x7f09027c;
        public static final int tvStatTitle = 0x7f09027d;
        public static final int tvSubTitle = 0x7f09027e;
        public static final int tvSubtitle = 0x7f09027f;
        public static final int tvTableLabel = 0x7f090280;
        public static final int tvTableWarn = 0x7f090281;
        public static final int tvThemeValue = 0x7f090282;
        public static final int tvTitle = 0x7f090283;
        public static final int tvUpdateValue = 0x7f090284;
        public static final int tvUrlPreview = 0x7f090285;
        public static final int tvVersion = 0x7f090286;
        public static final int tvWifiStatus = 0x7f090287;
        public static final int tv_card_title = 0x7f090288;
        public static final int tv_card_value = 0x7f090289;
        public static final int vLiveDot = 0x7f09028e;
        public static final int vv_splash = 0x7f090299;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_company_board = 0x7f0c001c;
        public static final int activity_company_config = 0x7f0c001d;
        public static final int activity_company_panel = 0x7f0c001e;
        public static final int activity_employee_product = 0x7f0c001f;
        public static final int activity_list_panel = 0x7f0c0020;
        public static final int activity_login = 0x7f0c0021;
        public static final int activity_main = 0x7f0c0022;
        public static final int activity_network_config = 0x7f0c0023;
        public static final int activity_settings = 0x7f0c0024;
        public static final int activity_splash = 0x7f0c0025;
        public static final int activity_tech_panel = 0x7f0c0026;
        public static final int include_brand_header = 0x7f0c0028;
        public static final int item_tv_card = 0x7f0c0029;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int left_and_right = 0x7f0e0004;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0f001c;

        private string() {
        }
    }

    public static final class style {
        public static final int ChoiceTagStyle = 0x7f1000a1;
        public static final int HomePanelButtonStyle = 0x7f1000a2;
        public static final int IpDotStyle = 0x7f1000a3;
        public static final int IpSegmentStyle = 0x7f1000a4;
        public static final int ModeSegStyle = 0x7f1000a5;
        public static final int PanelButtonStyle = 0x7f1000a6;
        public static final int PortSegmentStyle = 0x7f1000b1;
        public static final int ProtocolSegStyle = 0x7f1000b2;
        public static final int SettingsRowLabelStyle = 0x7f1000c4;
        public static final int SettingsRowStyle = 0x7f1000c5;
        public static final int SettingsRowValueStyle = 0x7f1000c6;
        public static final int Theme_Splash = 0x7f10013d;
        public static final int Theme_TvApp = 0x7f10013e;
        public static final int UrlInputStyle = 0x7f100148;

        private style() {
        }
    }

    public static final class styleable {
        public static final int TvCardView_cardTitle = 0x00000000;
        public static final int TvCardView_cardValue = 0x00000001;
        public static final int[] TvCardView = {
                0x7f03006a, 0x7f03006c
        };

        private styleable() {
        }
    }

    public static final class xml {
        public static final int file_paths = 0x7f130000;

        private xml() {
        }
    }
}
