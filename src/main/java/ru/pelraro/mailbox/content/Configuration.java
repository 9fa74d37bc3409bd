/*
 * Defines the read-only contract through which the mail client reads its settings: feature flags,
 * URLs, domain lists, regex patterns, tutorial and toolbar layouts, sounds and push behavior, each
 * behind its own getter. Nested value holders and enums give those getters typed results, which
 * implementations build and callers consume. A few static parsers turn configuration strings into
 * enum constants. NotificationSmartReplies.isEnabled combines its own flag with the platform
 * version and the configured push types. MassOperationsToolbarColors is the only nested holder
 * whose state can change after it is constructed.
 */
package ru.pelraro.mailbox.content;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import github.ankushsachdeva.emojicon.v;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import ru.pelraro.IntTriple;
import ru.pelraro.config.ConfiguredPushType;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.NamedSettings;
import ru.pelraro.mailapp.AppSettings;
import ru.pelraro.mailbox.content.plates.ShowRule;
import ru.pelraro.presentation.Plate;
import ru.pelraro.util.push.NotificationUpdater;

/**
 * The interface holds no state or defaults of its own; each getter's value, including any null or
 * empty result, is decided by the implementing class.
 */
public interface Configuration {

    /**
     * The three modes nest: ALL shows both the flag and the functions on the toolbar, FUNCTIONS
     * shows only the functions, and NOTHING shows neither; for example, FUNCTIONS gives
     * needShowFlagOnToolbar false and needShowFunctionOnToolbar true.
     */
    enum ThreadViewActionMode {
        NOTHING, FUNCTIONS, ALL;

        public boolean needShowFlagOnToolbar() {
            return this == ALL;
        }

        public boolean needShowFunctionOnToolbar() {
            return this == ALL || this == FUNCTIONS;
        }
    }

    String getLicenseChangesHighLevelSummaryUrl();

    List<String> getSubscriptionList();

    List<String> getDomainsForSignInSuggests();

    List<String> getAccountManagerTypesForSignInSuggests();

    boolean isLogsInCrashReportEnabled();

    public boolean isAddContactFooterEnabled();

    boolean isMassOperationsEnabled();

    boolean isSafetyVerificationEnabled();

    boolean isRecaptchaEnabled();

    boolean isSubmitFormEnabled();

    MassOperationsToolbarColors getMassOperationsToolbarColors();

    /**
     * Marked non-null, so callers can iterate the result without a null check.
     */
    @NonNull
    Collection<String> getNewApiConfig();

    boolean isUnsubscribeEnabled();

    String getProvidersInfo();

    String getTermsOfUseUrl();

    /**
     * Marked nullable, so callers must handle a missing date before using it.
     */
    @Nullable
    Date getLicenseAgreementDate();

    List<String> getLiberoDomains();

    List<String> getVirgilioDomains() ;

    boolean isMoneyTransferEnabled();

    MailItemTransactionCategory[] getTransactionCategoriesForSearch();

    List<Long> getMassOpFolders();

    List<Long> getMetaThreadsFolderId();

    /**
     * Declared nullable, so callers must cope with a folder id that has no color pair.
     */
    @Nullable
    MetaThreadColors getColorsForMetaThread(long folderId);

    MassOperationsToolbarColors getSearchMassOperationsToolbarColors();

    MassOperationToolBarConfiguration getMassOpConfigWithUnread();

    MassOperationToolBarConfiguration getMassOpConfigWithoutUnread();

    MassOperationToolBarConfiguration getAnyFolderMassOpConfigWithUnread();

    MassOperationToolBarConfiguration getAnyFolderMassOpConfigWithoutUnread();

    MassOperationsToolbarColors getAnyFolderMassOperationsToolbarColors();

    MassOperationToolBarConfiguration getSearchMassOpConfigWithUnread();

    MassOperationToolBarConfiguration getSearchMassOpConfigWithoutUnread();

    TwoStepAuth getTwoStepAuth();

    ClickerSettings getClickerSettings();

    boolean isRadarStatsEnabled();

    int getLocalPushesFetchPeriodSeconds();

    QuickActionsTutorial getQuickActionsTutorial();

    Schedule getSchedule();

    boolean isAnyFolderMassOperationsEnabled();

    boolean isSanitizeHtmlContentEnabled();

    boolean isCommonMailAdapterPreferred();

    boolean isSearchMassOperationsEnabled();

    boolean isDisableServiceWorker();

    int getConnectionSamplingPeriodSeconds();

    boolean isMetaThreadsNewCounterEnabled();

    long getSendingEmailOutdatePeriodInSeconds();

    AppSettingsSyncIntervals getAppSettingsSyncIntervals();

    String getSegment();

    EditModeTutorial getEditModeTutorial();

    CategoryChangeBehavior getCategoryChangeBehavior();

    boolean isAllowedRegistrationWithoutPhone();

    boolean isNotificationPromoEnabled();

    List<ShowRule> getNotificationPromoRules();

    List<PayFromLetterPlate> getPayFromLetterPlates();

    ThreadViewActionMode getThreadViewActionsMode();

    String getMinSupportedSBrowserVersion();

    OAuthButtonAppearance getOAuthButtonAppearance();

    boolean isDataAttributesExtractionEnabled();

    boolean isPersonalDataProcessingDenialVisible();

    boolean isSendHttpRequestAnalyticWithFilterEnabled();

    /**
     * Both permissions are sets of ViewType, so each view kind appears at most once per
     * permission. A view kind can be allowed for assigning a category but not for changing an
     * existing one, or the reverse.
     */
    interface CategoryChangeBehavior {
        enum ViewType {
            PLATE, DOTS
        }

        Set<ViewType> getAssignCategoryAllowViews();

        Set<ViewType> getChangeExistingCategoryAllowViews();

        boolean isAllowFilterCreation();

    }

    interface OAuthButtonAppearance {
        boolean isShowUserInfoMultipleAccs();
        boolean isShowEmail();
    }

    enum AdsManagement {
        NONE,
        CAN_DISABLE,
        CAN_BUY_SUBSCRIPTION
    }

    boolean isUsingJsCalculatedHeight();

    long getServerQuotationTrashold();

    long getIssueTime();

    Collection<Plate> getPlates();

    boolean isMovePushSupported();

    boolean isPushActionIconAllowed();

    boolean isPushMarkReadSingleAllowed();

    public List<ConfiguredPushType> getPushTypes();

    boolean isFirebasePerformanceAvailable();

    boolean isCloudUploadEnabled();

    boolean isRealSelectAllEnabled();

    boolean isRealSelectAllEnabledInTrash();

    boolean isWebViewMixedSourcesEnabled();

    /**
     * Immutable record of how a promoted feature is highlighted: its name, whether the settings
     * button and the toolbar counter are highlighted, and optionally which settings entry to
     * target.
     */
    class PromoHighlightInfo {
        private final String mFeatureName;
        private final boolean mShouldHighlightSettingsButton;
        private final boolean mShouldHighlightToolbarCounter;
        /**
         * Null when no entry is targeted. mShouldScrollToItem is stored independently of this
         * field, so a caller that scrolls must check this for null first.
         */
        @Nullable
        private final SettingsItem mSettingsItem;
        private final boolean mShouldScrollToItem;

        public PromoHighlightInfo(@NonNull String featureName,
                                  boolean shouldHighlightSettingsButton,
                                  boolean shouldHighlightToolbarCounter, @Nullable SettingsItem settingsItem,
                                  boolean shouldScrollToItem) {
            mFeatureName = featureName;
            mShouldHighlightSettingsButton = shouldHighlightSettingsButton;
            mShouldHighlightToolbarCounter = shouldHighlightToolbarCounter;
            mSettingsItem = settingsItem;
            mShouldScrollToItem = shouldScrollToItem;
        }

        @NonNull
        public String getFeatureName() {
            return mFeatureName;
        }

        public boolean shouldHighlightSettingsButton() {
            return mShouldHighlightSettingsButton;
        }

        public boolean shouldHighlightToolbarCounter() {
            return mShouldHighlightToolbarCounter;
        }

        @Nullable
        public SettingsItem getSettingsItem() {
            return mSettingsItem;
        }

        public boolean shouldScrollToItem() {
            return mShouldScrollToItem;
        }
    }

    PromoHighlightInfo getPromoHighlightInfo();

    /**
     * Locates a settings entry by category plus option; both are marked non-null, but the
     * constructor does not check them.
     */
    class SettingsItem {

        private final String mCategory;
        private final String mOption;

        public SettingsItem(@NonNull String category, @NonNull String option) {
            mCategory = category;
            mOption = option;
        }

        @NonNull
        public String getCategory() {
            return mCategory;
        }

        @NonNull
        public String getOption() {
            return mOption;
        }
    }

    /**
     * Holds a fixed background and foreground color as ints. The constructor takes the background
     * first, so swapped arguments silently swap the colors.
     */
    class MetaThreadColors {

        private final int mBackgroundColor;
        private final int mForegroundColor;

        public MetaThreadColors(int backgroundColor, int foregroundColor) {
            mBackgroundColor = backgroundColor;
            mForegroundColor = foregroundColor;
        }

        public int getBackgroundColor() {
            return mBackgroundColor;
        }

        public int getForegroundColor() {
            return mForegroundColor;
        }
    }

    /**
     * The only mutable holder here. It has no constructor arguments, so all three colors start
     * null and stay null until a setter is called. Callers must null-check each Integer before
     * unboxing it into an int color.
     */
    class MassOperationsToolbarColors {
        private Integer mBackgroundColor;
        private Integer mButtonColor;
        private Integer mInactiveTextColor;

        public Integer getBackgroundColor() {
            return mBackgroundColor;
        }

        public void setBackgroundColor(Integer backgroundColor) {
            mBackgroundColor = backgroundColor;
        }

        public Integer getButtonColor() {
            return mButtonColor;
        }

        public void setButtonColor(Integer buttonColor) {
            mButtonColor = buttonColor;
        }

        public Integer getInactiveTextColor() {
            return mInactiveTextColor;
        }

        public void setInactiveTextColor(Integer inactiveTextColor) {
            mInactiveTextColor = inactiveTextColor;
        }
    }

    /**
     * Bundles the enable flag with two URL strings; the constructor validates none of them, so a
     * null passed in comes back out unchanged.
     */
    class ClickerSettings {
        private final boolean mIsEnabled;
        private final String mLinksUrl;
        private final String mApiUrl;

        public ClickerSettings(boolean isEnabled, String linksUrl, String apiUrl) {
            mIsEnabled = isEnabled;
            mLinksUrl = linksUrl;
            mApiUrl = apiUrl;
        }

        public boolean isEnabled() {
            return mIsEnabled;
        }

        public String getLinksUrl() {
            return mLinksUrl;
        }

        public String getApiUrl() {
            return mApiUrl;
        }
    }

    /**
     * Pairs the two-step authentication switch with the login button position; the position is
     * stored even when the switch is off.
     */
    class TwoStepAuth {
        private final boolean mEnabled;
        private final LoginButtonPosition mLoginButtonPosition;

        public TwoStepAuth(boolean enabled, LoginButtonPosition loginButtonPosition) {
            mEnabled = enabled;
            mLoginButtonPosition = loginButtonPosition;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        public LoginButtonPosition getLoginButtonPosition() {
            return mLoginButtonPosition;
        }

        public enum LoginButtonPosition {
            TOP, BOTTOM
        }
    }

    /**
     * Describes one mass-operation toolbar as a single main operation plus an overflow list.
     */
    class MassOperationToolBarConfiguration {
        private final MassOperation mMainOperation;
        private final List<MassOperation> mOverflow;

        public MassOperationToolBarConfiguration(MassOperation mainOperation,
                                                 @NonNull List<MassOperation> overflow) {
            mMainOperation = mainOperation;
            // The unmodifiable view stops callers from editing the overflow. It wraps rather than
            // copies, so later changes the creator makes to the passed list still show through. A
            // null list throws NullPointerException here.
            mOverflow = Collections.unmodifiableList(overflow);
        }

        public MassOperation getMainOperation() {
            return mMainOperation;
        }

        public List<MassOperation> getOverflowOperations() {
            return mOverflow;
        }
    }

    enum MassOperation {
        MARK_ALL_READ,
        EDIT,
        SELECT_ALL,
        DELETE_ALL,
        JUST_TEXT,
        MUTE_UNMUTE_NOTIFICATIONS,
        MUTE_NOTIFICATIONS,
        UNMUTE_NOTIFICATIONS;

        /**
         * Upper-cases with Locale.ENGLISH so that locale-specific case rules cannot change the
         * letters; for example, "mark_all_read" becomes MARK_ALL_READ. An unknown name makes
         * valueOf throw IllegalArgumentException, and a null value throws NullPointerException.
         */
        public static MassOperation from(@NonNull String value) {
            return MassOperation.valueOf(value.toUpperCase(Locale.ENGLISH));
        }
    }

    public enum MetaThreadStatus {
        FORCE_ENABLED,
        FORCE_DISABLED,
        USE_UI_FLAG
    }

    interface QuickActionsTutorial {
        public boolean isEnabled();

        public enum DesignName {
            MIDDLE_SWIPE_WITH_BACKGROUND,
            MIDDLE_SWIPE_WITHOUT_BACKGROUND,
            SMALL_SWIPE_WITH_BACKGROUND
        }

        public DesignName getDesignName();

        public int getStartCounter();
    }

    interface Schedule {
        long getDelay();

        boolean isEnabled();

        String getDefaultTab();
    }

    interface AppSettingsSyncIntervals {

        int getFiltersInterval();
        int getHelpersInterval();
        int getMetaThreadInterval();
        int getMailCheckInterval();
    }

    boolean isMetaThreadDomainsSubjectEnabled();

    boolean isMetaThreadBoldDomainsEnabled();

    boolean isMsgBodyAdBlockEnabled();

    boolean isMetaThreadsActionsUndoEnabled();

    boolean isCounterBadgeEnabled();

    /**
     * Returned as compiled Pattern objects, so callers match directly without compiling on each
     * use.
     */
    Pattern getSecuritySettingsDomains();

    Pattern getExistingLoginSuppressedOauth();

    Pattern getNewLoginSuppressedOauth();

    enum EditModeTutorialListType {
        PULSAR,
        ICON,
    }

    interface EditModeTutorialList {

        EditModeTutorialListType getEditModeTutorialAnimationType();
    }

    interface EditModeTutorialSlide {
        boolean isCloseOnClickEverywhereInEditModeTutorialSlide();

        boolean isAddCloseOnEditModeTutorialSlide();

        boolean isAddPulsarOnEditModeTutorialSlide();
    }

    enum EditModeTutorialType {
        SLIDE,
        LIST
    }

    interface EditModeTutorial {
        EditModeTutorialType getEditModeTutorialType();

        int getLaunchesBeforeFirstShowing();

        int getLaunchesWithoutUserInteractionBeforeFirstShowing();

        int getLaunchesBeforeSecondShowing();

        int getLaunchesWithoutUserInteractionBeforeSecondShowing();

        boolean isEnabled();

        EditModeTutorialSlide getSlideConfiguration();

        EditModeTutorialList getListConfiguration();
    }

    Set<String> getEnabledAssertionsSet();

    String getSecuritySettingsUrl();

    DKIMWarning getDkimWarning();

    String getDkimMoreUrl();

    boolean isShrinkEnabled();

    Collection<SoundKey> getEnabledSounds();

    boolean hasEnabledSounds();

    int getShrinkSoftModePeriodInDays();

    int getShrinkAttachmentsLimitSizeMb();

    int getPrefetchAttachmentsLimitSizeMb();

    boolean isCheckFacebookInstalled();

    boolean isCodeAuthEnabled();

    String getCodeAuthUrl();

    enum DKIMWarning {
        OFF, FAIL_ONLY, NOT_PASS
    }

    /**
     * Each constant carries the lower-case key string that names it in configuration data.
     */
    enum SoundKey {
        ERROR("error"),
        SEND("send"),
        SPAM("spam"),
        REMOVE("remove"),
        SELECT("select");

        private final String mJsonKey;

        SoundKey(String jsonKey) {
            mJsonKey = jsonKey;
        }

        public String getKey() {
            return mJsonKey;
        }

        /**
         * Scans the five constants with an exact, case-sensitive comparison. For example, "send"
         * gives SEND, while "Send" or an unknown key gives null, so callers must drop null
         * results. A null argument also gives null, because equals(null) is false for every
         * constant.
         */
        @Nullable
        public static SoundKey findByKey(@NonNull String keyName) {
            for (SoundKey soundType : SoundKey.values()) {
                if (soundType.getKey().equals(keyName)) {
                    return soundType;
                }
            }
            return null;
        }
    }

    boolean isTrustedUrlsLoadingViewEnabled();

    long getOutDatePeriod();

    AppSettings getDtoConfiguration();

    boolean isBatchPrefetchMetaThreadsEnabled();

    boolean isResourcesOverridden();

    List<String> getAdDomains();

    List<Distributor> getAllDistributors();

    Map<String, String> getSegments();

    /**
     * Values are already compiled patterns, keyed by string, so each key maps to at most one
     * pattern.
     */
    Map<String, Pattern> getTrustedUrls();

    MetaThreadStatus getMetaThreadStatusForAccount(@NonNull String accountName);

    AdsManagement getAllowedAdsManagement();

    String getPrivacyPolicyUrl();

    boolean isSmartLockEnabled();

    boolean isAccountManagerEnabled();

    List<v> getStickers();

    boolean isSmartReplyEnabled();

    NotificationSmartReplies getNotificationSmartRepliesSettings();

    boolean shouldShowCalendarThumbnailInHtml();

    List<AppWallSection> getAppWallSections();

    /**
     * Each android.util.Pair couples a ConfigurationType (first) with its NamedSettings (second);
     * the list may hold several pairs of the same type.
     */
    List<Pair<ConfigurationType, NamedSettings>> getConfigurations();

    boolean isLightModeEnabled();

    String getOmicronConfigHash();

    String getOmicronConfigVersion();

    int getDrawerScrollAngle();

    String getCleanMasterUrl();

    Collection<DrawableResEntry> getDrawables();

    boolean shouldShowRemoveDialogFromMailView();

    String getRestoreAccessUrl();

    Collection<StringResEntry> getStrings();

    boolean isNotificationFilterEnabled();

    boolean isLibverifyEnabled();

    /**
     * Keyed by BarPlace, so each bar place has at most one ordering.
     */
    Map<BarPlace, BarActionsOrder> getBarActionsOrder();

    boolean isRemoveAfterSpamEnabled();

    boolean isRemoveAfterSpamNewslettersOnly();

    boolean isRemoveAfterSpamGrantedByDefault();

    String getBehaviorName();

    boolean isBetaStateEnabled();

    boolean isAutoBlockQuoteEnabled();

    boolean isUserDataRefreshEnabled();

    boolean shouldRequestPhonePermissions();

    String toJson();

    List<ManufacturerItem> getNotificationSettingsManufacturerList();

    IntTriple getBandwidthConstants();

    /**
     * Splits toolbar actions into three groups: always shown, shown if there is room, and always
     * hidden.
     */
    class BarActionsOrder {
        @NonNull
        private final List<ActionMenu.Action> mAlwaysShown;
        @NonNull
        private final List<ActionMenu.Action> mIfRoom;
        @NonNull
        private final List<ActionMenu.Action> mAlwaysHidden;

        public BarActionsOrder(@NonNull List<ActionMenu.Action> alwaysShown,
                               @NonNull List<ActionMenu.Action> ifRoom,
                               @NonNull List<ActionMenu.Action> alwaysHidden) {
            // The lists are stored as passed, with no copy or wrapper, so later changes by the
            // creator or by any caller are visible to every holder of this object.
            mAlwaysShown = alwaysShown;
            mIfRoom = ifRoom;
            mAlwaysHidden = alwaysHidden;
        }

        @NonNull
        public List<ActionMenu.Action> getAlwaysShown() {
            return mAlwaysShown;
        }

        @NonNull
        public List<ActionMenu.Action> getIfRoom() {
            return mIfRoom;
        }

        @NonNull
        public List<ActionMenu.Action> getAlwaysHidden() {
            return mAlwaysHidden;
        }
    }

    /**
     * Smart-reply settings for notifications: the action type, an enable flag that isEnabled
     * refines further, a mark-read switch, and request and send timing values.
     */
    class NotificationSmartReplies {
        @NonNull
        private final ActionType mActionType;
        private final boolean mIsEnabled;
        private final boolean mShouldMarkRead;
        private final int mRequestDelaySeconds;
        private final int mRequestAmountLimit;
        private final long mSendDelay;

        public NotificationSmartReplies(@NonNull ActionType actionType,
                                        boolean isEnabled,
                                        boolean shouldMarkRead,
                                        int requestDelaySeconds,
                                        int requestAmountLimit,
                                        long sendDelay) {
            mActionType = actionType;
            mIsEnabled = isEnabled;
            mShouldMarkRead = shouldMarkRead;
            mRequestDelaySeconds = requestDelaySeconds;
            mRequestAmountLimit = requestAmountLimit;
            mSendDelay = sendDelay;
        }

        @NonNull
        public ActionType getActionType() {
            return mActionType;
        }

        /**
         * Returns true only when the stored flag is set, the device runs API 28 (P) or newer, and
         * the first push type whose name equals the single-message configuration name lists the
         * reply action. For example, the flag on API 29 with such a push gives true, but the same
         * push on API 27 gives false. An empty list also gives false.
         */
        public boolean isEnabled(@NonNull List<ConfiguredPushType> pushes) {
            // The flag and the version are checked first, so the push list is never scanned when
            // either check already rules the feature out.
            if (!mIsEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return false;
            }
            for (ConfiguredPushType push : pushes) {
                if (NotificationUpdater.PushMessageType.SINGLE_MESSAGE.getConfigurationName().
                        equals(push.getName())) {
                    // Returns from the first matching entry whatever its actions, so a later entry
                    // with the same name cannot change the result.
                    return push.getActions().contains(NotificationUpdater.PushAction.REPLY.getConfigurationName());
                }
            }
            return false;
        }

        public boolean isShouldMarkRead() {
            return mShouldMarkRead;
        }

        public int getRequestDelaySeconds() {
            return mRequestDelaySeconds;
        }

        public int getRequestAmountLimit() {
            return mRequestAmountLimit;
        }

        public long getSendDelay() {
            return mSendDelay;
        }

        public enum ActionType {
            EDIT("edit"),
            SEND("send");

            public final String mConfigName;

            ActionType(String configName) {
                mConfigName = configName;
            }

            /**
             * Lower-cases the name with Locale.ENGLISH before comparing, so "SEND" and "send" both
             * give SEND. Any other value is logged and falls back to EDIT instead of throwing. A
             * null name throws NullPointerException at toLowerCase.
             */
            public static ActionType forName(String name) {
                for (ActionType type : values()) {
                    if (type.mConfigName.equals(name.toLowerCase(Locale.ENGLISH))) {
                        return type;
                    }
                }
                // Attaching an exception records a stack trace for the unresolved name, while the
                // method still returns a usable constant.
                Log.e(Configuration.class.getName(), "Failed to resolve enum",
                        new IllegalArgumentException("No type for name = " + name));
                return EDIT;
            }
        }
    }

    /**
     * The name and the resource id string may both be null; the slot is a plain int with no range
     * check.
     */
    class AppWallSection {
        @Nullable
        private final String mName;
        @Nullable
        private final String mResId;
        private final int mSlot;

        public AppWallSection(@Nullable String name, @Nullable String resId, int slot) {
            mName = name;
            mResId = resId;
            mSlot = slot;
        }

        @Nullable
        public String getName() {
            return mName;
        }

        @Nullable
        public String getResId() {
            return mResId;
        }

        public int getSlot() {
            return mSlot;
        }
    }

    /**
     * The name is lower-cased with Locale.ENGLISH at construction, so "MAKER" and "maker" produce
     * equal items that collapse to one entry in a set. A null name throws NullPointerException.
     */
    class ManufacturerItem {
        private final String mName;

        public ManufacturerItem(@NonNull String name) {
            mName = name.toLowerCase(Locale.ENGLISH);
        }

        @NonNull
        public String getName() {
            return mName;
        }

        /**
         * Compares by exact class and by the lower-cased name, so a subclass instance never equals
         * a ManufacturerItem. hashCode hashes the same field, which keeps the two methods
         * consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ManufacturerItem that = (ManufacturerItem) o;
            return Objects.equals(mName, that.mName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mName);
        }
    }
}
