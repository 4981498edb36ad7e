package com.zalvafen.isalehall;

public final class R {
    public static final class anim {
        public static final int slide_left_in=0x7f040000;
        public static final int slide_left_out=0x7f040001;
        public static final int slide_right_in=0x7f040002;
        public static final int slide_right_out=0x7f040003;
    }
    public static final class attr {
        public static final int debugDraw=0x7f010001;
        public static final int layoutDirection=0x7f010000;
        public static final int layout_newLine=0x7f010003;
        public static final int layout_weight=0x7f010004;
        public static final int weightDefault=0x7f010002;
    }
    public static final class bool {
        public static final int use_pad_ui=0x7f080000;
    }
    public static final class color {
        public static final int light_blue=0x7f070000;
        public static final int stroke_light_gray=0x7f070001;
        public static final int litetab_text_color=0x7f070002;
        public static final int option_text_color=0x7f070003;
        public static final int tab_text_color=0x7f070004;
    }
    public static final class drawable {
        public static final int arrow_right=0x7f020000;
        public static final int arrow_white_left=0x7f020001;
        public static final int arrow_white_right=0x7f020002;
        public static final int avatar_default=0x7f020003;
        public static final int bg_btn_halftrans=0x7f020004;
        public static final int bg_chat_recv=0x7f020005;
        public static final int bg_chat_send=0x7f020006;
        public static final int bg_checkbox=0x7f020007;
        public static final int bg_contact=0x7f020008;
        public static final int bg_innershadow_white=0x7f020009;
        public static final int bg_line=0x7f02000a;
        public static final int bg_line_corner=0x7f02000b;
        public static final int bg_line_corner_clickable=0x7f02000c;
        public static final int bg_panel_shadow=0x7f02000d;
        public static final int bg_repeat=0x7f02000e;
        public static final int bg_repeat_cell=0x7f02000f;
        public static final int bg_roundcorner_halftrans_black=0x7f020010;
        public static final int bg_settings_head=0x7f020011;
        public static final int bg_transparent_clickable=0x7f020012;
        public static final int bg_white_stroke=0x7f020013;
        public static final int btn_camera_shoot_down=0x7f020014;
        public static final int btn_camera_shoot_up=0x7f020015;
        public static final int btn_more=0x7f020016;
        public static final int btn_photo=0x7f020017;
        public static final int btn_reload=0x7f020018;
        public static final int btn_reload1=0x7f020019;
        public static final int button_checkmark=0x7f02001a;
        public static final int button_checkmisc=0x7f02001b;
        public static final int button_option=0x7f02001c;
        public static final int button_roundrect_blue=0x7f02001d;
        public static final int button_roundrect_green=0x7f02001e;
        public static final int button_roundrect_orange=0x7f02001f;
        public static final int button_roundrect_red=0x7f020020;
        public static final int button_roundrect_white=0x7f020021;
        public static final int circle_loading=0x7f020022;
        public static final int cross_white=0x7f020023;
        public static final int dot_red=0x7f020024;
        public static final int group_roundrect_white=0x7f020025;
        public static final int group_roundrect_white_dotted=0x7f020026;
        public static final int ic_launcher=0x7f020027;
        public static final int icon_add=0x7f020028;
        public static final int icon_add_big=0x7f020029;
        public static final int icon_bluetooth=0x7f02002a;
        public static final int icon_bluetooth_small=0x7f02002b;
        public static final int icon_call_terminate=0x7f02002c;
        public static final int icon_callout=0x7f02002d;
        public static final int icon_camera=0x7f02002e;
        public static final int icon_camera_new=0x7f02002f;
        public static final int icon_cellphone=0x7f020030;
        public static final int icon_checkbox_background=0x7f020031;
        public static final int icon_checkbox_checked=0x7f020032;
        public static final int icon_checkbox_misc=0x7f020033;
        public static final int icon_checkmark_corner=0x7f020034;
        public static final int icon_close=0x7f020035;
        public static final int icon_close_gray=0x7f020036;
        public static final int icon_close_white=0x7f020037;
        public static final int icon_comment_dots_stroke=0x7f020038;
        public static final int icon_comment_fill=0x7f020039;
        public static final int icon_comment_stroke=0x7f02003a;
        public static final int icon_edit=0x7f02003b;
        public static final int icon_edit_black=0x7f02003c;
        public static final int icon_editsmall=0x7f02003d;
        public static final int icon_findpeople=0x7f02003e;
        public static final int icon_gift=0x7f02003f;
        public static final int icon_headshoot=0x7f020040;
        public static final int icon_idcard=0x7f020041;
        public static final int icon_no_data=0x7f020042;
        public static final int icon_pay=0x7f020043;
        public static final int icon_phone=0x7f020044;
        public static final int icon_plus=0x7f020045;
        public static final int icon_printer=0x7f020046;
        public static final int icon_question=0x7f020047;
        public static final int icon_random=0x7f020048;
        public static final int icon_reload=0x7f020049;
        public static final int icon_scan=0x7f02004a;
        public static final int icon_search=0x7f02004b;
        public static final int icon_sqares=0x7f02004c;
        public static final int icon_sqares_white=0x7f02004d;
        public static final int icon_takeout=0x7f02004e;
        public static final int icon_telecom_notext=0x7f02004f;
        public static final int icon_user_white=0x7f020050;
        public static final int icon_wan=0x7f020051;
        public static final int icon_white=0x7f020052;
        public static final int icon_write=0x7f020053;
        public static final int login_banner=0x7f020054;
        public static final int login_bg=0x7f020055;
        public static final int login_icon_lock=0x7f020056;
        public static final int login_icon_user=0x7f020057;
        public static final int pic_camera_bar_bg=0x7f020058;
        public static final int pic_camera_focus=0x7f020059;
        public static final int pic_launch_bottom=0x7f02005a;
        public static final int pic_launch_image=0x7f02005b;
        public static final int pic_restart_idreader=0x7f02005c;
        public static final int roundrect_blue=0x7f02005d;
        public static final int roundrect_tophalf_gray=0x7f02005e;
        public static final int roundrect_tophalf_white=0x7f02005f;
        public static final int scan_focus=0x7f020060;
        public static final int shadow_top=0x7f020061;
        public static final int tab_bg=0x7f020062;
        public static final int tab_icon_blocks=0x7f020063;
        public static final int tab_icon_blocks_blue=0x7f020064;
        public static final int tab_icon_blocks_gray=0x7f020065;
        public static final int tab_icon_chat=0x7f020066;
        public static final int tab_icon_chat_blue=0x7f020067;
        public static final int tab_icon_chat_gray=0x7f020068;
        public static final int tab_icon_file=0x7f020069;
        public static final int tab_icon_file_gray=0x7f02006a;
        public static final int tab_icon_file_white=0x7f02006b;
        public static final int tab_icon_gear=0x7f02006c;
        public static final int tab_icon_gear_blue=0x7f02006d;
        public static final int tab_icon_gear_gray=0x7f02006e;
        public static final int tab_icon_message=0x7f02006f;
        public static final int tab_icon_message_gray=0x7f020070;
        public static final int tab_icon_message_white=0x7f020071;
        public static final int tab_icon_sales=0x7f020072;
        public static final int tab_icon_sales_gray=0x7f020073;
        public static final int tab_icon_sales_white=0x7f020074;
        public static final int tab_icon_settings=0x7f020075;
        public static final int tab_icon_settings_gray=0x7f020076;
        public static final int tab_icon_settings_white=0x7f020077;
        public static final int tab_icon_singletag=0x7f020078;
        public static final int tab_icon_singletag_blue=0x7f020079;
        public static final int tab_icon_singletag_gray=0x7f02007a;
        public static final int tab_icon_window=0x7f02007b;
        public static final int tab_icon_window_gray=0x7f02007c;
        public static final int tab_icon_window_white=0x7f02007d;
        public static final int tab_icon_works=0x7f02007e;
        public static final int tab_icon_works_gray=0x7f02007f;
        public static final int tab_icon_works_white=0x7f020080;
        public static final int triangle_left_gray_line=0x7f020081;
        public static final int triangle_left_white=0x7f020082;
        public static final int triangle_left_white_line=0x7f020083;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f090005;
        public static final int agent_group_card_back=0x7f09006a;
        public static final int agent_group_card_front=0x7f090068;
        public static final int agent_image_card_back=0x7f09006b;
        public static final int agent_image_card_front=0x7f090069;
        public static final int badget_message=0x7f0900db;
        public static final int badget_order=0x7f0900ec;
        public static final int bluetooth_status=0x7f0900a4;
        public static final int btn_Modify=0x7f0900f1;
        public static final int btn_actions_new_customer=0x7f090087;
        public static final int btn_actions_old_customer=0x7f090088;
        public static final int btn_add=0x7f090008;
        public static final int btn_agentread_idcard=0x7f090064;
        public static final int btn_aboutus=0x7f0900e3;
        public static final int btn_allselect=0x7f0900b4;
        public static final int btn_back=0x7f090003;
        public static final int btn_buy_combo=0x7f0900c8;
        public static final int btn_buy_solo=0x7f0900c9;
        public static final int btn_callus=0x7f0900e9;
        public static final int btn_cancelorder=0x7f0900fb;
        public static final int btn_change_password=0x7f090085;
        public static final int btn_change_prefund=0x7f090148;
        public static final int btn_check=0x7f090050;
        public static final int btn_clean_cache=0x7f0900e8;
        public static final int btn_close=0x7f090035;
        public static final int btn_config=0x7f0900dc;
        public static final int btn_confirm=0x7f09008b;
        public static final int btn_create_customer=0x7f090058;
        public static final int btn_description=0x7f09014e;
        public static final int btn_detail=0x7f090055;
        public static final int btn_edit_account=0x7f0900e2;
        public static final int btn_feedback=0x7f0900e5;
        public static final int btn_filter=0x7f0900df;
        public static final int btn_home=0x7f0900d9;
        public static final int btn_login=0x7f09001e;
        public static final int btn_logout=0x7f090086;
        public static final int btn_manual=0x7f0900e4;
        public static final int btn_message=0x7f0900da;
        public static final int btn_modify_base_info=0x7f0900ff;
        public static final int btn_modify_customer_info=0x7f09010a;
        public static final int btn_msgshare=0x7f0900e6;
        public static final int btn_next_page=0x7f090013;
        public static final int btn_note=0x7f090039;
        public static final int btn_order=0x7f090142;
        public static final int btn_prev_page=0x7f090011;
        public static final int btn_print=0x7f09000f;
        public static final int btn_queue=0x7f0900d6;
        public static final int btn_read_idcard=0x7f09005c;
        public static final int btn_reconnect=0x7f0900aa;
        public static final int btn_refresh=0x7f0900f7;
        public static final int btn_reload=0x7f09002f;
        public static final int btn_resubmit=0x7f0900fa;
        public static final int btn_sale=0x7f090143;
        public static final int btn_scan=0x7f09004f;
        public static final int btn_search=0x7f090097;
        public static final int btn_select=0x7f0900cf;
        public static final int btn_select_address=0x7f090071;
        public static final int btn_select_area=0x7f090094;
        public static final int btn_select_certificatetype=0x7f09005a;
        public static final int btn_select_city=0x7f090092;
        public static final int btn_select_network_type=0x7f0900ab;
        public static final int btn_select_number=0x7f090074;
        public static final int btn_select_number_type=0x7f0900ad;
        public static final int btn_select_plan=0x7f090076;
        public static final int btn_select_virtual_number=0x7f090075;
        public static final int btn_send=0x7f0900de;
        public static final int btn_shoot=0x7f09009e;
        public static final int btn_showReceipt=0x7f0900ef;
        public static final int btn_show_receipt=0x7f090124;
        public static final int btn_showcontactinfo=0x7f09006c;
        public static final int btn_sign=0x7f090014;
        public static final int btn_status=0x7f0900d5;
        public static final int btn_submit=0x7f09000d;
        public static final int btn_update=0x7f0900e7;
        public static final int btn_web_back=0x7f0900bf;
        public static final int cameraFocus=0x7f09007f;
        public static final int cameraOperationBar=0x7f09007c;
        public static final int cameraPreview=0x7f09007e;
        public static final int cameraShootBtn=0x7f09007d;
        public static final int cover=0x7f090031;
        public static final int cursor_selected_tab=0x7f0900ed;
        public static final int edit_account=0x7f09001c;
        public static final int edit_agent=0x7f090065;
        public static final int edit_agent_address=0x7f090067;
        public static final int edit_agent_profile=0x7f090066;
        public static final int edit_businessnumber=0x7f09004e;
        public static final int edit_chat=0x7f0900dd;
        public static final int edit_contact_address=0x7f090048;
        public static final int edit_contact_name=0x7f090047;
        public static final int edit_contact_tel=0x7f090049;
        public static final int edit_customer_address=0x7f090120;
        public static final int edit_customer_idnum=0x7f090121;
        public static final int edit_customer_name=0x7f09011f;
        public static final int edit_deal_price=0x7f0900c2;
        public static final int edit_debug=0x7f090032;
        public static final int edit_install_address=0x7f090072;
        public static final int edit_install_area=0x7f09011e;
        public static final int edit_install_city=0x7f09011d;
        public static final int edit_keywords=0x7f090096;
        public static final int edit_new_password=0x7f0900a0;
        public static final int edit_note=0x7f090038;
        public static final int edit_old_password=0x7f09009f;
        public static final int edit_password=0x7f09001d;
        public static final int edit_plan_name=0x7f090127;
        public static final int edit_prefund=0x7f09014b;
        public static final int edit_price=0x7f09004c;
        public static final int edit_remarks=0x7f0900c3;
        public static final int edit_repeat_new_password=0x7f0900a1;
        public static final int edit_search=0x7f0900ba;
        public static final int edit_serial=0x7f0900bb;
        public static final int edit_tel=0x7f09003c;
        public static final int edit_text=0x7f090042;
        public static final int edit_uim=0x7f09014a;
        public static final int fl_businessnumber=0x7f09004d;
        public static final int frag_banner=0x7f090018;
        public static final int frag_customer_info=0x7f09013b;
        public static final int frag_device_info=0x7f09013c;
        public static final int frag_extra_info=0x7f09013e;
        public static final int frag_info=0x7f09002c;
        public static final int frag_intro=0x7f09002d;
        public static final int frag_number_list=0x7f09001f;
        public static final int frag_order_baseinfo=0x7f0900f8;
        public static final int frag_order_operation_logs=0x7f0900f9;
        public static final int frag_order_type=0x7f090141;
        public static final int frag_plan_info=0x7f09013d;
        public static final int frag_plan_list=0x7f09002b;
        public static final int frag_prices=0x7f090140;
        public static final int frag_product_lib=0x7f09002e;
        public static final int frag_remarks=0x7f09013f;
        public static final int frag_resources=0x7f090098;
        public static final int frag_tabbar=0x7f090019;
        public static final int frame_group_tags=0x7f090043;
        public static final int gallery_ads=0x7f0900d4;
        public static final int grid_products=0x7f0900e0;
        public static final int group_actions=0x7f090089;
        public static final int group_banner=0x7f090002;
        public static final int group_baseInfo=0x7f09000a;
        public static final int group_basedinfo=0x7f090006;
        public static final int group_bluetooth=0x7f0900a3;
        public static final int group_busy=0x7f090079;
        public static final int group_card_back=0x7f090061;
        public static final int group_card_front=0x7f09005f;
        public static final int group_close=0x7f090144;
        public static final int group_content=0x7f09001a;
        public static final int group_content_border=0x7f090037;
        public static final int group_controls=0x7f0900c5;
        public static final int group_customerInfo=0x7f090009;
        public static final int group_detail=0x7f090051;
        public static final int group_foot=0x7f09000b;
        public static final int group_form_fragments=0x7f090020;
        public static final int group_head=0x7f09000e;
        public static final int group_idle=0x7f090078;
        public static final int group_infos=0x7f090145;
        public static final int group_items=0x7f09006e;
        public static final int group_number_items=0x7f0900b2;
        public static final int group_numbers=0x7f0900b1;
        public static final int group_paging_buttons=0x7f090010;
        public static final int group_price=0x7f09004b;
        public static final int group_recv=0x7f09012a;
        public static final int group_resources_tel=0x7f09008e;
        public static final int group_resources_wan=0x7f090090;
        public static final int group_root=0x7f09001b;
        public static final int group_scanner=0x7f09009a;
        public static final int group_search=0x7f0900d7;
        public static final int group_sections=0x7f090021;
        public static final int group_segments=0x7f0900c4;
        public static final int group_selected_numbers=0x7f090073;
        public static final int group_selecting_numbers=0x7f0900b0;
        public static final int group_send=0x7f09012e;
        public static final int group_site_name=0x7f09008c;
        public static final int group_sninfo=0x7f0900fc;
        public static final int group_status=0x7f090056;
        public static final int group_tab_buttons=0x7f0900eb;
        public static final int group_tabs=0x7f0900d8;
        public static final int group_tags=0x7f090045;
        public static final int group_type=0x7f0900b6;
        public static final int group_type_items=0x7f0900b7;
        public static final int group_userinfo=0x7f0900e1;
        public static final int group_username=0x7f0900d3;
        public static final int group_waiting=0x7f0900a9;
        public static final int group_working=0x7f0900a7;
        public static final int hint_agentaddress=0x7f090112;
        public static final int hint_agentidentity=0x7f090110;
        public static final int hint_agentname=0x7f09010e;
        public static final int hint_agentpicture=0x7f090114;
        public static final int image_agentcard_back=0x7f090116;
        public static final int image_agentcard_front=0x7f090115;
        public static final int image_card_back=0x7f090062;
        public static final int image_card_front=0x7f090060;
        public static final int image_circle=0x7f090138;
        public static final int image_more=0x7f090146;
        public static final int image_preview=0x7f09009c;
        public static final int image_thumb=0x7f0900ca;
        public static final int imgView=0x7f09011b;
        public static final int img_icon=0x7f090131;
        public static final int img_logo=0x7f0900d0;
        public static final int iv_setbackg=0x7f090033;
        public static final int layout_actions=0x7f090007;
        public static final int linear_actionform=0x7f09008a;
        public static final int linear_agentedit=0x7f090063;
        public static final int linear_content=0x7f090118;
        public static final int linear_note=0x7f090106;
        public static final int linear_receipt=0x7f090108;
        public static final int linear_receipt_content=0x7f090109;
        public static final int linear_records=0x7f090117;
        public static final int linear_titil=0x7f0900b3;
        public static final int linearremark=0x7f0900f2;
        public static final int list=0x7f0900a6;
        public static final int list_address=0x7f090099;
        public static final int list_imeis=0x7f0900bc;
        public static final int list_members=0x7f0900b5;
        public static final int list_plans=0x7f0900b8;
        public static final int ltr=0x7f090000;
        public static final int pdf_content=0x7f090015;
        public static final int progress_loading=0x7f090017;
        public static final int progress_loading_items=0x7f0900b9;
        public static final int progress_loading_tags=0x7f090044;
        public static final int progress_resources_tel=0x7f09008f;
        public static final int progress_resources_wan=0x7f090091;
        public static final int progress_scanning=0x7f0900a5;
        public static final int rl_setwidth_height=0x7f090036;
        public static final int rtl=0x7f090001;
        public static final int scroll_content=0x7f09006d;
        public static final int scroll_selecting_numbers=0x7f0900af;
        public static final int sec_address_info=0x7f090026;
        public static final int sec_customer_info=0x7f090023;
        public static final int sec_extra_info=0x7f090027;
        public static final int sec_order_type=0x7f090022;
        public static final int sec_plan_info=0x7f090025;
        public static final int sec_price=0x7f090029;
        public static final int sec_products=0x7f090024;
        public static final int sec_remarks=0x7f090028;
        public static final int sec_status=0x7f09002a;
        public static final int set_background=0x7f090034;
        public static final int solo_edit_dealprice=0x7f0900be;
        public static final int surface_scanner=0x7f09009b;
        public static final int text_Address=0x7f0900f6;
        public static final int text_Identity=0x7f0900f5;
        public static final int text_Name=0x7f0900f4;
        public static final int text_account=0x7f090080;
        public static final int text_address=0x7f09005e;
        public static final int text_agentAddress=0x7f090113;
        public static final int text_agentIdentity=0x7f090111;
        public static final int text_agentName=0x7f09010f;
        public static final int text_amount=0x7f090104;
        public static final int text_areaCode=0x7f0900cc;
        public static final int text_area_title=0x7f090095;
        public static final int text_cellphone=0x7f090082;
        public static final int text_certificate_title=0x7f09005b;
        public static final int text_city_title=0x7f090093;
        public static final int text_company_name=0x7f0900d2;
        public static final int text_contactName=0x7f090100;
        public static final int text_contacttelphone=0x7f090102;
        public static final int text_contanctAddress=0x7f090101;
        public static final int text_content=0x7f09004a;
        public static final int text_createtime=0x7f0900fe;
        public static final int text_customer_address=0x7f09010d;
        public static final int text_customer_certificatetype=0x7f09010b;
        public static final int text_customer_identity=0x7f09010c;
        public static final int text_customer_name=0x7f090052;
        public static final int text_data=0x7f0900f0;
        public static final int text_date=0x7f090139;
        public static final int text_deal_price=0x7f090123;
        public static final int text_dev_mode=0x7f0900d1;
        public static final int text_error=0x7f0900a2;
        public static final int text_hint_card_back=0x7f090070;
        public static final int text_hint_card_front=0x7f09006f;
        public static final int text_idcard=0x7f09005d;
        public static final int text_identity_name=0x7f090053;
        public static final int text_identity_number=0x7f090054;
        public static final int text_idnumber=0x7f09003f;
        public static final int text_imei=0x7f09011a;
        public static final int text_install_date=0x7f0900c0;
        public static final int text_install_startdate=0x7f09007a;
        public static final int text_install_starttime=0x7f09007b;
        public static final int text_install_time=0x7f0900c1;
        public static final int text_key=0x7f09014c;
        public static final int text_label=0x7f090041;
        public static final int text_lable=0x7f090059;
        public static final int text_lastloginip=0x7f090083;
        public static final int text_lastlogintime=0x7f090084;
        public static final int text_message=0x7f0900a8;
        public static final int text_minconsum=0x7f09013a;
        public static final int text_name=0x7f09003e;
        public static final int text_network_type=0x7f0900ac;
        public static final int text_null=0x7f090119;
        public static final int text_number=0x7f090128;
        public static final int text_number_type=0x7f0900ae;
        public static final int text_order_section=0x7f090126;
        public static final int text_order_sn=0x7f090122;
        public static final int text_order_type=0x7f090125;
        public static final int text_pages=0x7f090012;
        public static final int text_paystatus=0x7f090105;
        public static final int text_plan_title=0x7f090077;
        public static final int text_plan_type=0x7f090132;
        public static final int text_prefund=0x7f090129;
        public static final int text_price=0x7f0900c6;
        public static final int text_receipt=0x7f0900ee;
        public static final int text_recordes_note=0x7f090137;
        public static final int text_recordes_time=0x7f090133;
        public static final int text_recordes_type=0x7f090136;
        public static final int text_recordes_unit=0x7f090135;
        public static final int text_recordes_user=0x7f090134;
        public static final int text_recv=0x7f09012d;
        public static final int text_recv_date=0x7f09012c;
        public static final int text_recv_from=0x7f09012b;
        public static final int text_remark=0x7f0900f3;
        public static final int text_remarks=0x7f090107;
        public static final int text_send=0x7f090130;
        public static final int text_send_date=0x7f09012f;
        public static final int text_serial=0x7f0900c7;
        public static final int text_site_name=0x7f09008d;
        public static final int text_sn=0x7f0900fd;
        public static final int text_status=0x7f090057;
        public static final int text_statusName=0x7f0900ce;
        public static final int text_subProdAccNbr=0x7f0900cd;
        public static final int text_subProdname=0x7f0900cb;
        public static final int text_suggest_price=0x7f0900bd;
        public static final int text_tel=0x7f090040;
        public static final int text_tellabel=0x7f09003b;
        public static final int text_title=0x7f090004;
        public static final int text_total_price=0x7f09000c;
        public static final int text_type=0x7f090103;
        public static final int text_username=0x7f090081;
        public static final int text_value=0x7f09014d;
        public static final int text_version=0x7f0900ea;
        public static final int text_virtual_number=0x7f090147;
        public static final int tl_contactcontent=0x7f090046;
        public static final int view1=0x7f09003a;
        public static final int view2=0x7f09003d;
        public static final int view_scan_crop=0x7f09009d;
        public static final int view_uim=0x7f090149;
        public static final int web_content=0x7f090016;
        public static final int webview=0x7f090030;
        public static final int zoomcontrol=0x7f09011c;
    }
    public static final class layout {
        public static final int act_action=0x7f030000;
        public static final int act_document_viewer=0x7f030001;
        public static final int act_lite=0x7f030002;
        public static final int act_lite_login=0x7f030003;
        public static final int act_login=0x7f030004;
        public static final int act_main=0x7f030005;
        public static final int act_number_list=0x7f030006;
        public static final int act_order_creation=0x7f030007;
        public static final int act_order_detail=0x7f030008;
        public static final int act_pdf_viewer=0x7f030009;
        public static final int act_plan_list=0x7f03000a;
        public static final int act_product_detail=0x7f03000b;
        public static final int act_product_liib=0x7f03000c;
        public static final int act_start=0x7f03000d;
        public static final int act_web=0x7f03000e;
        public static final int action_frame=0x7f03000f;
        public static final int action_input_addmember=0x7f030010;
        public static final int action_input_agreement=0x7f030011;
        public static final int action_input_baseinfo=0x7f030012;
        public static final int action_input_billing_option=0x7f030013;
        public static final int action_input_businessnumber=0x7f030014;
        public static final int action_input_customer=0x7f030015;
        public static final int action_input_frameproduct=0x7f030016;
        public static final int action_input_idcardpeople=0x7f030017;
        public static final int action_input_installaddress=0x7f030018;
        public static final int action_input_number=0x7f030019;
        public static final int action_input_plan=0x7f03001a;
        public static final int action_input_product=0x7f03001b;
        public static final int action_input_servicetime=0x7f03001c;
        public static final int action_input_single_choice=0x7f03001d;
        public static final int action_input_text=0x7f03001e;
        public static final int activity_camera=0x7f03001f;
        public static final int dlg_account=0x7f030020;
        public static final int dlg_action_selector=0x7f030021;
        public static final int dlg_actionform=0x7f030022;
        public static final int dlg_address_frag_resources=0x7f030023;
        public static final int dlg_address_list=0x7f030024;
        public static final int dlg_address_resources=0x7f030025;
        public static final int dlg_barcode_scanner=0x7f030026;
        public static final int dlg_camera=0x7f030027;
        public static final int dlg_camera_lite=0x7f030028;
        public static final int dlg_change_password=0x7f030029;
        public static final int dlg_change_prefund=0x7f03002a;
        public static final int dlg_idcard_list=0x7f03002b;
        public static final int dlg_idcard_scanner=0x7f03002c;
        public static final int dlg_message=0x7f03002d;
        public static final int dlg_number_list=0x7f03002e;
        public static final int dlg_number_list_lite=0x7f03002f;
        public static final int dlg_numbertel_list=0x7f030030;
        public static final int dlg_plan_list=0x7f030031;
        public static final int dlg_product_filter=0x7f030032;
        public static final int dlg_product_info=0x7f030033;
        public static final int dlg_webcontent=0x7f030034;
        public static final int form_customer=0x7f030035;
        public static final int form_extra_info=0x7f030036;
        public static final int form_plan=0x7f030037;
        public static final int form_price=0x7f030038;
        public static final int form_product=0x7f030039;
        public static final int form_remarks=0x7f03003a;
        public static final int frag_product_detail_intro=0x7f03003b;
        public static final int frag_product_detail_operation=0x7f03003c;
        public static final int listnumber=0x7f03003d;
        public static final int lite_banner=0x7f03003e;
        public static final int lite_home=0x7f03003f;
        public static final int lite_orders=0x7f030040;
        public static final int lite_tabbar=0x7f030041;
        public static final int main_banner=0x7f030042;
        public static final int main_guide=0x7f030043;
        public static final int main_lending=0x7f030044;
        public static final int main_messages=0x7f030045;
        public static final int main_orders=0x7f030046;
        public static final int main_product_lib=0x7f030047;
        public static final int main_settings=0x7f030048;
        public static final int main_tabbar=0x7f030049;
        public static final int main_workspace=0x7f03004a;
        public static final int order_detail_basedinfo_receipt=0x7f03004b;
        public static final int order_show_agreement=0x7f03004c;
        public static final int order_show_formdata_text=0x7f03004d;
        public static final int order_show_frame=0x7f03004e;
        public static final int order_show_idcard=0x7f03004f;
        public static final int order_show_main=0x7f030050;
        public static final int order_show_main_frag_baseinfo=0x7f030051;
        public static final int order_show_main_frag_operation_logs=0x7f030052;
        public static final int order_show_product=0x7f030053;
        public static final int order_show_product_subview=0x7f030054;
        public static final int picture_viewer_activity=0x7f030055;
        public static final int sec_adress_info=0x7f030056;
        public static final int sec_customer_info=0x7f030057;
        public static final int sec_extra_info=0x7f030058;
        public static final int sec_order_type=0x7f030059;
        public static final int sec_plan_info=0x7f03005a;
        public static final int sec_plan_info_number=0x7f03005b;
        public static final int sec_product_info=0x7f03005c;
        public static final int sec_product_info_item=0x7f03005d;
        public static final int sec_remarks=0x7f03005e;
        public static final int sec_status=0x7f03005f;
        public static final int view_chat_item=0x7f030060;
        public static final int view_customer_add=0x7f030061;
        public static final int view_device_add=0x7f030062;
        public static final int view_guide_cell=0x7f030063;
        public static final int view_imei_item=0x7f030064;
        public static final int view_list_loadmore=0x7f030065;
        public static final int view_lite_order_list_item=0x7f030066;
        public static final int view_lite_suborder_list_item=0x7f030067;
        public static final int view_loading=0x7f030068;
        public static final int view_notice_item=0x7f030069;
        public static final int view_number_selection_cell=0x7f03006a;
        public static final int view_option_checkmark=0x7f03006b;
        public static final int view_option_group=0x7f03006c;
        public static final int view_order_fields_broadband=0x7f03006d;
        public static final int view_order_fields_combo_cellphone=0x7f03006e;
        public static final int view_order_fields_common=0x7f03006f;
        public static final int view_order_fields_solo_card=0x7f030070;
        public static final int view_order_fields_solo_cellphone=0x7f030071;
        public static final int view_order_fields_telephone=0x7f030072;
        public static final int view_order_list_item=0x7f030073;
        public static final int view_plan_list_item=0x7f030074;
        public static final int view_product_cell=0x7f030075;
        public static final int view_product_cell_horizontal=0x7f030076;
        public static final int view_product_cell_with_close=0x7f030077;
        public static final int view_product_loadmore=0x7f030078;
        public static final int view_selected_number=0x7f030079;
        public static final int view_selecting_number=0x7f03007a;
        public static final int view_simple_keyvalue_cell=0x7f03007b;
        public static final int view_solo_edit=0x7f03007c;
        public static final int view_text_with_question_button=0x7f03007d;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int values_name=0x7f050001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int activityAnimation=0x7f060002;
        public static final int Dialog_FS=0x7f060003;
    }
    public static final class styleable {
        /** Attributes that can be used with a FlowLayout_LayoutParams.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #FlowLayout_LayoutParams_android_layout_gravity android:layout_gravity}</code></td><td></td></tr>
           <tr><td><code>{@link #FlowLayout_LayoutParams_layout_newLine com.zalvafen.isalehall:layout_newLine}</code></td><td></td></tr>
           <tr><td><code>{@link #FlowLayout_LayoutParams_layout_weight com.zalvafen.isalehall:layout_weight}</code></td><td></td></tr>
           </table>
           @see #FlowLayout_LayoutParams_android_layout_gravity
           @see #FlowLayout_LayoutParams_layout_newLine
           @see #FlowLayout_LayoutParams_layout_weight
         */
        public static final int[] FlowLayout_LayoutParams = {
            0x010100b3, 0x7f010003, 0x7f010004
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#layout_gravity}
          attribute's value can be found in the {@link #FlowLayout_LayoutParams} array.


          <p>Must be one or more (separated by '|') of the following constant values.</p>
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
          <tr><td><code>top</code></td><td>0x30</td><td> Push object to the top of its container, not changing its size. </td></tr>
          <tr><td><code>bottom</code></td><td>0x50</td><td> Push object to the bottom of its container, not changing its size. </td></tr>
          <tr><td><code>left</code></td><td>0x03</td><td> Push object to the left of its container, not changing its size. </td></tr>
          <tr><td><code>right</code></td><td>0x05</td><td> Push object to the right of its container, not changing its size. </td></tr>
          <tr><td><code>center_vertical</code></td><td>0x10</td><td> Place object in the vertical center of its container, not changing its size. </td></tr>
          <tr><td><code>fill_vertical</code></td><td>0x70</td><td> Grow the vertical size of the object if needed so it completely fills its container. </td></tr>
          <tr><td><code>center_horizontal</code></td><td>0x01</td><td> Place object in the horizontal center of its container, not changing its size. </td></tr>
          <tr><td><code>fill_horizontal</code></td><td>0x07</td><td> Grow the horizontal size of the object if needed so it completely fills its container. </td></tr>
          <tr><td><code>center</code></td><td>0x11</td><td> Place the object in the center of its container in both the vertical and horizontal axis, not changing its size. </td></tr>
          <tr><td><code>fill</code></td><td>0x77</td><td> Grow the horizontal and vertical size of the object if needed so it completely fills its container. </td></tr>
          <tr><td><code>clip_vertical</code></td><td>0x80</td><td> Additional option that can be set to have the top and/or bottom edges of the child clipped to its container's bounds. The clip will be based on the vertical gravity: a top gravity will clip the bottom edge, a bottom gravity will clip the top edge, and neither will clip both edges. </td></tr>
          <tr><td><code>clip_horizontal</code></td><td>0x08</td><td> Additional option that can be set to have the left and/or right edges of the child clipped to its container's bounds. The clip will be based on the horizontal gravity: a left gravity will clip the right edge, a right gravity will clip the left edge, and neither will clip both edges. </td></tr>
          <tr><td><code>start</code></td><td>0x00800003</td><td> Push object to the beginning of its container, not changing its size. </td></tr>
          <tr><td><code>end</code></td><td>0x00800005</td><td> Push object to the end of its container, not changing its size. </td></tr>
          </table>

          @attr name android:layout_gravity
         */
        public static final int FlowLayout_LayoutParams_android_layout_gravity = 0;
        /**
          <p>This symbol is the offset where the {@link com.zalvafen.isalehall.R.attr#layout_newLine}
          attribute's value can be found in the {@link #FlowLayout_LayoutParams} array.


          @attr description
          @attr ref com.zalvafen.isalehall.R.styleable#FlowLayout_LayoutParams_layout_newLine
         */
        public static final int FlowLayout_LayoutParams_layout_newLine = 1;
        /**
          <p>This symbol is the offset where the {@link com.zalvafen.isalehall.R.attr#layout_weight}
          attribute's value can be found in the {@link #FlowLayout_LayoutParams} array.


          @attr description
          @attr ref com.zalvafen.isalehall.R.styleable#FlowLayout_LayoutParams_layout_weight
         */
        public static final int FlowLayout_LayoutParams_layout_weight = 2;
        /** Attributes that can be used with a FlowLayout.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #FlowLayout_android_gravity android:gravity}</code></td><td></td></tr>
           <tr><td><code>{@link #FlowLayout_android_orientation android:orientation}</code></td><td></td></tr>
           <tr><td><code>{@link #FlowLayout_debugDraw com.zalvafen.isalehall:debugDraw}</code></td><td></td></tr>
           <tr><td><code>{@link #FlowLayout_layoutDirection com.zalvafen.isalehall:layoutDirection}</code></td><td></td></tr>
           <tr><td><code>{@link #FlowLayout_weightDefault com.zalvafen.isalehall:weightDefault}</code></td><td></td></tr>
           </table>
           @see #FlowLayout_android_gravity
           @see #FlowLayout_android_orientation
           @see #FlowLayout_debugDraw
           @see #FlowLayout_layoutDirection
           @see #FlowLayout_weightDefault
         */
        public static final int[] FlowLayout = {
            0x010100af, 0x010100c4, 0x7f010000, 0x7f010001, 0x7f010002
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#gravity}
          attribute's value can be found in the {@link #FlowLayout} array.


          <p>Must be one or more (separated by '|') of the following constant values.</p>
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
          <tr><td><code>top</code></td><td>0x30</td><td> Push object to the top of its container, not changing its size. </td></tr>
          <tr><td><code>bottom</code></td><td>0x50</td><td> Push object to the bottom of its container, not changing its size. </td></tr>
          <tr><td><code>left</code></td><td>0x03</td><td> Push object to the left of its container, not changing its size. </td></tr>
          <tr><td><code>right</code></td><td>0x05</td><td> Push object to the right of its container, not changing its size. </td></tr>
          <tr><td><code>center_vertical</code></td><td>0x10</td><td> Place object in the vertical center of its container, not changing its size. </td></tr>
          <tr><td><code>fill_vertical</code></td><td>0x70</td><td> Grow the vertical size of the object if needed so it completely fills its container. </td></tr>
          <tr><td><code>center_horizontal</code></td><td>0x01</td><td> Place object in the horizontal center of its container, not changing its size. </td></tr>
          <tr><td><code>fill_horizontal</code></td><td>0x07</td><td> Grow the horizontal size of the object if needed so it completely fills its container. </td></tr>
          <tr><td><code>center</code></td><td>0x11</td><td> Place object in the center of its container in both the vertical and horizontal axis, not changing its size. </td></tr>
          <tr><td><code>fill</code></td><td>0x77</td><td> Grow the horizontal and vertical size of the object if needed so it completely fills its container. </td></tr>
          <tr><td><code>clip_vertical</code></td><td>0x80</td><td> Additional option that can be set to have the top and/or bottom edges of the child clipped to its container's bounds. The clip will be based on the vertical gravity: a top gravity will clip the bottom edge, a bottom gravity will clip the top edge, and neither will clip both edges. </td></tr>
          <tr><td><code>clip_horizontal</code></td><td>0x08</td><td> Additional option that can be set to have the left and/or right edges of the child clipped to its container's bounds. The clip will be based on the horizontal gravity: a left gravity will clip the right edge, a right gravity will clip the left edge, and neither will clip both edges. </td></tr>
          <tr><td><code>start</code></td><td>0x00800003</td><td> Push object to the beginning of its container, not changing its size. </td></tr>
          <tr><td><code>end</code></td><td>0x00800005</td><td> Push object to the end of its container, not changing its size. </td></tr>
          </table>

          @attr name android:gravity
         */
        public static final int FlowLayout_android_gravity = 0;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#orientation}
          attribute's value can be found in the {@link #FlowLayout} array.


          <p>Must be one of the following constant values.</p>
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
          <tr><td><code>horizontal</code></td><td>0</td><td></td></tr>
          <tr><td><code>vertical</code></td><td>1</td><td></td></tr>
          </table>

          @attr name android:orientation
         */
        public static final int FlowLayout_android_orientation = 1;
        /**
          <p>This symbol is the offset where the {@link com.zalvafen.isalehall.R.attr#debugDraw}
          attribute's value can be found in the {@link #FlowLayout} array.


          @attr description
          @attr ref com.zalvafen.isalehall.R.styleable#FlowLayout_debugDraw
         */
        public static final int FlowLayout_debugDraw = 3;
        /**
          <p>This symbol is the offset where the {@link com.zalvafen.isalehall.R.attr#layoutDirection}
          attribute's value can be found in the {@link #FlowLayout} array.


          @attr description
          @attr ref com.zalvafen.isalehall.R.styleable#FlowLayout_layoutDirection
         */
        public static final int FlowLayout_layoutDirection = 2;
        /**
          <p>This symbol is the offset where the {@link com.zalvafen.isalehall.R.attr#weightDefault}
          attribute's value can be found in the {@link #FlowLayout} array.


          @attr description
          @attr ref com.zalvafen.isalehall.R.styleable#FlowLayout_weightDefault
         */
        public static final int FlowLayout_weightDefault = 4;
    }
}
