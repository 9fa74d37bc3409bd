/*
 * Wraps a parsed settings JSONObject and gives typed, read-only views over it: AppSettings reads
 * the top-level keys and passes the "config" object to AppSettingsSections, whose getters wrap
 * each sub-object in another Section subclass. Section turns a missing object into an empty one
 * and reads values through the opt methods of org.json, so absent or mistyped values become the
 * defaults written in each getter. Nothing is cached; every call re-reads the JSON, and every
 * wrapper holds a reference to the same tree, not a copy. Arrays of objects become lists through
 * the Creator constructor references passed to Section.list.
 */
package ru.pelraro.mailapp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings document as the configuration sources send it: "segment", "segments", "config_v",
 * "cond_s" and the "config" object with the sections. Every getter reads the document and falls
 * back to a default when a value is absent, so an empty document gives the built-in defaults.
 */
public class AppSettings {

    /**
     * Package-private so other code in this package can address the same top-level section that
     * getSettings reads.
     */
    static final String KEY_CONFIG = "config";

    /**
     * Held by reference with no cached values, so later changes to this object show in every
     * getter and in every wrapper built from it.
     */
    private final JSONObject mJson;

    /**
     * Stores the object without validating it; an empty object is accepted, and every getter then
     * returns its built-in default.
     */
    public AppSettings(@NonNull JSONObject json) {
        mJson = json;
    }

    /**
     * Returns the live object, not a copy, so a caller in this package that edits it changes what
     * all getters return from then on.
     */
    @NonNull
    JSONObject getJson() {
        return mJson;
    }

    /**
     * When "config" is missing or not an object, optJSONObject gives null and Section replaces it
     * with an empty object, so the result is never null and all its getters fall back to defaults.
     */
    @NonNull
    public AppSettingsSections getSettings() {
        return new AppSettingsSections(mJson.optJSONObject(KEY_CONFIG));
    }

    /**
     * Reuses Section.stringMap on the whole document; each value under "segments" is turned into a
     * string, so {"a": 3} reads as "a" to "3", and a missing key yields an empty map.
     */
    @NonNull
    public Map<String, String> getSegments() {
        return new Section(mJson).stringMap("segments");
    }

    /**
     * Calls optString directly with an empty fallback, without the isNull check that
     * Section.string applies, so an explicit JSON null here is handed to optString instead of
     * being replaced by the fallback; the two getters below read "cond_s" and "config_v" the same
     * way.
     */
    public String getSegment() {
        return mJson.optString("segment", "");
    }

    public String getOmicronConfigHash() {
        return mJson.optString("cond_s", "");
    }

    public String getOmicronConfigVersion() {
        return mJson.optString("config_v", "");
    }

    /**
     * Serialises the whole document as it stands at the time of the call.
     */
    @Override
    public String toString() {
        return mJson.toString();
    }

    /**
     * Builds one typed wrapper from an array element; Section.list calls it once for each object
     * element, and every use in this code passes a constructor reference such as
     * StickerSetSettings::new.
     */
    interface Creator<T> {
        T create(JSONObject json);
    }

    /**
     * One JSON object of the document; a missing object reads as an empty one.
     */
    public static class Section {
        private final JSONObject mJson;

        /**
         * Replacing null with a fresh empty object is what lets getter chains run without null
         * checks: new Section(null).bool("x", true) returns true, and object() on it returns null
         * for any key.
         */
        Section(@Nullable JSONObject json) {
            mJson = json != null ? json : new JSONObject();
        }

        /**
         * optBoolean also accepts the strings "true" and "false" in any case; other values, such
         * as the number 1, give def.
         */
        boolean bool(String key, boolean def) {
            return mJson.optBoolean(key, def);
        }

        /**
         * Numbers are truncated toward zero and numeric strings are parsed, so 2.9 and "2.9" both
         * give 2; a missing key or a non-numeric value gives def.
         */
        int integer(String key, int def) {
            return mJson.optInt(key, def);
        }

        /**
         * Same coercion as integer but into a long, so a value such as 3000000000, beyond the int
         * range, keeps its size.
         */
        long longNumber(String key, long def) {
            return mJson.optLong(key, def);
        }

        /**
         * isNull is true both for a missing key and for an explicit JSON null, so {"id": null}
         * yields def rather than a string made from the null marker; other values are stringified,
         * so a number 7 comes back as "7". Some callers pass null as def, so the result can be
         * null.
         */
        String string(String key, String def) {
            return mJson.isNull(key) ? def : mJson.optString(key, def);
        }

        /**
         * Returns null when the key is missing or its value is not an object; callers either hand
         * the result to a Section constructor, which accepts null, or test it, as
         * getBarActionsOrder and getBuildInfo do.
         */
        JSONObject object(String key) {
            return mJson.optJSONObject(key);
        }

        /**
         * A missing key or a non-array value gives an empty list; each element is stringified, so
         * [1, "a"] reads as ["1", "a"]. A new list is built on every call.
         */
        List<String> strings(String key) {
            JSONArray array = mJson.optJSONArray(key);
            List<String> result = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                result.add(array.optString(i));
            }
            return result;
        }

        /**
         * Elements that cannot be read as numbers become 0 instead of being skipped, so ["12",
         * "x", 3] yields [12, 0, 3] and the list keeps the array's length.
         */
        List<Long> longs(String key) {
            JSONArray array = mJson.optJSONArray(key);
            List<Long> result = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                result.add(array.optLong(i));
            }
            return result;
        }

        /**
         * The LinkedHashMap keeps the order in which keys() yields the names; each value is
         * stringified, so a nested object appears as its JSON text and a number 5 as "5".
         */
        Map<String, String> stringMap(String key) {
            JSONObject object = mJson.optJSONObject(key);
            Map<String, String> result = new LinkedHashMap<>();
            if (object != null) {
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    result.put(name, object.optString(name));
                }
            }
            return result;
        }

        <T> List<T> list(String key, Creator<T> creator) {
            // Elements that are not objects are skipped, so ["x", {"id": "a"}, 5] gives a one-item
            // list; each kept object is passed to creator, whose wrapper stores it by reference.
            JSONArray array = mJson.optJSONArray(key);
            List<T> result = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    result.add(creator.create(item));
                }
            }
            return result;
        }
    }

    /**
     * The main/overflow pair of one mass operations toolbar.
     */
    public static class OperationGroupSettings extends Section {
        OperationGroupSettings(JSONObject json) {
            super(json);
        }

        /**
         * Both values come from the group's own object: {"main": "delete"} gives the default
         * operation "delete" and an empty overflow list, and an absent group gives "just_text" and
         * an empty list.
         */
        public List<String> getOperations() {
            return strings("overflow");
        }

        public String getDefaultOperation() {
            return string("main", "just_text");
        }
    }

    /**
     * Colours of a mass operations toolbar as "#rrggbb" strings; empty means the built-in colour.
     */
    public static class ToolbarColorsSection extends Section {
        ToolbarColorsSection(JSONObject json) {
            super(json);
        }

        /**
         * Each colour is returned exactly as stored; nothing in this class checks that the string
         * parses as a colour.
         */
        public String getBackgroundColor() {
            return string("plate_bg", "");
        }

        public String getButtonColor() {
            return string("plate_text_active", "");
        }

        public String getInactiveTextColor() {
            return string("plate_text_inactive", "");
        }
    }

    /**
     * Typed view of the "config" object; each getter reads one key, and each sub-section getter
     * builds a new wrapper on every call, so a caller that needs one repeatedly may keep the
     * returned object. Sub-section getters return a wrapper even when the key is absent, except
     * getBarActionsOrder.
     */
    public static class AppSettingsSections extends Section {

        AppSettingsSections(JSONObject json) {
            super(json);
        }

        /**
         * Resources and translations share the ResourceSettings form and differ only in the key
         * they are read from.
         */
        public ResourceSettings getResources() {
            return new ResourceSettings(object("resources"));
        }

        public ResourceSettings getTranslations() {
            return new ResourceSettings(object("translations"));
        }

        public List<String> getTransactionCategories() {
            return strings("search_transaction_categories");
        }

        /**
         * Names and values of "trusted_urls" as strings, in the iteration order of the JSON
         * object; empty when the key is absent or not an object.
         */
        public Map<String, String> getTrustedUrls() {
            return stringMap("trusted_urls");
        }

        public boolean isTrustedUrlsLoadingViewEnabled() {
            return bool("trusted_urls_loading_view_enabled", false);
        }

        public ScheduleSettings getSchedule() {
            return new ScheduleSettings(object("schedule"));
        }

        public List<String> getEnabledSounds() {
            return strings("enabled_sounds");
        }

        // The three bandwidth thresholds in kbps: poor, moderate, good
        public Integer getMailConfigKey() {
            // The boxed Integer is never null because integer always yields an int; the default
            // 150 applies when the key is missing or not numeric, and the two getters below follow
            // the same rule with 550 and 2000.
            return integer("default_poor_bandwidth", 150);
        }

        public Integer getMailConfigValue() {
            return integer("default_moderate_bandwidth", 550);
        }

        public Integer getMailConfigCount() {
            return integer("default_good_bandwidth", 2000);
        }

        public List<StickerSetSettings> getStickers() {
            // Sticker sets in array order; entries that are not objects are dropped by list.
            return list("stickers", StickerSetSettings::new);
        }

        public List<String> getNotificationSettingsManufacturers() {
            return strings("notifications_settings_backport");
        }

        public String getDkimWarning() {
            // A free-form mode string, "off" when the configuration is silent; no set of allowed
            // values is checked here.
            return string("dkim_warning", "off");
        }

        public List<String> getNewApiConfig() {
            return strings("tornado_api_requests");
        }

        public List<String> getEnabledAssertions() {
            return strings("enabled_assertions");
        }

        public PromoSettings getPlates() {
            // Returns the whole "promo" section, both its plate list and its common rules, not
            // only the plates.
            return new PromoSettings(object("promo"));
        }

        public Integer getLocalPushesFetchPeriod() {
            return integer("local_push_polling_period", 0);
        }

        public List<DistributorSettings> getDistributors() {
            // Reads the array under the exact key "distributor_anchores"; any other key name in
            // the configuration yields an empty list.
            return list("distributor_anchores", DistributorSettings::new);
        }

        public AuthSettings getAuth() {
            return new AuthSettings(object("auth_flow"));
        }

        public boolean isUnsubscribeEnabled() {
            return bool("unsubscribe_enabled", false);
        }

        public boolean isCounterBadgeEnabled() {
            // One of three flags in this class that default to true, with
            // user_data_refresh_enabled and sanitize_html_enabled; they stay on unless the
            // configuration sets them false.
            return bool("counter_badge_enabled", true);
        }

        public boolean isCheckFacebookInstalled() {
            return bool("check_facebook_installed", false);
        }

        public boolean isAddContactFooterEnabled() {
            return bool("add_contact_footer_enabled", false);
        }

        public boolean isLibverifyEnabled() {
            return bool("libverify_enabled", false);
        }

        public String getBehaviorName() {
            return string("jsonname", "default");
        }

        public int getConnectionSamplingPeriodSeconds() {
            // Defaults to 60 when absent; zero or negative values are returned unchanged, with no
            // lower bound applied here.
            return integer("connection_sampling_period_seconds", 60);
        }

        public boolean isLogsInCrashReportEnabled() {
            return bool("logs_in_crash_report_enabled", false);
        }

        public boolean isMsgBodyAdBlockEnabled() {
            return bool("msg_body_ad_block_enabled", false);
        }

        public boolean isUserDataRefreshEnabled() {
            return bool("user_data_refresh_enabled", true);
        }

        public boolean isShrinkEnabled() {
            return bool("shrink_enabled", false);
        }

        public String getMinSupportedSBrowserVersion() {
            return string("min_supported_sbrowser_version", "");
        }

        public boolean isCloudUploadEnabled() {
            return bool("cloud_upload_enabled", false);
        }

        public boolean isMoneyTransferEnabled() {
            return bool("money_transfer_enabled", false);
        }

        public boolean isRealSelectAllEnabled() {
            return bool("real_select_all_enabled", false);
        }

        public boolean isRealSelectAllEnabledInTrash() {
            return bool("real_select_all_enabled_in_trash", false);
        }

        public int getDrawerScrollAngle() {
            // Defaults to 30; any integer the configuration gives is returned without a range
            // check.
            return integer("drawer_scroll_angle", 30);
        }

        public boolean isFirebasePerformanceEnabled() {
            return bool("firebase_performance_enabled", false);
        }

        /**
         * "out_date_period" is in seconds; the result is in milliseconds.
         */
        public int getOutDatePeriod() {
            // Multiplying by 1000L makes the product a long, so a large input cannot wrap around
            // before Math.min caps it at Integer.MAX_VALUE and the cast narrows it. The default
            // 86400 s gives 86400000 ms, while 3000000 s would be 3000000000 ms and is capped to
            // 2147483647. Negative values are not clamped: -5 gives -5000.
            return (int) Math.min(integer("out_date_period", 24 * 60 * 60) * 1000L, Integer.MAX_VALUE);
        }

        public boolean isPersonalDataProcessingDenialVisible() {
            return bool("personal_data_processing_denial_visible", false);
        }

        public boolean isWebViewMixedSourcesEnabled() {
            return bool("webview_mixed_sources_enabled", false);
        }

        public List<String> getSubscriptionList() {
            return strings("ads_subscriptions");
        }

        public String getDkimMoreUrl() {
            return string("default_dkim_more_url", "");
        }

        public boolean isAutoBlockQuoteEnabled() {
            return bool("backend_quote_enabled", false);
        }

        public int getServerQuotationTrashold() {
            return integer("server_quotation_trashold", 0);
        }

        public boolean isSmartReplyEnabled() {
            return bool("smart_reply_enabled", false);
        }

        public boolean isLightModeEnabled() {
            return bool("light_mode", false);
        }

        public String getProvidersInfo() {
            // The method name and its key differ: this returns the raw "imap_redirect" string,
            // empty when absent.
            return string("imap_redirect", "");
        }

        public boolean isUsingJsCalculatedHeight() {
            return bool("is_using_js_calculated_height", false);
        }

        public boolean isSubmitFormEnabled() {
            return bool("submit_form_enabled", false);
        }

        public boolean isRadarStatsEnabled() {
            return bool("radars_enabled", false);
        }

        public boolean isAllowedRegistrationWithoutPhone() {
            return bool("allow_registrations_without_phone", false);
        }

        public String getSecuritySettingsUrl() {
            return string("security_settings_url", "");
        }

        public boolean isPushMarkReadSingleAllowed() {
            return bool("read_push_button_show", false);
        }

        public boolean isSanitizeHtmlContentEnabled() {
            return bool("sanitize_html_enabled", true);
        }

        public boolean isPushActionIconAllowed() {
            return bool("push_action_icon_allowed", false);
        }

        public MetaThreadSettings getMetaThreads() {
            return new MetaThreadSettings(object("metathreads"));
        }

        public EditModeTutorialConfig getEditModeTutorial() {
            return new EditModeTutorialConfig(object("edit_mode_tutorial"));
        }

        public MassOperationsSettings getMassOperations() {
            // The three mass-operation sections, for the folder list, any folder and search, all
            // read "enabled", "actions" and "colors"; only this one also reads "folders".
            return new MassOperationsSettings(object("mass_operations"));
        }

        public boolean isDataAttributesExtractionEnabled() {
            return bool("data_attributes_extraction_enabled", false);
        }

        public SyncIntervalsSettings getAppSettingsSyncIntervals() {
            return new SyncIntervalsSettings(object("app_sync"));
        }

        public OAuthButtonSettings getOAuthButtonAppearance() {
            return new OAuthButtonSettings(object("oauth_button"));
        }

        public List<String> getAdDomains() {
            return strings("ad_domains");
        }

        public List<String> getLiberoDomains() {
            return strings("domains_for_libero_api");
        }

        public List<String> getVirgilioDomains() {
            return strings("domains_for_virgilio_api");
        }

        public LicenseSettings getLicense() {
            return new LicenseSettings(object("license_agreement"));
        }

        public long getSendingEmailOutdatePeriodInSeconds() {
            // Unlike getOutDatePeriod, the value stays in seconds and as a long, with the same
            // one-day default of 86400.
            return longNumber("sending_outdate_period_s", 24 * 60 * 60);
        }

        public boolean isRemoveAfterSpamEnabled() {
            return bool("remove_after_spam_enabled", false);
        }

        public boolean isRemoveAfterSpamGrantedByDefault() {
            return bool("remove_after_spam_granted_by_default", false);
        }

        public boolean isRemoveAfterSpamNewslettersOnly() {
            return bool("remove_after_spam_newsletters_only", false);
        }

        public boolean isCommonMailAdapterPreferred() {
            return bool("use_common_mail_list", false);
        }

        public String getCleanMasterUrl() {
            return string("cleanmaster_url", "");
        }

        public String getRestoreAccessUrl() {
            return string("restore_access_url", "");
        }

        public boolean isBetaStateEnabled() {
            return bool("beta_channel_enabled", false);
        }

        public List<String> getPayFromLetterPlates() {
            return strings("pay_from_letter_plates");
        }

        public boolean isSafetyVerificationEnabled() {
            return bool("safety_verification_enabled", false);
        }

        public boolean isRecaptchaEnabled() {
            return bool("recaptcha_enabled", false);
        }

        public boolean shouldShowRemoveDialogFromMailView() {
            return bool("show_remove_dialog_in_mail_view", false);
        }

        public List<PushTypeSettings> getPushTypes() {
            // Push types in array order, each with a name and a list of action strings.
            return list("push_types", PushTypeSettings::new);
        }

        public PromoHighlightSettings getPromoHighlightInfo() {
            return new PromoHighlightSettings(object("highlights"));
        }

        public CategoryChangeSettings getCategoryChangeBehavior() {
            return new CategoryChangeSettings(object("change_category"));
        }

        public boolean isMovePushSupported() {
            return bool("move_push_processing_enabled", false);
        }

        public String getSecuritySettingsDomains() {
            return string("security_settings_domains", "");
        }

        public boolean shouldShowCalendarThumbnailInHtml() {
            return bool("show_calendar_thumbnail_html", false);
        }

        public List<AppWallSectionSettings> getAppWallSections() {
            return list("app_wall_sections", AppWallSectionSettings::new);
        }

        public ClickerSettingsData getClickerSettings() {
            return new ClickerSettingsData(object("clicker"));
        }

        public boolean isSendHttpRequestAnalyticWithFilterEnabled() {
            return bool("send_http_request_filter_enabled", false);
        }

        public LegacyAppSettings getAnyFolderMassOperations() {
            // Returned as LegacyAppSettings, which reads the "mass_operations_any_folder" object
            // with the same "enabled", "actions" and "colors" keys as the folder-list section.
            return new LegacyAppSettings(object("mass_operations_any_folder"));
        }

        public boolean isBatchPrefetchMetaThreadsEnabled() {
            return bool("batch_prefetch_enabled", false);
        }

        public boolean shouldRequestPhonePermissions() {
            return bool("request_phone_permissions", false);
        }

        public boolean isDisableServiceWorker() {
            return bool("disable_service_worker", false);
        }

        public NotificationSmartRepliesSettings getNotificationSmartReplies() {
            return new NotificationSmartRepliesSettings(object("notification_smart_replies"));
        }

        public ThemeSettings getSearchMassOperations() {
            // Returned as ThemeSettings, which reads the "mass_operations_search" object with the
            // same keys as the other mass-operation sections.
            return new ThemeSettings(object("mass_operations_search"));
        }

        public QuickActionsTutorialSettings getQuickActionsTutorial() {
            return new QuickActionsTutorialSettings(object("quick_actions_tutorial"));
        }

        public String getThreadViewActionsMode() {
            return string("thread_view_actions_mode", "all");
        }

        @Nullable
        public BarActionsConfig getBarActionsOrder() {
            // Unlike the other sub-section getters of this class, this returns null when
            // "bar_actions" is missing or not an object, so callers must check before use; an
            // empty object {} still gives a wrapper whose lists are empty.
            JSONObject barActions = object("bar_actions");
            return barActions != null ? new BarActionsConfig(barActions) : null;
        }

        public boolean isNotificationFilterEnabled() {
            return bool("notification_filter_enabled", false);
        }

        public int getShrinkAttachmentsLimitSizeMb() {
            // Megabyte limit with a default of 10; the prefetch limit below defaults to 5, and
            // neither value is bounded here.
            return integer("shrink_attachments_limit_size_mb", 10);
        }

        public int getPrefetchAttachmentsLimitSizeMb() {
            return integer("prefetch_attachments_limit_size_mb", 5);
        }

        public int getShrinkSoftModePeriodInDays() {
            return integer("shrink_soft_mode_period_in_days", 0);
        }

        public PlateRulesConfig getNotificationPromo() {
            // Reuses PlateRulesConfig, the same "enabled", "max_impressions" and "period_in_days"
            // form that promo plates and their common rules use.
            return new PlateRulesConfig(object("notification_filter_promo"));
        }

        public String getAllowedAdsManagement() {
            return string("allowed_ads_management", "none");
        }

        /**
         * Drawable and string overrides for either "resources" or "translations"; both objects are
         * read with the keys "overridden", "drawable" and "strings".
         */
        public static class ResourceSettings extends Section {
            ResourceSettings(JSONObject json) {
                super(json);
            }

            public boolean isOverridden() {
                return bool("overridden", false);
            }

            public List<DrawableResSettings> getDrawables() {
                // Read from the singular key "drawable"; each entry groups its key/value items
                // under one id.
                return list("drawable", DrawableResSettings::new);
            }

            public List<StringResGroupSettings> getStrings() {
                return list("strings", StringResGroupSettings::new);
            }

            public static class DrawableResSettings extends Section {
                DrawableResSettings(JSONObject json) {
                    super(json);
                }

                public String getId() {
                    return string("id", "");
                }

                public List<DrawableResSettingsItem> getItems() {
                    return list("items", DrawableResSettingsItem::new);
                }

                public static class DrawableResSettingsItem extends Section {
                    DrawableResSettingsItem(JSONObject json) {
                        super(json);
                    }

                    public String getKey() {
                        return string("key", "");
                    }

                    public String getValue() {
                        return string("value", "");
                    }
                }
            }

            public static class StringResGroupSettings extends Section {
                StringResGroupSettings(JSONObject json) {
                    super(json);
                }

                public String getId() {
                    return string("id", "");
                }

                public String getLocale() {
                    // Defaults to null, not an empty string, so an absent or null locale can be
                    // told from an explicit "" and callers must handle null.
                    return string("locale", null);
                }

                public String getName() {
                    return string("name", "");
                }

                public List<String> getVariants() {
                    return strings("variants");
                }

                public Map<String, String> getResources() {
                    return stringMap("resources");
                }
            }
        }

        /**
         * The enabled flag comes from "schedule_send", not "enabled"; getDelay defaults to 0 and
         * is boxed but never null.
         */
        public static class ScheduleSettings extends Section {
            ScheduleSettings(JSONObject json) {
                super(json);
            }

            public boolean isEnabled() {
                return bool("schedule_send", false);
            }

            public String getDefaultTab() {
                return string("default_tab", "");
            }

            public Integer getDelay() {
                return integer("delay", 0);
            }
        }

        public static class StickerSetSettings extends Section {
            StickerSetSettings(JSONObject json) {
                super(json);
            }

            public String getId() {
                // Falls back to the set's name when "id" is missing or null, and to an empty
                // string when both are; getName is evaluated on every call, even when "id" is
                // present. Example: {"name": "cats"} gives the id "cats".
                return string("id", getName());
            }

            public String getName() {
                return string("name", "");
            }

            public List<StickerSettings> getStickers() {
                return list("stickers", StickerSettings::new);
            }

            public static class StickerSettings extends Section {
                StickerSettings(JSONObject json) {
                    super(json);
                }

                public String getId() {
                    // Uses "imageUrl" as the id when "id" is missing or null, so {"imageUrl": "u"}
                    // gives "u"; with neither key the id is empty, and several such stickers then
                    // share that empty id.
                    return string("id", string("imageUrl", ""));
                }
            }
        }

        /**
         * The "promo" section: plates the server offers and the rules common to all of them.
         */
        public static class PromoSettings extends Section {
            PromoSettings(JSONObject json) {
                super(json);
            }

            /**
             * Plate entries in array order; each has its own rules, while getCommonRules reads the
             * rules of the whole section.
             */
            public List<PlateSettings> getPlates() {
                return list("plates", PlateSettings::new);
            }

            public PlateRulesConfig getCommonRules() {
                return new PlateRulesConfig(object("common_rules"));
            }

            public static class PlateSettings extends Section {
                PlateSettings(JSONObject json) {
                    super(json);
                }

                public String getId() {
                    return string("id", "");
                }

                public String getType() {
                    return string("type", "");
                }

                public PlateRulesConfig getRules() {
                    // An absent "rules" object gives a rule set that is disabled, with zero
                    // impressions and a zero period.
                    return new PlateRulesConfig(object("rules"));
                }
            }
        }

        public static class DistributorSettings extends Section {
            DistributorSettings(JSONObject json) {
                super(json);
            }

            public String getName() {
                return string("name", "");
            }

            @Nullable
            public BuildInfoSettings getBuildInfo() {
                JSONObject buildInfo = object("build_info");
                // Null when "build_info" is missing or not an object, so a distributor without
                // build info differs from one with an empty object, whose fields all read as null.
                return buildInfo != null ? new BuildInfoSettings(buildInfo) : null;
            }

            public List<VariableSettings> getVariables() {
                return list("variables", VariableSettings::new);
            }

            /**
             * Every field defaults to null rather than empty, so callers can tell an absent field
             * from an empty one; an explicit JSON null also gives null through the isNull check in
             * string.
             */
            public static class BuildInfoSettings extends Section {
                BuildInfoSettings(JSONObject json) {
                    super(json);
                }

                public String getBoard() {
                    return string("board", null);
                }

                public String getBootloader() {
                    return string("bootloader", null);
                }

                public String getBrand() {
                    return string("brand", null);
                }

                public String getDevice() {
                    return string("device", null);
                }

                public String getFingerprint() {
                    return string("fingerprint", null);
                }

                public String getHardware() {
                    return string("hardware", null);
                }

                public String getManufacturer() {
                    return string("manufacturer", null);
                }

                public String getModel() {
                    return string("model", null);
                }

                public String getProduct() {
                    return string("product", null);
                }

                public String getTags() {
                    return string("tags", null);
                }

                public String getTime() {
                    return string("time", null);
                }
            }

            public static class VariableSettings extends Section {
                VariableSettings(JSONObject json) {
                    super(json);
                }

                public String getName() {
                    return string("name", "");
                }

                public String getValue() {
                    return string("value", "");
                }
            }
        }

        /**
         * The "auth_flow" object; its sub-section getters each return a wrapper even when their
         * object is absent.
         */
        public static class AuthSettings extends Section {
            AuthSettings(JSONObject json) {
                super(json);
            }

            public TwoStepAuthConfig getTwoStepAuth() {
                return new TwoStepAuthConfig(object("two_step_auth"));
            }

            public EnabledSettings getSmartLock() {
                return new EnabledSettings(object("smartlock"));
            }

            public AccountManagerSettings getAccountManager() {
                return new AccountManagerSettings(object("account_manager"));
            }

            public boolean isCodeAuthEnabled() {
                return bool("code_auth_enabled", false);
            }

            public String getCodeAuthUrl() {
                return string("code_auth_url", "");
            }

            public String getExistingLoginSuppressedOauth() {
                // Both suppression values are returned as raw strings; nothing here splits or
                // parses them.
                return string("existing_logins_suppress_oauth", "");
            }

            public String getNewLoginSuppressedOauth() {
                return string("new_logins_suppress_oauth", "");
            }

            /**
             * The "two_step_auth" object; when absent, two-step auth reads as disabled and the
             * login button position as "top".
             */
            public static class TwoStepAuthConfig extends Section {
                TwoStepAuthConfig(JSONObject json) {
                    super(json);
                }

                public boolean isEnabled() {
                    return bool("enabled", false);
                }

                public String getLoginButtonPosition() {
                    return string("enter_btn_position", "top");
                }
            }

            public static class EnabledSettings extends Section {
                EnabledSettings(JSONObject json) {
                    super(json);
                }

                public boolean isEnabled() {
                    // Reads the key "enable", not "enabled" as most sections here do;
                    // AccountManagerSettings inherits it, so its flag is the same key inside
                    // "account_manager".
                    return bool("enable", false);
                }
            }

            public static class AccountManagerSettings extends EnabledSettings {
                AccountManagerSettings(JSONObject json) {
                    super(json);
                }

                /**
                 * The domain and account-type lists are empty when absent and are read
                 * independently of the inherited flag.
                 */
                public List<String> getDomainsForSignInSuggests() {
                    return strings("domains");
                }

                public List<String> getAccountTypesForSignInSuggests() {
                    return strings("account_types");
                }
            }
        }

        public static class MetaThreadSettings extends Section {
            MetaThreadSettings(JSONObject json) {
                super(json);
            }

            /**
             * Colours keyed by the meta thread position as a decimal string.
             */
            public Map<String, MetaThreadColorSettings> getColors() {
                // A value that is not an object still gets an entry, wrapped around an empty
                // object, so its colours read as empty strings; a missing "colors" key gives an
                // empty map. Example: {"0": {"bg": "#fff"}, "1": 5} maps "0" to background "#fff"
                // and "1" to empty colours.
                JSONObject colors = object("colors");
                Map<String, MetaThreadColorSettings> result = new LinkedHashMap<>();
                if (colors != null) {
                    for (Iterator<String> keys = colors.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        result.put(key, new MetaThreadColorSettings(colors.optJSONObject(key)));
                    }
                }
                return result;
            }

            public List<Long> getFolderIds() {
                // Folder ids as longs; entries that are not numeric become 0 through longs.
                return longs("folders");
            }

            public boolean isNewCounterEnabled() {
                return bool("show_new_counter", false);
            }

            public boolean isBoldDomainsEnabled() {
                return bool("bold_domains_enabled", false);
            }

            public boolean isActionsUndoEnabled() {
                return bool("undo_enabled", false);
            }

            public boolean isDomainsSubjectEnabled() {
                return bool("show_subject", false);
            }

            public MetaThreadStatusSettings getStatus() {
                return new MetaThreadStatusSettings(object("status"));
            }

            public static class MetaThreadColorSettings extends Section {
                MetaThreadColorSettings(JSONObject json) {
                    super(json);
                }

                public String getBackgroundColor() {
                    return string("bg", "");
                }

                public String getTextColor() {
                    return string("fg", "");
                }
            }

            /**
             * Domain patterns per meta thread policy, and the policy for other domains.
             */
            public static class MetaThreadStatusSettings extends Section {
                MetaThreadStatusSettings(JSONObject json) {
                    super(json);
                }

                public String getForceEnabled() {
                    return string("force_enabled", "");
                }

                public String getForceDisabled() {
                    return string("force_disabled", "");
                }

                public String getUseUiFlag() {
                    return string("use_ui_flag", "");
                }

                public String getDefaultPolicy() {
                    // Defaults to "use_ui_flag", the same string as the key of the third domain
                    // list above.
                    return string("default_policy", "use_ui_flag");
                }
            }
        }

        /**
         * The "edit_mode_tutorial" object; when absent, the tutorial is disabled, all four launch
         * thresholds are 0 and the type is "slide".
         */
        public static class EditModeTutorialConfig extends Section {
            EditModeTutorialConfig(JSONObject json) {
                super(json);
            }

            public boolean isEnabled() {
                return bool("enabled", false);
            }

            public int getMinLaunchesBeforeFirstShowing() {
                return integer("min_launches_before_first_showing", 0);
            }

            public int getMinLaunchesBeforeSecondShowing() {
                return integer("min_launches_before_second_showing", 0);
            }

            public int getMinLaunchesWithoutUserInteractionBeforeFirstShowing() {
                return integer("min_launches_without_user_interaction_before_first_showing", 0);
            }

            public int getMinLaunchesWithoutUserInteractionBeforeSecondShowing() {
                return integer("min_launches_without_user_interaction_before_second_showing", 0);
            }

            public String getEditModeTutorialType() {
                return string("edit_mode_tutorial_type", "slide");
            }

            public SlideConfig getSlideConfig() {
                // Both sub-configs are returned whatever type is configured, each backed by an
                // empty object when its key is absent.
                return new SlideConfig(object("edit_mode_tutorial_slide"));
            }

            public ListConfig getListConfig() {
                return new ListConfig(object("edit_mode_tutorial_list"));
            }

            public static class SlideConfig extends Section {
                SlideConfig(JSONObject json) {
                    super(json);
                }

                public boolean isAddPulsarOnEditModeTutorialSlide() {
                    return bool("add_pulsar_on_edit_mode_tutorial_slide", false);
                }

                public boolean isAddCloseOnEditModeTutorialSlide() {
                    return bool("add_close_on_edit_mode_tutorial_slide", false);
                }

                public boolean isCloseOnClickEverywhereInEditModeTutorialSlide() {
                    return bool("close_on_click_everywhere_in_edit_mode_tutorial_slide", false);
                }
            }

            public static class ListConfig extends Section {
                ListConfig(JSONObject json) {
                    super(json);
                }

                public String getAnimationType() {
                    // Defaults to "pulsar" when absent.
                    return string("animation_type", "pulsar");
                }
            }
        }

        /**
         * The "mass_operations" section: the toolbar of the folder list.
         */
        public static class MassOperationsSettings extends Section {
            MassOperationsSettings(JSONObject json) {
                super(json);
            }

            public boolean isEnabled() {
                return bool("enabled", false);
            }

            public List<Long> getFolders() {
                return longs("folders");
            }

            public MassOperationGroups getMassOperations() {
                return new MassOperationGroups(object("actions"));
            }

            public ToolbarColorsSettings getToolbarColors() {
                return new ToolbarColorsSettings(object("colors"));
            }

            /**
             * Adds nothing to ToolbarColorsSection; it reads the same three colour keys under a
             * type of its own, like the colour classes of the other two mass-operation sections.
             */
            public static class ToolbarColorsSettings extends ToolbarColorsSection {
                ToolbarColorsSettings(JSONObject json) {
                    super(json);
                }
            }

            public static class MassOperationGroups extends Section {
                MassOperationGroups(JSONObject json) {
                    super(json);
                }

                public MassOperationItemSettings getPrimary() {
                    // The group read from "has_unread_mail"; getSecondary reads "no_unread_mail",
                    // and both read "main" and "overflow" through OperationGroupSettings.
                    return new MassOperationItemSettings(object("has_unread_mail"));
                }

                public MassOperationDefaultSettings getSecondary() {
                    return new MassOperationDefaultSettings(object("no_unread_mail"));
                }

                /**
                 * Adds nothing to OperationGroupSettings; the two subclasses only give the primary
                 * and secondary groups distinct types.
                 */
                public static class MassOperationItemSettings extends OperationGroupSettings {
                    MassOperationItemSettings(JSONObject json) {
                        super(json);
                    }
                }

                public static class MassOperationDefaultSettings extends OperationGroupSettings {
                    MassOperationDefaultSettings(JSONObject json) {
                        super(json);
                    }
                }
            }
        }

        /**
         * The "mass_operations_any_folder" section, of the same form as "mass_operations".
         */
        public static class LegacyAppSettings extends Section {
            LegacyAppSettings(JSONObject json) {
                super(json);
            }

            public boolean isEnabled() {
                return bool("enabled", false);
            }

            /**
             * Same "actions" layout as the folder-list section, read into its own class names.
             */
            public LegacyMassOperations getMassOperations() {
                return new LegacyMassOperations(object("actions"));
            }

            public LegacyToolbarColorsSettings getToolbarColors() {
                return new LegacyToolbarColorsSettings(object("colors"));
            }

            public static class LegacyToolbarColorsSettings extends ToolbarColorsSection {
                LegacyToolbarColorsSettings(JSONObject json) {
                    super(json);
                }
            }

            public static class LegacyMassOperations extends Section {
                LegacyMassOperations(JSONObject json) {
                    super(json);
                }

                public LegacyPrimaryOperationItem getPrimary() {
                    return new LegacyPrimaryOperationItem(object("has_unread_mail"));
                }

                public LegacyDefaultOperation getSecondary() {
                    return new LegacyDefaultOperation(object("no_unread_mail"));
                }

                public static class LegacyPrimaryOperationItem extends OperationGroupSettings {
                    LegacyPrimaryOperationItem(JSONObject json) {
                        super(json);
                    }
                }

                public static class LegacyDefaultOperation extends OperationGroupSettings {
                    LegacyDefaultOperation(JSONObject json) {
                        super(json);
                    }
                }
            }
        }

        /**
         * The "mass_operations_search" section, of the same form as "mass_operations".
         */
        public static class ThemeSettings extends Section {
            ThemeSettings(JSONObject json) {
                super(json);
            }

            public boolean isEnabled() {
                return bool("enabled", false);
            }

            /**
             * Same "actions" layout again, for the search section.
             */
            public ThemeMassOperations getMassOperations() {
                return new ThemeMassOperations(object("actions"));
            }

            public ThemeToolbarColorsSettings getToolbarColors() {
                return new ThemeToolbarColorsSettings(object("colors"));
            }

            public static class ThemeToolbarColorsSettings extends ToolbarColorsSection {
                ThemeToolbarColorsSettings(JSONObject json) {
                    super(json);
                }
            }

            public static class ThemeMassOperations extends Section {
                ThemeMassOperations(JSONObject json) {
                    super(json);
                }

                public ThemePrimaryOperationItem getPrimary() {
                    return new ThemePrimaryOperationItem(object("has_unread_mail"));
                }

                public ThemeDefaultOperation getSecondary() {
                    return new ThemeDefaultOperation(object("no_unread_mail"));
                }

                public static class ThemePrimaryOperationItem extends OperationGroupSettings {
                    ThemePrimaryOperationItem(JSONObject json) {
                        super(json);
                    }
                }

                public static class ThemeDefaultOperation extends OperationGroupSettings {
                    ThemeDefaultOperation(JSONObject json) {
                        super(json);
                    }
                }
            }
        }

        /**
         * Each sync's interval in sessions; one the configuration leaves out is 1, a sync every
         * session.
         */
        public static class SyncIntervalsSettings extends Section {
            SyncIntervalsSettings(JSONObject json) {
                super(json);
            }

            public int getMetaThreadInterval() {
                // Any configured integer is returned, including 0 or a negative number; only an
                // absent or non-numeric key gives 1.
                return integer("meta_thread_option", 1);
            }

            public int getMailCheckInterval() {
                return integer("mail_check", 1);
            }

            public int getHelpersInterval() {
                return integer("helpers", 1);
            }

            public int getFiltersInterval() {
                return integer("filters", 1);
            }
        }

        public static class OAuthButtonSettings extends Section {
            OAuthButtonSettings(JSONObject json) {
                super(json);
            }

            public boolean isShowEmail() {
                return bool("show_email", false);
            }

            public boolean isShowUserInfoMultipleAccs() {
                return bool("show_user_info_multiple_accounts", false);
            }
        }

        public static class LicenseSettings extends Section {
            LicenseSettings(JSONObject json) {
                super(json);
            }

            /**
             * "dd.MM.yyyy"; empty when no agreement date is set.
             */
            public String getAgreementDate() {
                // Returned as stored; nothing here parses or checks the date format.
                return string("agreement_date", "");
            }

            public String getPrivacyPolicyUrl() {
                return string("privacy_policy_url", "");
            }

            public String getTermsOfUseUrl() {
                return string("terms_of_use_url", "");
            }

            public String getChangesSummaryUrl() {
                return string("changes_high_level_summary_url", "");
            }
        }

        public static class PushTypeSettings extends Section {
            PushTypeSettings(JSONObject json) {
                super(json);
            }

            public String getName() {
                return string("name", "");
            }

            public List<String> getActions() {
                return strings("actions");
            }
        }

        public static class PromoHighlightSettings extends Section {
            PromoHighlightSettings(JSONObject json) {
                super(json);
            }

            public String getFeatureName() {
                return string("feature_name", "");
            }

            public boolean isHighlightSettingsButton() {
                return bool("highlight_settings_button", false);
            }

            public boolean isHighlightToolbarCounter() {
                return bool("highlight_toolbar_counter", false);
            }

            /**
             * "category/option" of the settings entry to point at; empty for none.
             */
            public String getHighlightSettingsItem() {
                return string("highlight_settings_item", "");
            }

            public boolean isGoStraightToHighlightedItem() {
                return bool("go_straight_to_highlighted_item", false);
            }
        }

        public static class CategoryChangeSettings extends Section {
            CategoryChangeSettings(JSONObject json) {
                super(json);
            }

            public List<String> getAssignCategoryAllowViews() {
                // Both view lists are empty when absent; filter creation is off by default.
                return strings("allow_assign_category_in");
            }

            public List<String> getChangeExistingCategoryAllowViews() {
                return strings("allow_change_existing_category_in");
            }

            public boolean isAllowFilterCreation() {
                return bool("allow_filter_creation", false);
            }
        }

        public static class AppWallSectionSettings extends Section {
            AppWallSectionSettings(JSONObject json) {
                super(json);
            }

            public String getName() {
                // Name and title default to null, so either may be null in results; the slot below
                // defaults to 0 and is boxed but never null.
                return string("name", null);
            }

            public String getTitle() {
                return string("title", null);
            }

            public Integer getSlot() {
                return integer("slot", 0);
            }
        }

        public static class ClickerSettingsData extends Section {
            ClickerSettingsData(JSONObject json) {
                super(json);
            }

            public boolean isEnabled() {
                return bool("enabled", false);
            }

            public String getUrl() {
                return string("link_url", "");
            }

            // The clicker API address
            public String getDelay() {
                return string("api_url", "");
            }
        }

        public static class NotificationSmartRepliesSettings extends Section {
            NotificationSmartRepliesSettings(JSONObject json) {
                super(json);
            }

            public boolean isEnabled() {
                return bool("enabled", false);
            }

            public boolean isMarkReadEnabled() {
                return bool("mark_read_enabled", false);
            }

            public String getActionOnSelect() {
                // Defaults to "edit" when absent.
                return string("action_on_select", "edit");
            }

            public int getRetriesAmountLimit() {
                return integer("retries_amount_limit", 0);
            }

            public int getRetryDelay() {
                return integer("retry_delay", 0);
            }

            public long getSendDelay() {
                // Read as a long, unlike the two retry values above, so a delay beyond the int
                // range is not narrowed.
                return longNumber("send_delay", 0);
            }
        }

        public static class QuickActionsTutorialSettings extends Section {
            QuickActionsTutorialSettings(JSONObject json) {
                super(json);
            }

            public boolean isEnabled() {
                return bool("enabled", false);
            }

            public int getStartCounter() {
                return integer("start_counter", 0);
            }

            public String getDesignName() {
                return string("tutorial_design_name", "");
            }
        }

        public static class BarActionsConfig extends Section {
            BarActionsConfig(JSONObject json) {
                super(json);
            }

            public MessagesInThreadConfig getMessagesInThread() {
                return new MessagesInThreadConfig(object("messages_in_thread"));
            }

            public static class MessagesInThreadConfig extends Section {
                MessagesInThreadConfig(JSONObject json) {
                    super(json);
                }

                public List<String> getAlwaysShown() {
                    // These three keys are camelCase, unlike the snake_case keys elsewhere in the
                    // document.
                    return strings("alwaysShown");
                }

                public List<String> getIfRoom() {
                    return strings("ifRoom");
                }

                public List<String> getAlwaysHidden() {
                    return strings("alwaysHidden");
                }

                public boolean isAlwaysShownEnabled() {
                    // Re-reads the array on each call; true only when "alwaysShown" is an array
                    // with at least one element, so ["reply"] gives true while a missing key or []
                    // gives false, and the two checks below work the same way.
                    return !getAlwaysShown().isEmpty();
                }

                public boolean isIfRoomEnabled() {
                    return !getIfRoom().isEmpty();
                }

                public boolean isAlwaysHiddenEnabled() {
                    return !getAlwaysHidden().isEmpty();
                }
            }
        }

        public static class PlateRulesConfig extends Section {
            PlateRulesConfig(JSONObject json) {
                super(json);
            }

            /**
             * Disabled by default, with max impressions and period both 0 when their keys are
             * absent.
             */
            public boolean isEnabled() {
                return bool("enabled", false);
            }

            public int getMaxImpressions() {
                return integer("max_impressions", 0);
            }

            public int getPeriodInDays() {
                return integer("period_in_days", 0);
            }
        }
    }
}
