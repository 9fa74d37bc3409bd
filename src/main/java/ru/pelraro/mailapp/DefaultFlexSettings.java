/*
 * Declares the fixed shape of the flexible settings tree as nested FlexField nodes, built through
 * the statically imported object, string, bool, integer, longNumber and array factories.
 * SettingsLoader.loadFlexSettings calls build on every load and passes the root, as an object, to
 * FlexSettingsMapper together with the stored configuration. The key names and field kinds written
 * here therefore decide the shape that mapping step is given.
 */
package ru.pelraro.mailapp;

import ru.pelraro.flexsettings.field.FlexField;

import static ru.pelraro.flexsettings.field.FlexField.array;
import static ru.pelraro.flexsettings.field.FlexField.bool;
import static ru.pelraro.flexsettings.field.FlexField.integer;
import static ru.pelraro.flexsettings.field.FlexField.longNumber;
import static ru.pelraro.flexsettings.field.FlexField.object;
import static ru.pelraro.flexsettings.field.FlexField.string;

/**
 * Holds no state, and its one static method is the entry point, so callers never need an instance.
 */
public class DefaultFlexSettings {
    // Schema of the flexible settings tree, filled later from the loaded configuration
    public static FlexField build() {
        // The root node is named "base" and holds "segment", "segments", "config_v", "cond_s" and
        // the large "config" object, under which feature switches, URLs, limits and nested groups
        // sit. Every array field is named with the literal suffix " | ArrayType " exactly as it
        // stands. Key spellings are used as written: "smartlock" and "account_manager" use
        // "enable", while most groups use "enabled". The three mass_operations groups repeat the
        // same actions and colors subtrees, and only "mass_operations" adds a "folders" array, so
        // editing one group leaves the others unchanged. Only "send_delay" and
        // "sending_outdate_period_s" use longNumber, while the other counters and delays use
        // integer.
        return object("base", string("segment"),
            object("segments", string("")),
            string("config_v"),
            string("cond_s"),
            object("config",bool("batch_prefetch_enabled"),
                bool("move_push_processing_enabled"),
                object("clicker",
                    bool("enabled"),
                    string("link_url"),
                    string("api_url")
                ),
                bool("beta_channel_enabled"),
                array("pay_from_letter_plates | ArrayType "),
                string("jsonname"),
                object("trusted_urls",string("")),
                bool("trusted_urls_loading_view_enabled"),
                array("push_types | ArrayType "),
                object("notification_smart_replies",
                    bool("enabled"),
                    bool("mark_read_enabled"),
                    string("action_on_select"),
                    integer("retries_amount_limit"),
                    integer("retry_delay"),
                    longNumber("send_delay")),
                object("auth_flow",
                    object("two_step_auth",
                        bool("enabled"),
                        string("enter_btn_position")),
                    bool("code_auth_enabled"),
                    string("code_auth_url"),
                    string("new_logins_suppress_oauth"),
                    string("existing_logins_suppress_oauth"),
                    object("smartlock", bool("enable")),
                    object("account_manager",
                        bool("enable"),
                        array("domains | ArrayType "),
                        array("account_types | ArrayType "))
                ),
                object("promo",
                    array("common_rules | ArrayType "),
                    array("plates | ArrayType ")
                ),
                object("resources",
                    bool("overridden"),
                    array("drawable | ArrayType "),
                    array("strings | ArrayType ")
                ),
                array("stickers | ArrayType "),
                bool("use_common_mail_list"),
                bool("is_using_js_calculated_height"),
                string("restore_access_url"),
                string("cleanmaster_url"),
                bool("allow_registrations_without_phone"),
                bool("light_mode"),
                bool("disable_service_worker"),
                bool("unsubscribe_enabled"),
                string("security_settings_url"),
                string("security_settings_domains"),
                bool("show_remove_dialog_in_mail_view"),
                bool("counter_badge_enabled"),
                bool("sanitize_html_enabled"),
                bool("check_facebook_installed"),
                bool("data_attributes_extraction_enabled"),
                bool("add_contact_footer_enabled"),
                bool("read_push_button_show"),
                bool("push_action_icon_allowed"),
                array("tornado_api_requests | ArrayType "),
                bool("libverify_enabled"),
                bool("recaptcha_enabled"),
                bool("msg_body_ad_block_enabled"),
                integer("connection_sampling_period_seconds"),
                array("search_transaction_categories | ArrayType "),
                array("enabled_sounds | ArrayType "),
                bool("logs_in_crash_report_enabled"),
                bool("user_data_refresh_enabled"),
                bool("submit_form_enabled"),
                bool("safety_verification_enabled"),
                object("change_category",
                    array("allow_change_existing_category_in | ArrayType "),
                    array("allow_assign_category_in | ArrayType "),
                    bool("allow_filter_creation")
                ),
                object("schedule",
                    bool("schedule_send"),
                    string("default_tab"),
                    integer("delay")
                ),
                object("app_sync",
                    integer("meta_thread_option"),
                    integer("mail_check"),
                    integer("helpers"),
                    integer("filters")
                ),
                array("enabled_assertions | ArrayType "),
                array("notifications_settings_backport | ArrayType "),
                bool("shrink_enabled"),
                bool("real_select_all_enabled"),
                bool("real_select_all_enabled_in_trash"),
                string("min_supported_sbrowser_version"),
                bool("cloud_upload_enabled"),
                string("dkim_warning"),
                string("default_dkim_more_url"),
                bool("smart_reply_enabled"),
                bool("backend_quote_enabled"),
                integer("server_quotation_trashold"),
                integer("drawer_scroll_angle"),
                bool("firebase_performance_enabled"),
                bool("personal_data_processing_denial_visible"),
                array("app_wall_sections | ArrayType "),
                object("license_agreement",
                    string("agreement_date"),
                    string("privacy_policy_url"),
                    string("terms_of_use_url"),
                    string("changes_high_level_summary_url")
                ),
                integer("out_date_period"),
                longNumber("sending_outdate_period_s"),
                integer("default_poor_bandwidth"),
                integer("default_moderate_bandwidth"),
                integer("default_good_bandwidth"),
                integer("local_push_polling_period"),
                string("allowed_ads_management"),
                array("ads_subscriptions | ArrayType "),
                bool("webview_mixed_sources_enabled"),
                bool("money_transfer_enabled"),
                bool("radars_enabled"),
                array("ad_domains | ArrayType "),
                array("domains_for_virgilio_api | ArrayType "),
                array("domains_for_libero_api | ArrayType "),
                array("distributor_anchores | ArrayType "),
                object("oauth_button",
                    bool("show_email"),
                    bool("show_user_info_multiple_accounts")
                ),
                object("metathreads",
                    bool("show_subject"),
                    array("folders | ArrayType "),
                    object("status",
                        string("force_enabled"),
                        string("force_disabled"),
                        string("use_ui_flag"),
                        string("default_policy")
                    ),
                    object("colors",
                        object("",
                            string("fg"),
                            string("bg")
                        )
                    ),
                    bool("show_new_counter"),
                    bool("bold_domains_enabled"),
                    bool("undo_enabled")
                ),
                object("mass_operations",
                    bool("enabled"),
                    array("folders | ArrayType "),
                        object("actions",
                            object("has_unread_mail",
                                string("main"),
                                array("overflow | ArrayType ")
                            ),
                            object("no_unread_mail",
                                string("main"),
                                array("overflow | ArrayType ")
                            )
                        ),
                    object("colors",
                        string("plate_text_inactive"),
                        string("plate_text_active"),
                        string("plate_bg")
                    )
                ),
                object("mass_operations_any_folder",
                    bool("enabled"),
                        object("actions",
                            object("has_unread_mail",
                                string("main"),
                                array("overflow | ArrayType ")
                            ),
                            object("no_unread_mail",
                                string("main"),
                                array("overflow | ArrayType ")
                            )
                        ),
                    object("colors",
                        string("plate_text_inactive"),
                        string("plate_text_active"),
                        string("plate_bg")
                    )
                ),
                object("mass_operations_search",
                    bool("enabled"),
                        object("actions",
                            object("has_unread_mail",
                                string("main"),
                                array("overflow | ArrayType ")
                            ),
                            object("no_unread_mail",
                                string("main"),
                                array("overflow | ArrayType ")
                            )
                        ),
                    object("colors",
                        string("plate_text_inactive"),
                        string("plate_text_active"),
                        string("plate_bg")
                    )
                ),
                bool("remove_after_spam_enabled"),
                bool("remove_after_spam_granted_by_default"),
                bool("remove_after_spam_newsletters_only"),
                object("edit_mode_tutorial",
                    bool("enabled"),
                    integer("min_launches_before_first_showing"),
                    integer("min_launches_before_second_showing"),
                    integer("min_launches_without_user_interaction_before_first_showing"),
                    integer("min_launches_without_user_interaction_before_second_showing"),
                    string("edit_mode_tutorial_type"),
                    object("edit_mode_tutorial_slide",
                        bool("add_pulsar_on_edit_mode_tutorial_slide"),
                        bool("add_close_on_edit_mode_tutorial_slide"),
                        bool("close_on_click_everywhere_in_edit_mode_tutorial_slide")
                    ),
                    object("edit_mode_tutorial_list", string("animation_type")
                    )
                ),
                string("imap_redirect"),
                bool("show_calendar_thumbnail_html"),
                bool("request_phone_permissions"),
                string("thread_view_actions_mode"),
                object("highlights", string("feature_name"), bool("highlight_settings_button"), bool("highlight_toolbar_counter"), string("highlight_settings_item"), bool("go_straight_to_highlighted_item")),
                object("bar_actions", object("messages_in_thread", array("alwaysShown | ArrayType "), array("ifRoom | ArrayType "), array("alwaysHidden | ArrayType "))),
                object("quick_actions_tutorial",
                    bool("enabled"),
                    integer("start_counter"),
                    string("tutorial_design_name")),
                bool("send_http_request_filter_enabled"),
                bool("notification_filter_enabled"),
                integer("shrink_attachments_limit_size_mb"),
                integer("prefetch_attachments_limit_size_mb"),
                integer("shrink_soft_mode_period_in_days"),
                object("notification_filter_promo",
                    bool("enabled"),
                    integer("max_impressions"),
                    integer("period_in_days")
                )
            )
        );
    }
}
