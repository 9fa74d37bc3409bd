/*
 * Wraps another Configuration and answers each interface method, forwarding most calls unchanged
 * and replacing a few results for testing builds. Some overrides are read from the default
 * SharedPreferences on every call, so a changed setting takes effect on the next call without
 * rebuilding the wrapper. Others are fixed: an extra assertion name, an extra trusted-URL entry,
 * and crash-report logging switched on. The static isTornadoTransportForced helper reads the same
 * preferences and also drives getNewApiConfig. getOriginalConfiguration hands back the wrapped
 * instance for callers that need values without these overrides. The only state is the wrapped
 * configuration and an application context, both set once in the constructor, so no call order is
 * needed after construction.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import github.ankushsachdeva.emojicon.v;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import ru.pelraro.IntTriple;
import ru.pelraro.config.NoOpConfigErrorReporter;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.NamedSettings;
import ru.pelraro.config.dto.StickerSetMapper;
import ru.pelraro.config.ConfiguredPushType;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailapp.AppSettings;
import ru.pelraro.mailbox.content.impl.HttpTransportComposite;
import ru.pelraro.mailbox.content.plates.ShowRule;
import ru.pelraro.presentation.Plate;

/**
 * Decorator over Configuration. Its only instance state is set once in the constructor and never
 * reassigned, so its overrides depend only on the wrapped object and on the current contents of
 * the default SharedPreferences.
 */
public class TestingOverrideConfigurationWrapper implements Configuration {

    //region Constants 

    private Configuration mWrappedConfiguration;
    /**
     * Every preference read in this class goes through this context, including the one made via
     * isTornadoTransportForced from getNewApiConfig.
     */
    private Context mContext;

    /**
     * Preference key read by useMockStickers. When the key is absent the real stickers from the
     * wrapped configuration are used.
     */
    public static final String KEY_PREF_MOCK_STICKERS = "use_mock_stickers";
    /**
     * Preference key read by isMoneyTransferEnabled. Unlike the sticker key, a stored value here
     * wins in both directions, false as well as true.
     */
    public static final String KEY_PREF_MONEY_SEND_ENABLED = "money_send";

    //endregion

    public TestingOverrideConfigurationWrapper(Configuration wrappedConfiguration, Context context) {
        // The wrapped configuration must be non-null. It is stored as given, so a null would only
        // show up as a NullPointerException on the first forwarded call.
        mWrappedConfiguration = wrappedConfiguration;
        // The application context is kept instead of the passed one, so the wrapper does not hold
        // on to a shorter-lived context such as an Activity. A null context fails here at once.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns the exact object passed to the constructor. Values read through it skip every
     * override in this class, for example the extra "test" assertion and the preference-driven
     * flags.
     */
    public Configuration getOriginalConfiguration() {
        return mWrappedConfiguration;
    }

    //region Configuration implementation

    @Override
    public String getOmicronConfigVersion() {
        // Like most members below, this one forwards to the wrapped configuration and returns its
        // result unmodified. Only the methods with their own comments change anything.
        return mWrappedConfiguration.getOmicronConfigVersion();
    }

    @Override
    public String getOmicronConfigHash() {
        return mWrappedConfiguration.getOmicronConfigHash();
    }

    @Override
    public String getSegment() {
        return mWrappedConfiguration.getSegment();
    }

    @Override
    public boolean isSmartLockEnabled() {
        return mWrappedConfiguration.isSmartLockEnabled();
    }

    @Override
    public boolean isAccountManagerEnabled() {
        return mWrappedConfiguration.isAccountManagerEnabled();
    }

    @Override
    public boolean isLightModeEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The preference can only switch light mode on, never off. If
        // "light_mode_enabled_override" is true, the wrapped value is not even read because of
        // short-circuiting. If it is false or missing, the wrapped value decides.
        return sharedPreferences.getBoolean("light_mode_enabled_override", false) || mWrappedConfiguration.isLightModeEnabled();
    }

    @Override
    public List<String> getDomainsForSignInSuggests() {
        return mWrappedConfiguration.getDomainsForSignInSuggests();
    }

    @Override
    public List<String> getAccountManagerTypesForSignInSuggests() {
        return mWrappedConfiguration.getAccountManagerTypesForSignInSuggests();
    }

    @Override
    public int getLocalPushesFetchPeriodSeconds() {
        // A positive result counts as an override; zero or a negative value means no override is
        // set.
        int localPushPeriodSecondsOverride = SettingsActivity.getLocalPushesFetchPeriodOverride(mContext);
        // Worked case: an override of 300 returns 300 whatever the wrapped period is. An override
        // of 0 falls through to the wrapped period, so a configured 900 stays 900.
        return localPushPeriodSecondsOverride > 0 ? localPushPeriodSecondsOverride : mWrappedConfiguration.getLocalPushesFetchPeriodSeconds();
    }

    @Override
    public boolean isUnsubscribeEnabled() {
        return mWrappedConfiguration.isUnsubscribeEnabled();
    }

    @Override
    public boolean isCounterBadgeEnabled() {
        return mWrappedConfiguration.isCounterBadgeEnabled();
    }

    @Override
    public boolean isCheckFacebookInstalled() {
        return mWrappedConfiguration.isCheckFacebookInstalled();
    }

    @Override
    public boolean isSanitizeHtmlContentEnabled() {
        return mWrappedConfiguration.isSanitizeHtmlContentEnabled();
    }

    @Override
    public boolean isAddContactFooterEnabled() {
        return mWrappedConfiguration.isAddContactFooterEnabled();
    }

    @Override
    public boolean isDataAttributesExtractionEnabled() {
        return mWrappedConfiguration.isDataAttributesExtractionEnabled();
    }

    @NonNull
    @Override
    public Collection<String> getNewApiConfig() {
        // When the force_new_send_api preference is true, the wrapped list is ignored and the two
        // names in API_REQUESTS are returned. Arrays.asList gives a fixed-size list backed by that
        // shared static array, so callers must not add or remove elements. When the preference is
        // false or missing, the wrapped collection is returned as is.
        return isTornadoTransportForced(mContext) ? Arrays.asList(API_REQUESTS) : mWrappedConfiguration.getNewApiConfig();
    }

    @Override
    public MailItemTransactionCategory[] getTransactionCategoriesForSearch() {
        return mWrappedConfiguration.getTransactionCategoriesForSearch();
    }

    @Override
    public Collection<Plate> getPlates() {
        return mWrappedConfiguration.getPlates();
    }

    @Override
    public Collection<StringResEntry> getStrings() {
        return mWrappedConfiguration.getStrings();
    }

    @Override
    public Collection<DrawableResEntry> getDrawables() {
        return mWrappedConfiguration.getDrawables();
    }

    @Override
    public boolean isLibverifyEnabled() {
        return mWrappedConfiguration.isLibverifyEnabled();
    }

    @Override
    public AdsManagement getAllowedAdsManagement() {
        return mWrappedConfiguration.getAllowedAdsManagement();
    }

    @Override
    public String getBehaviorName() {
        return mWrappedConfiguration.getBehaviorName();
    }

    @Override
    public int getConnectionSamplingPeriodSeconds() {
        return mWrappedConfiguration.getConnectionSamplingPeriodSeconds();
    }

    @Override
    public IntTriple getBandwidthConstants() {
        return mWrappedConfiguration.getBandwidthConstants();
    }

    @Override
    public boolean isMsgBodyAdBlockEnabled() {
        return mWrappedConfiguration.isMsgBodyAdBlockEnabled();
    }

    @Override
    public boolean isUserDataRefreshEnabled() {
        return mWrappedConfiguration.isUserDataRefreshEnabled();
    }

    @Override
    public Schedule getSchedule() {
        return mWrappedConfiguration.getSchedule();
    }

    @Override
    public Set<String> getEnabledAssertionsSet() {
        // The wrapped set is copied into a new HashSet before the addition, so the set returned by
        // the wrapped configuration is not modified here. The wrapped set must be non-null, or the
        // HashSet constructor throws NullPointerException.
        Set<String> result = new HashSet<>(mWrappedConfiguration.getEnabledAssertionsSet());
        // If the wrapped set already contains "test", the set is unchanged because duplicates
        // collapse. Otherwise the result has exactly one more element than the wrapped set.
        result.add("test");
        return result;
    }

    @Override
    public List<Configuration.ManufacturerItem> getNotificationSettingsManufacturerList() {
        return mWrappedConfiguration.getNotificationSettingsManufacturerList();
    }

    @Override
    public Map<String, Pattern> getTrustedUrls() {
        // Unlike getEnabledAssertionsSet, this works on the map returned by the wrapped
        // configuration itself rather than on a copy. The put needs that map to accept
        // modification.
        Map<String, Pattern> trustedUrls = mWrappedConfiguration.getTrustedUrls();
        // put replaces any entry already stored under "FinePayments". The pattern is compiled anew
        // on every call.
        trustedUrls.put("FinePayments", Pattern.compile("https://r\\.portal\\.example/.*/fines\\.portal\\.example"));
        return trustedUrls;
    }

    @Override
    public boolean isTrustedUrlsLoadingViewEnabled() {
        return mWrappedConfiguration.isTrustedUrlsLoadingViewEnabled();
    }

    @Override
    public boolean isShrinkEnabled() {
        return mWrappedConfiguration.isShrinkEnabled();
    }

    @Override
    public String getMinSupportedSBrowserVersion() {
        return mWrappedConfiguration.getMinSupportedSBrowserVersion();
    }

    @Override
    public boolean isCloudUploadEnabled() {
        return mWrappedConfiguration.isCloudUploadEnabled();
    }

    @Override
    public boolean isMoneyTransferEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The wrapped value only serves as the default for a missing key. Worked cases: no key and
        // wrapped true gives true; stored false and wrapped true gives false; stored true and
        // wrapped false gives true.
        return sharedPreferences.getBoolean(KEY_PREF_MONEY_SEND_ENABLED, mWrappedConfiguration.isMoneyTransferEnabled());
    }

    @Override
    public boolean isRealSelectAllEnabled() {
        return mWrappedConfiguration.isRealSelectAllEnabled();
    }

    @Override
    public boolean isRealSelectAllEnabledInTrash() {
        return mWrappedConfiguration.isRealSelectAllEnabledInTrash();
    }

    @Override
    public List<v> getStickers() {
        // With mock stickers on, every call builds a new list by mapping the predefined sticker
        // sets through a fresh StickerSetMapper. A NoOpConfigErrorReporter is passed as the error
        // reporter for that load. With the flag off, the wrapped stickers are returned unchanged.
        return useMockStickers()
                ? new StickerSetMapper().mapStickerSets(PredefinedStickers.getStickers(new NoOpConfigErrorReporter()))
                : mWrappedConfiguration.getStickers();
    }

    /**
     * Reads the preference on every call instead of caching it, so toggling the setting switches
     * getStickers between mock and real sets on its next call.
     */
    private boolean useMockStickers() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing key means false, which keeps the real stickers.
        return sharedPreferences.getBoolean(KEY_PREF_MOCK_STICKERS, false);
    }

    @Override
    public DKIMWarning getDkimWarning() {
        return mWrappedConfiguration.getDkimWarning();
    }

    @Override
    public String getDkimMoreUrl() {
        return mWrappedConfiguration.getDkimMoreUrl();
    }

    @Override
    public Collection<SoundKey> getEnabledSounds() {
        return mWrappedConfiguration.getEnabledSounds();
    }

    @Override
    public boolean hasEnabledSounds() {
        return mWrappedConfiguration.hasEnabledSounds();
    }

    @Override
    public int getDrawerScrollAngle() {
        return mWrappedConfiguration.getDrawerScrollAngle();
    }

    @Override
    public boolean isPersonalDataProcessingDenialVisible() {
        return mWrappedConfiguration.isPersonalDataProcessingDenialVisible();
    }

    @Override
    public boolean isFirebasePerformanceAvailable() {
        return mWrappedConfiguration.isFirebasePerformanceAvailable();
    }

    @Override
    public OAuthButtonAppearance getOAuthButtonAppearance() {
        return mWrappedConfiguration.getOAuthButtonAppearance();
    }

    @Override
    public long getOutDatePeriod() {
        return mWrappedConfiguration.getOutDatePeriod();
    }

    /**
     * Forwarded as is. The issue time and getOutDatePeriod describe the wrapped configuration, not
     * any of the overrides applied here.
     */
    @Override
    public long getIssueTime() {
        return mWrappedConfiguration.getIssueTime();
    }

    @Override
    public String toJson() {
        // The JSON is produced entirely by the wrapped configuration, and this method adds nothing
        // of its own to it.
        return mWrappedConfiguration.toJson();
    }

    @Override
    public boolean isWebViewMixedSourcesEnabled() {
        return mWrappedConfiguration.isWebViewMixedSourcesEnabled();
    }

    @Override
    public List<String> getSubscriptionList() {
        return mWrappedConfiguration.getSubscriptionList();
    }

    @Override
    public List<Distributor> getAllDistributors() {
        return mWrappedConfiguration.getAllDistributors();
    }

    @Override
    public int getShrinkAttachmentsLimitSizeMb() {
        return mWrappedConfiguration.getShrinkAttachmentsLimitSizeMb();
    }

    @Override
    public int getPrefetchAttachmentsLimitSizeMb() {
        return mWrappedConfiguration.getPrefetchAttachmentsLimitSizeMb();
    }

    @Override
    public int getShrinkSoftModePeriodInDays() {
        return mWrappedConfiguration.getShrinkSoftModePeriodInDays();
    }

    @Override
    public boolean isAutoBlockQuoteEnabled() {
        return mWrappedConfiguration.isAutoBlockQuoteEnabled();
    }

    @Override
    public long getServerQuotationTrashold() {
        return mWrappedConfiguration.getServerQuotationTrashold();
    }

    @Override
    public boolean shouldShowCalendarThumbnailInHtml() {
        return mWrappedConfiguration.shouldShowCalendarThumbnailInHtml();
    }

    @Override
    public boolean shouldRequestPhonePermissions() {
        return mWrappedConfiguration.shouldRequestPhonePermissions();
    }

    @Override
    public PromoHighlightInfo getPromoHighlightInfo() {
        return mWrappedConfiguration.getPromoHighlightInfo();
    }

    @Override
    public QuickActionsTutorial getQuickActionsTutorial() {
        return mWrappedConfiguration.getQuickActionsTutorial();
    }

    @Override
    public AppSettingsSyncIntervals getAppSettingsSyncIntervals() {
        return mWrappedConfiguration.getAppSettingsSyncIntervals();
    }

    @Override
    public boolean isSendHttpRequestAnalyticWithFilterEnabled() {
        return mWrappedConfiguration.isSendHttpRequestAnalyticWithFilterEnabled();
    }

    @Override
    public boolean isNotificationFilterEnabled() {
        return mWrappedConfiguration.isNotificationFilterEnabled();
    }

    @Override
    public boolean isSmartReplyEnabled() {
        return mWrappedConfiguration.isSmartReplyEnabled();
    }

    @Override
    public String getProvidersInfo() {
        return mWrappedConfiguration.getProvidersInfo();
    }

    @Nullable
    @Override
    public MetaThreadColors getColorsForMetaThread(long folderId) {
        // Passes through a null result unchanged, which is what the Nullable annotation on this
        // override allows.
        return mWrappedConfiguration.getColorsForMetaThread(folderId);
    }

    @Override
    public MetaThreadStatus getMetaThreadStatusForAccount(@NonNull String account) {
        // The account is forwarded as received. The NonNull annotation states the contract, but no
        // check happens here.
        return mWrappedConfiguration.getMetaThreadStatusForAccount(account);
    }

    @Override
    public List<Long> getMetaThreadsFolderId() {
        return mWrappedConfiguration.getMetaThreadsFolderId();
    }

    @Override
    public boolean isMetaThreadDomainsSubjectEnabled() {
        return mWrappedConfiguration.isMetaThreadDomainsSubjectEnabled();
    }

    @Override
    public boolean isMetaThreadsNewCounterEnabled() {
        return mWrappedConfiguration.isMetaThreadsNewCounterEnabled();
    }

    @Override
    public EditModeTutorial getEditModeTutorial() {
        return mWrappedConfiguration.getEditModeTutorial();
    }

    @Override
    public boolean isMetaThreadBoldDomainsEnabled() {
        return mWrappedConfiguration.isMetaThreadBoldDomainsEnabled();
    }

    @Override
    public boolean isMassOperationsEnabled() {
        return mWrappedConfiguration.isMassOperationsEnabled();
    }

    @Override
    public MassOperationToolBarConfiguration getMassOpConfigWithUnread() {
        return mWrappedConfiguration.getMassOpConfigWithUnread();
    }

    @Override
    public MassOperationToolBarConfiguration getMassOpConfigWithoutUnread() {
        return mWrappedConfiguration.getMassOpConfigWithoutUnread();
    }

    @Override
    public List<Long> getMassOpFolders() {
        return mWrappedConfiguration.getMassOpFolders();
    }

    @Nullable
    @Override
    public Date getLicenseAgreementDate() {
        // Forwarded as is, and it may be null per the annotation.
        return mWrappedConfiguration.getLicenseAgreementDate();
    }

    @Override
    public String getTermsOfUseUrl() {
        return mWrappedConfiguration.getTermsOfUseUrl();
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return mWrappedConfiguration.getPrivacyPolicyUrl();
    }

    @Override
    public String getLicenseChangesHighLevelSummaryUrl() {
        return mWrappedConfiguration.getLicenseChangesHighLevelSummaryUrl();
    }

    @Override
    public long getSendingEmailOutdatePeriodInSeconds() {
        return mWrappedConfiguration.getSendingEmailOutdatePeriodInSeconds();
    }

    @Override
    public List<String> getAdDomains() {
        return mWrappedConfiguration.getAdDomains();
    }

    @Override
    public List<String> getLiberoDomains() {
        return mWrappedConfiguration.getLiberoDomains();
    }

    @Override
    public List<String> getVirgilioDomains() {
        return mWrappedConfiguration.getVirgilioDomains();
    }

    @Override
    public boolean isRemoveAfterSpamEnabled() {
        return mWrappedConfiguration.isRemoveAfterSpamEnabled();
    }

    @Override
    public boolean isRemoveAfterSpamGrantedByDefault() {
        return mWrappedConfiguration.isRemoveAfterSpamGrantedByDefault();
    }

    @Override
    public boolean isRemoveAfterSpamNewslettersOnly() {
        return mWrappedConfiguration.isRemoveAfterSpamNewslettersOnly();
    }

    @Override
    public List<Pair<ConfigurationType, NamedSettings>> getConfigurations() {
        return mWrappedConfiguration.getConfigurations();
    }

    @Override
    public List<ConfiguredPushType> getPushTypes() {
        return mWrappedConfiguration.getPushTypes();
    }

    @Override
    public MassOperationsToolbarColors getMassOperationsToolbarColors() {
        return mWrappedConfiguration.getMassOperationsToolbarColors();
    }

    @Override
    public Configuration.CategoryChangeBehavior getCategoryChangeBehavior() {
        return mWrappedConfiguration.getCategoryChangeBehavior();
    }

    /**
     * Ignores the wrapped value entirely. The other overrides fall back to the wrapped
     * configuration when no preference is set; this one does not.
     */
    @Override
    public boolean isLogsInCrashReportEnabled() {
        // Logs should always be included in crash report for testing config
        return true;
    }

    @Override
    public boolean isCodeAuthEnabled() {
        return mWrappedConfiguration.isCodeAuthEnabled();
    }

    @Override
    public String getCodeAuthUrl() {
        return mWrappedConfiguration.getCodeAuthUrl();
    }

    @Override
    public Pattern getSecuritySettingsDomains() {
        return mWrappedConfiguration.getSecuritySettingsDomains();
    }

    @Override
    public boolean isAnyFolderMassOperationsEnabled() {
        return mWrappedConfiguration.isAnyFolderMassOperationsEnabled();
    }

    @Override
    public MassOperationToolBarConfiguration getAnyFolderMassOpConfigWithUnread() {
        return mWrappedConfiguration.getAnyFolderMassOpConfigWithUnread();
    }

    @Override
    public MassOperationToolBarConfiguration getAnyFolderMassOpConfigWithoutUnread() {
        return mWrappedConfiguration.getAnyFolderMassOpConfigWithoutUnread();
    }

    @Override
    public MassOperationsToolbarColors getAnyFolderMassOperationsToolbarColors() {
        return mWrappedConfiguration.getAnyFolderMassOperationsToolbarColors();
    }

    @Override
    public boolean isSearchMassOperationsEnabled() {
        return mWrappedConfiguration.isSearchMassOperationsEnabled();
    }

    @Override
    public MassOperationToolBarConfiguration getSearchMassOpConfigWithUnread() {
        return mWrappedConfiguration.getSearchMassOpConfigWithUnread();
    }

    @Override
    public MassOperationToolBarConfiguration getSearchMassOpConfigWithoutUnread() {
        return mWrappedConfiguration.getSearchMassOpConfigWithoutUnread();
    }

    @Override
    public MassOperationsToolbarColors getSearchMassOperationsToolbarColors() {
        return mWrappedConfiguration.getSearchMassOperationsToolbarColors();
    }

    @Override
    public Map<String, String> getSegments() {
        return mWrappedConfiguration.getSegments();
    }

    @Override
    public boolean isDisableServiceWorker() {
        return mWrappedConfiguration.isDisableServiceWorker();
    }

    @Override
    public NotificationSmartReplies getNotificationSmartRepliesSettings() {
        return mWrappedConfiguration.getNotificationSmartRepliesSettings();
    }

    @Override
    public TwoStepAuth getTwoStepAuth() {
        return mWrappedConfiguration.getTwoStepAuth();
    }

    @Override
    public boolean isBatchPrefetchMetaThreadsEnabled() {
        return mWrappedConfiguration.isBatchPrefetchMetaThreadsEnabled();
    }

    @Override
    public ThreadViewActionMode getThreadViewActionsMode() {
        return mWrappedConfiguration.getThreadViewActionsMode();
    }

    @Override
    public Map<BarPlace, BarActionsOrder> getBarActionsOrder() {
        return mWrappedConfiguration.getBarActionsOrder();
    }

    @Override
    public boolean isMetaThreadsActionsUndoEnabled() {
        return mWrappedConfiguration.isMetaThreadsActionsUndoEnabled();
    }

    @Override
    public List<ShowRule> getNotificationPromoRules() {
        return mWrappedConfiguration.getNotificationPromoRules();
    }

    @Override
    public boolean isNotificationPromoEnabled() {
        return mWrappedConfiguration.isNotificationPromoEnabled();
    }

    @Override
    public boolean isCommonMailAdapterPreferred() {
        return mWrappedConfiguration.isCommonMailAdapterPreferred();
    }

    @Override
    public boolean isUsingJsCalculatedHeight() {
        return mWrappedConfiguration.isUsingJsCalculatedHeight();
    }

    @Override
    public boolean isSubmitFormEnabled() {
        return mWrappedConfiguration.isSubmitFormEnabled();
    }

    @Override
    public boolean isRecaptchaEnabled() {
        return mWrappedConfiguration.isRecaptchaEnabled();
    }

    @Override
    public boolean isRadarStatsEnabled() {
        return mWrappedConfiguration.isRadarStatsEnabled();
    }

    @Override
    public boolean isAllowedRegistrationWithoutPhone() {
        return mWrappedConfiguration.isAllowedRegistrationWithoutPhone();
    }

    @Override
    public String getSecuritySettingsUrl() {
        return mWrappedConfiguration.getSecuritySettingsUrl();
    }

    @Override
    public boolean isPushMarkReadSingleAllowed() {
        return mWrappedConfiguration.isPushMarkReadSingleAllowed();
    }

    @Override
    public boolean isPushActionIconAllowed() {
        return mWrappedConfiguration.isPushActionIconAllowed();
    }

    @Override
    public boolean isResourcesOverridden() {
        return mWrappedConfiguration.isResourcesOverridden();
    }

    @Override
    public boolean isBetaStateEnabled() {
        return mWrappedConfiguration.isBetaStateEnabled();
    }

    @Override
    public List<PayFromLetterPlate> getPayFromLetterPlates() {
        return mWrappedConfiguration.getPayFromLetterPlates();
    }

    @Override
    public String getCleanMasterUrl() {
        return mWrappedConfiguration.getCleanMasterUrl();
    }

    @Override
    public boolean isSafetyVerificationEnabled() {
        return mWrappedConfiguration.isSafetyVerificationEnabled();
    }

    @Override
    public boolean shouldShowRemoveDialogFromMailView() {
        return mWrappedConfiguration.shouldShowRemoveDialogFromMailView();
    }

    @Override
    public String getRestoreAccessUrl() {
        return mWrappedConfiguration.getRestoreAccessUrl();
    }

    @Override
    public List<AppWallSection> getAppWallSections() {
        return mWrappedConfiguration.getAppWallSections();
    }

    @Override
    public Pattern getExistingLoginSuppressedOauth() {
        return mWrappedConfiguration.getExistingLoginSuppressedOauth();
    }

    @Override
    public Pattern getNewLoginSuppressedOauth() {
        return mWrappedConfiguration.getNewLoginSuppressedOauth();
    }

    @Override
    public AppSettings getDtoConfiguration() {
        // The DTO comes straight from the wrapped configuration, and none of the overrides in this
        // class are applied to it.
        return mWrappedConfiguration.getDtoConfiguration();
    }

    @Override
    public boolean isMovePushSupported() {
        return mWrappedConfiguration.isMovePushSupported();
    }

    @Override
    public ClickerSettings getClickerSettings() {
        return mWrappedConfiguration.getClickerSettings();
    }

    @Override
    public String toString() {
        // Prints only the wrapped configuration through its own toString. The preference-driven
        // overrides are not shown, so two wrappers with different preference states print the same
        // text.
        return "TestingOverrideConfigurationWrapper{" +
                "mWrappedConfiguration=" + mWrappedConfiguration +
                '}';
    }

    //endregion

    private static final String[] API_REQUESTS = new String[] {
            HttpTransportComposite.ResolveTransportStrategy.MESSAGES_SEARCH.name(),
            HttpTransportComposite.ResolveTransportStrategy.MESSAGES_SEND.name()
    };

    //region New api

    public static final String KEY_PREF_FORCE_NEW_SEND_API = "force_new_send_api";

    /**
     * Static, so other code can check the flag with any Context and without a wrapper instance.
     * getNewApiConfig calls it with the stored application context.
     */
    public static boolean isTornadoTransportForced(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the default SharedPreferences on every call, and a missing key means false. While
        // it is false, getNewApiConfig returns the wrapped configuration's own list.
        return sp.getBoolean(KEY_PREF_FORCE_NEW_SEND_API, false);
    }

    //endregion
}
