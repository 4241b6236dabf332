/*
 * Shared constants: device and server type strings, Firebase key and topic names, and integer
 * tags. @file:JvmName sets the class name that Java sees to CommonConstantKt.
 */
@file:JvmName("CommonConstantKt")

package com.ixbedex.ed2eapp.util

const val device_type = "android"
const val beta_device = "beta_android"
const val server_type = "server_type"

/**
 * String keys under which Firebase-supplied values are looked up; renaming one here changes which
 * entry is read.
 */
const val FIREBASE_KEY_EDFOOD_BANNER_URL = "banner_edfood_url"
const val FIREBASE_KEY_SERVER_URL = "server_url"
const val FIREBASE_KEY_APP_VER = "app_ver"
const val FIREBASE_KEY_SERVER_AVAILABILITY = "server_availability"

const val FIREBASE_TOPIC = "com.ixbedex.edpay"

/**
 * Tags 1000 to 1025 run consecutively with no gaps or repeats, tag_service_availability included,
 * so the next free number in this block is 1026.
 */
const val tag_intent_edpay_activity = 1000
const val tag_intent_reward_activity = 1001
const val tag_intent_topup_activity = 1002
const val tag_intent_login_activity = 1003
const val tag_intent_my_account_activity = 1004
const val tag_intent_referrals_activity = 1005
const val tag_intent_shake_activity = 1006
const val tag_intent_edfood_activity = 1007
const val tag_intent_edfood_menu_details_activity = 1008
const val tag_intent_help_activity = 1009
const val tag_intent_transfer_activity = 1010
const val tag_intent_announcements_activity = 1011
const val tag_intent_order_history_detail = 1012
const val tag_intent_edpay_history_detail = 1013
const val tag_intent_track_activity = 1014
const val tag_intent_edfood_close_prev_act = 1015
const val tag_intent_edexpress_activity = 1016
const val tag_intent_express_history_detail = 1017
const val tag_intent_edfood_merchant_item_activity = 1018
const val tag_intent_login_from_change_pin = 1019
const val tag_intent_edbill_activity = 1020
const val tag_intent_transfer_activity_transfer = 1021
const val tag_intent_transfer_activity_receive = 1022
const val tag_intent_bill_history_detail = 1023
const val tag_intent_kyc_activity = 1024
const val tag_service_availability = 1025

/**
 * These close tags share the 2000 range with the load tags below, sitting at 2024, 2025 and 2031
 * between load values. Every number from 2000 to 2040 is used exactly once, so a new tag in this
 * range would take 2041 to avoid a clash.
 */
const val tag_close_main_activity = 2024
const val tag_close_edpay_activity = 2025
const val tag_close_transfer_activity = 2031

const val tag_load_api_log_pay = 2000
const val tag_load_api_log_pay_from = 2001
const val tag_load_api_log_pay_to = 2002
const val tag_load_api_log_food = 2003
const val tag_load_api_log_food_from = 2004
const val tag_load_api_log_food_to = 2005
const val tag_load_api_log_topup = 2006
const val tag_load_api_log_topup_from = 2007
const val tag_load_api_log_topup_to = 2008
const val tag_load_api_edpay_merchant = 2009
const val tag_load_addon = 2010
const val tag_load_addon_remove = 2011
const val tag_load_quantity_increase = 2012
const val tag_load_quantity_decrease = 2013
const val tag_load_order_edit = 2014
const val tag_load_order_remove = 2015
const val tag_load_fragment_home = 2016
const val tag_load_fragment_activity = 2017
const val tag_load_fragment_profile = 2018
/**
 * MyFirebaseMessagingService publishes this on every data message.
 */
const val tag_reload_tracking_data = 2019
const val tag_load_google_search_location = 2020
const val tag_load_api_log_express = 2021
const val tag_load_api_log_express_from = 2022
const val tag_load_api_log_express_to = 2023
const val tag_load_show_qr = 2026
/**
 * MyFirebaseMessagingService publishes this together with a JSON string holding
 * two_way_transaction_id and message.
 */
const val tag_load_notif_data = 2027
const val tag_load_offline_merchant_category = 2028
const val tag_load_offline_merchant_search = 2029
const val tag_load_edexpress_layout = 2030
const val tag_load_api_log_transfer = 2032
const val tag_load_api_log_transfer_from = 2033
const val tag_load_api_log_transfer_to = 2034
const val tag_load_edbill_pay_bill_input_data = 2035
const val tag_load_api_log_bill = 2036
const val tag_load_api_log_bill_from = 2037
const val tag_load_api_log_bill_to = 2038
const val tag_load_kyc_success = 2039
const val tag_load_level_up_page = 2040
