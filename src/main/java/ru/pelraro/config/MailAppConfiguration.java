/*
 * Turns one AppSettings transfer object into a configuration snapshot that implements
 * Configuration. The constructor reads each settings section once and passes the structured ones
 * through mapper objects from the dto package; three of those mappers also get the
 * ConfigurationStorages. It stores the results in fields. Getters then answer from those fields
 * alone and never re-read the transfer object. After construction only issueTime changes, through
 * setIssueTime. equals, hashCode and toString each cover a chosen subset of the fields, not every
 * one.
 */
package ru.pelraro.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.util.Pair;

import github.ankushsachdeva.emojicon.v;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import ru.pelraro.IntTriple;
import ru.pelraro.config.dto.AdsManagementMapper;
import ru.pelraro.config.dto.AppSettingsSyncIntervalsMapper;
import ru.pelraro.config.dto.AppWallSectionMapper;
import ru.pelraro.config.dto.BarActionsMapper;
import ru.pelraro.config.dto.CategoryChangeBehaviorMapper;
import ru.pelraro.config.dto.ClickerSettingsMapper;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.DKIMWarningMapper;
import ru.pelraro.config.dto.DefaultToolbarColorsSource;
import ru.pelraro.config.dto.DistributorMapper;
import ru.pelraro.config.dto.DrawableResMapper;
import ru.pelraro.config.dto.EditModeTutorialMapper;
import ru.pelraro.config.dto.LegacyToolbarColorsSource;
import ru.pelraro.config.dto.LicenseDateMapper;
import ru.pelraro.config.dto.MailConfigMapper;
import ru.pelraro.config.dto.MassOperationToolBarConfigMapper;
import ru.pelraro.config.dto.MassOperationsToolbarColorsMapper;
import ru.pelraro.config.dto.MetaThreadColorsMapper;
import ru.pelraro.config.dto.MetaThreadStatusLookupMapper;
import ru.pelraro.config.dto.ManufacturerListMapper;
import ru.pelraro.config.dto.NamedSettings;
import ru.pelraro.config.dto.NewApiConfigMapper;
import ru.pelraro.config.dto.NotificationSmartRepliesMapper;
import ru.pelraro.config.dto.OAuthButtonAppearanceMapper;
import ru.pelraro.config.dto.PatternMapper;
import ru.pelraro.config.dto.PayFromLetterPlatesMapper;
import ru.pelraro.config.dto.PlateRulesMapper;
import ru.pelraro.config.dto.PlatesMapper;
import ru.pelraro.config.dto.PrimaryMassOperationSource;
import ru.pelraro.config.dto.PromoHighlightInfoMapper;
import ru.pelraro.config.dto.PushTypesMapper;
import ru.pelraro.config.dto.QuaternaryMassOperationSource;
import ru.pelraro.config.dto.QuickActionsTutorialMapper;
import ru.pelraro.config.dto.QuinaryMassOperationSource;
import ru.pelraro.config.dto.ScheduleMapper;
import ru.pelraro.config.dto.SecondaryMassOperationSource;
import ru.pelraro.config.dto.SendDelayMapper;
import ru.pelraro.config.dto.SenaryMassOperationSource;
import ru.pelraro.config.dto.SinglePatternMapper;
import ru.pelraro.config.dto.SoundKeyMapper;
import ru.pelraro.config.dto.StickerSetMapper;
import ru.pelraro.config.dto.StringResMapper;
import ru.pelraro.config.dto.TertiaryMassOperationSource;
import ru.pelraro.config.dto.ThemeToolbarColorsSource;
import ru.pelraro.config.dto.ThreadViewActionModeMapper;
import ru.pelraro.config.dto.TransactionCategoryMapper;
import ru.pelraro.config.dto.TwoStepAuthMapper;
import ru.pelraro.mailapp.AppSettings;
import ru.pelraro.mailapp.EmptySettingsConfig;
import ru.pelraro.mailbox.content.BarPlace;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.Distributor;
import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.PayFromLetterPlate;
import ru.pelraro.mailbox.content.StringResEntry;
import ru.pelraro.mailbox.content.plates.ShowRule;
import ru.pelraro.presentation.Plate;
import ru.pelraro.utils.TimeUtils;

/**
 * Instances come either from create, as an empty default, or from the public constructor with
 * parsed settings. Both paths run the same constructor body, so the default and a real
 * configuration are mapped by identical steps. The caller keeps ownership of the configurations
 * list, which is stored without copying.
 */
public class MailAppConfiguration implements Configuration {

    /**
     * The source object, kept as given and handed back by getDtoConfiguration so callers can reach
     * settings that have no dedicated getter here. It is read only during construction; every
     * other field holds a value taken from it at that time.
     */
    private final AppSettings dtoConfiguration;
    /**
     * Stored by reference from the constructor argument and returned unchanged by
     * getConfigurations; create passes a fresh empty ArrayList. It takes no part in equals,
     * hashCode or toString, so two instances that differ only here compare equal.
     */
    private List<Pair<ConfigurationType, NamedSettings>> configurations;

    /**
     * The one value that can change after construction. It is zero until setIssueTime is called,
     * and it feeds equals, hashCode and toString. Changing it therefore changes the hash of an
     * instance that may already sit in a hash-based collection.
     */
    private long issueTime = 0L;
    /**
     * Returned as is by toJson. equals and hashCode both handle null here, treating two nulls as
     * equal and hashing null to 0.
     */
    private String jsonRepresentation = null;
    /**
     * These three lists and the two patterns below get defaults at declaration, but the
     * constructor overwrites all five. The lists are replaced with unmodifiable views of the
     * settings' lists and the patterns with compiled ones, so the defaults hold only while the
     * constructor runs.
     */
    private List<String> adDomains = Collections.emptyList();
    private List<String> virgilioDomains = Collections.emptyList();
    private List<String> liberoDomains = Collections.emptyList();
    private Pattern existingLoginSuppressedOauth = Pattern.compile("");
    private Pattern newLoginSuppressedOauth = Pattern.compile("");

    /**
     * Builds the default configuration from an EmptySettingsConfig and a new, empty, mutable list
     * of named configurations. The storages still go through to the mappers that need them.
     * Because this uses the same constructor as a real configuration, every mapper called there
     * must accept whatever EmptySettingsConfig supplies.
     */
    public static MailAppConfiguration create(ConfigurationStorages storages) {
        return new MailAppConfiguration(new EmptySettingsConfig(), new ArrayList<Pair<ConfigurationType, NamedSettings>>(), storages);
    }

    /**
     * The mapped collections and objects below are created once in the constructor. Most getters
     * return them directly rather than copying them, so if a returned collection is mutable, a
     * caller that changes it changes this configuration too.
     */
    private Collection<Plate> plates;
    private Collection<StringResEntry> strings;
    private Collection<DrawableResEntry> drawables;
    private AdsManagement allowedAdsManagement;
    /**
     * Filled by MailConfigMapper.mapBandwidthConstants from the whole settings section rather than
     * from one sub-object, so it can draw on any top-level value.
     */
    private IntTriple bandwidthConstants;
    /**
     * Kept private as an array; getTransactionCategoriesForSearch hands out copies, so callers
     * cannot replace or reorder the entries stored here.
     */
    private MailItemTransactionCategory[] transactionCategoriesForSearch;
    private Schedule schedule;
    /**
     * Built as a new HashSet from the settings' list of enabled assertions. Duplicate names
     * collapse into one entry, and later edits to the source list do not show up here.
     */
    private Set<String> enabledAssertionsSet;
    /**
     * Names mapped to Pattern objects compiled once by PatternMapper.compilePatterns, so every
     * later match reuses the compiled form instead of compiling again.
     */
    private Map<String, Pattern> trustedUrls;
    private boolean trustedUrlsLoadingViewEnabled;
    /**
     * Taken from the AppSettings object itself rather than from its settings section, like segment
     * and the two config version fields. getSegments returns this same map.
     */
    private Map<String, String> segments;
    private List<v> stickers;
    private Collection<String> newApiConfig;
    private DKIMWarning dkimWarning;
    /**
     * getEnabledSounds returns this set typed as a Collection, and hasEnabledSounds reports
     * whether it is empty.
     */
    private Set<SoundKey> enabledSounds;
    private List<ConfiguredPushType> pushTypes;

    /**
     * getAllDistributors wraps this list in a new unmodifiable view on each call, so callers
     * cannot change it through what they receive.
     */
    private List<Distributor> allDistributors;
    private List<ManufacturerItem> notificationSettingsManufacturers;
    /**
     * Holds what SendDelayMapper.toDelaySeconds returned for the raw fetch period, already in
     * seconds as an int.
     */
    private int localPushesFetchPeriodSeconds;
    private boolean unsubscribeEnabled;
    private boolean counterBadgeEnabled;
    private boolean checkFacebookInstalled;
    private boolean addContactFooterEnabled;
    private boolean libverifyEnabled;

    private String behaviorName;
    private int connectionSamplingPeriodSeconds;
    private boolean logsInCrashReportEnabled;
    private boolean msgBodyAdBlockEnabled;
    private boolean userDataRefreshEnabled;
    private boolean shrinkEnabled;
    private String minSupportedSBrowserVersion;
    private boolean cloudUploadEnabled;
    private boolean moneyTransferEnabled;
    private boolean realSelectAllEnabled;
    private boolean realSelectAllEnabledInTrash;
    private int  drawerScrollAngle;
    private boolean firebasePerformanceEnabled;
    private boolean dataAttributesExtractionEnabled;

    /**
     * Read and stored as an int, but getOutDatePeriod widens it to long. equals and hashCode use
     * the int value directly.
     */
    private int outDatePeriod;

    private boolean personalDataProcessingDenialVisible;

    private boolean webViewMixedSourcesEnabled;

    private List<String> subscriptionList;
    private String dkimMoreUrl;
    private boolean autoBlockQuoteEnabled;
    /**
     * Stored as an int and widened to long by its getter, the same way as outDatePeriod.
     */
    private int serverQuotationTrashold;
    private boolean smartReplyEnabled;
    /**
     * smartLockEnabled, accountManagerEnabled, both code-auth fields and the two sign-in
     * suggestion lists all come from the auth sub-section of the settings, not from the top level.
     * smartLock and accountManager sit one level deeper again.
     */
    private boolean smartLockEnabled;
    private boolean accountManagerEnabled;
    private boolean codeAuthEnabled;
    private String codeAuthUrl;
    private boolean lightModeEnabled;
    private boolean movePushSupported;
    private List<String> domainsForSignInSuggests;
    private List<String> accountManagerTypesForSignInSuggests;
    private String providersInfo;
    private boolean usingJsCalculatedHeight;
    private boolean submitFormEnabled;
    private boolean radarStatsEnabled;
    private boolean allowedRegistrationWithoutPhone;
    private String securitySettingsUrl;
    private boolean pushMarkReadSingleAllowed;
    private boolean pushActionIconAllowed;
    /**
     * Answers a status per account name; getMetaThreadStatusForAccount hands every lookup straight
     * to it.
     */
    private ThreadStatusResolver metaThreadStatusLookup;
    /**
     * Colors keyed by a long position. A position with no entry yields null from
     * getColorsForMetaThread.
     */
    private LongSparseArray<MetaThreadColors> metaThreadColors;
    private List<Long> metaThreadsFolderId;
    private boolean metaThreadsNewCounterEnabled;
    private boolean metaThreadBoldDomainsEnabled;
    private boolean metaThreadsActionsUndoEnabled;
    private EditModeTutorial editModeTutorial;
    private boolean resourcesOverridden;
    private boolean massOperationsEnabled;
    private boolean betaStateEnabled;
    /**
     * Both toolbar layouts for the main mass-operation section come from the same massOperations
     * object. They are read through two different source wrappers: Quinary for the WithUnread
     * field and Senary for the WithoutUnread field.
     */
    private MassOperationToolBarConfiguration massOpConfigWithUnread;
    private MassOperationToolBarConfiguration massOpConfigWithoutUnread;
    /**
     * An unmodifiable view over the settings' folder list, not a copy. Writes through this object
     * are blocked, but the view reflects any change made to the list it wraps.
     */
    private List<Long> massOpFolders;
    private OAuthButtonAppearance oAuthButtonAppearance;
    /**
     * Nullable as marked. getLicenseAgreementDate returns a clone of it, because Date is mutable.
     */
    @Nullable
    private Date licenseAgreementDate;
    private String privacyPolicyUrl;
    private String termsOfUseUrl;
    private String licenseChangesHighLevelSummaryUrl;
    private long sendingEmailOutdatePeriodInSeconds;
    private boolean removeAfterSpamEnabled;
    private boolean removeAfterSpamGrantedByDefault;
    private boolean removeAfterSpamNewslettersOnly;
    /**
     * These three strings are read from the AppSettings object itself, not from its settings
     * section.
     */
    private String segment;
    private String omicronConfigVersion;
    private String omicronConfigHash;

    private boolean commonMailAdapterPreferred;
    private String cleanMasterUrl;
    private boolean safetyVerificationEnabled;
    private boolean recaptchaEnabled;
    private boolean sanitizeHtmlContentEnabled;

    /**
     * Produced by PayFromLetterPlatesMapper and returned directly by getPayFromLetterPlates. It is
     * part of equals and hashCode.
     */
    private List<PayFromLetterPlate> payFromLetterPlates;
    private boolean shouldShowRemoveDialogFromMailViewFlag;

    private String restoreAccessUrl;

    /**
     * Built by AppWallSectionMapper, one of the three mappers that receive the storages.
     */
    private List<AppWallSection> appWallSections;
    private AppSettingsSyncIntervals appSettingsSyncIntervals;
    /**
     * Built by PlateRulesMapper with the storages and a new TimeProvider. The separate
     * notificationPromoEnabled flag comes from the same settings section.
     */
    private List<ShowRule> notificationPromoRules;
    private PromoHighlightInfo promoHighlightInfo;
    private CategoryChangeBehavior categoryChangeBehavior;

    private boolean shouldShowCalendarThumbnailInHtml;

    /**
     * A single pattern compiled by SinglePatternMapper, the same way as the two login-suppression
     * patterns.
     */
    private Pattern securitySettingsDomains;
    private ClickerSettings clickerSettings;

    /**
     * The any-folder and search sections each yield an enabled flag, two toolbar layouts and one
     * color set, like the main section. The source wrapper chosen in the constructor decides which
     * part of the section each field reads.
     */
    private boolean anyFolderMassOperationsEnabled;
    private MassOperationsToolbarColors anyFolderMassOperationsToolbarColors;
    private MassOperationToolBarConfiguration anyFolderMassOpConfigWithUnread;
    private MassOperationToolBarConfiguration anyFolderMassOpConfigWithoutUnread;
    private boolean searchMassOperationsEnabled;
    private MassOperationsToolbarColors searchMassOperationsToolbarColors;
    private MassOperationToolBarConfiguration searchMassOpConfigWithUnread;
    private MassOperationToolBarConfiguration searchMassOpConfigWithoutUnread;

    private boolean batchPrefetchMetaThreadsEnabled;
    private boolean requestPhonePermissions;
    private boolean disableServiceWorker;
    private NotificationSmartReplies notificationSmartRepliesSettings;

    /**
     * Colors for the main mass-operation section, read through DefaultToolbarColorsSource.
     */
    private MassOperationsToolbarColors massOperationsToolbarColors;

    private TwoStepAuth twoStepAuth;
    private QuickActionsTutorial quickActionsTutorial;
    private boolean sendHttpRequestAnalyticWithFilterEnabled;
    private int shrinkAttachmentsLimitSizeMb;
    private int prefetchAttachmentsLimitSizeMb;
    private int shrinkSoftModePeriodInDays;
    private ThreadViewActionMode threadViewActionsMode;

    /**
     * Order of bar actions for each BarPlace, as built by BarActionsMapper. getBarActionsOrder
     * returns this map itself.
     */
    private Map<BarPlace, BarActionsOrder> barActionsOrder;
    private boolean notificationFilterEnabled;
    private boolean metaThreadDomainsSubjectEnabled;
    private boolean notificationPromoEnabled;

    /**
     * Reads the settings in one pass and maps each section into its field; nothing is deferred. If
     * any mapper throws on its input, the whole construction fails and no partial instance
     * escapes. The storages parameter is not kept; it is only handed to the mappers that need it.
     */
    public MailAppConfiguration(AppSettings dtoCofiguration, List<Pair<ConfigurationType, NamedSettings>> configurations, ConfigurationStorages storages) {
        this.dtoConfiguration = dtoCofiguration;
        this.configurations = configurations;
        // Taken once here. Later lines reach sections either through this local or through a
        // repeated getSettings call on the parameter.
        final AppSettings.AppSettingsSections settings = dtoCofiguration.getSettings();
        // AdsManagementMapper gets the whole sections object, so it can combine values from more
        // than one section.
        this.allowedAdsManagement = new AdsManagementMapper().mapAdsManagement(settings);
        // Drawables and strings both come from the resources sub-section, which also supplies the
        // resourcesOverridden flag further down.
        this.drawables = new DrawableResMapper().mapDrawableResources(dtoCofiguration.getSettings().getResources().getDrawables());
        this.strings = new StringResMapper().mapStringResources(dtoCofiguration.getSettings().getResources().getStrings());
        this.transactionCategoriesForSearch = new TransactionCategoryMapper().mapCategories(settings.getTransactionCategories());
        // The trusted URL patterns are compiled here, so later matching reuses Pattern objects
        // instead of compiling strings again.
        this.trustedUrls = new PatternMapper().compilePatterns(dtoCofiguration.getSettings().getTrustedUrls());
        this.trustedUrlsLoadingViewEnabled = dtoCofiguration.getSettings().isTrustedUrlsLoadingViewEnabled();
        // Taken from AppSettings directly rather than from its settings section.
        this.segments = dtoCofiguration.getSegments();
        this.schedule = new ScheduleMapper().mapSchedule(settings.getSchedule());
        this.enabledSounds = new SoundKeyMapper().mapSoundKeys(settings.getEnabledSounds());
        this.bandwidthConstants = new MailConfigMapper().mapBandwidthConstants(settings);
        this.stickers =  new StickerSetMapper().mapStickerSets(dtoCofiguration.getSettings().getStickers());
        this.notificationSettingsManufacturers = new ManufacturerListMapper().mapManufacturers(dtoCofiguration.getSettings().getNotificationSettingsManufacturers());
        this.dkimWarning = new DKIMWarningMapper().parseWarning(settings.getDkimWarning());
        this.newApiConfig = new NewApiConfigMapper().mapNewApiConfig(settings.getNewApiConfig());
        // Copying into a HashSet makes lookups by assertion name constant-time on average and
        // removes duplicates.
        this.enabledAssertionsSet = new HashSet<>(settings.getEnabledAssertions());
        // PlatesMapper is one of three mappers that receive the storages; the others are
        // AppWallSectionMapper and PlateRulesMapper.
        this.plates = new PlatesMapper(storages).mapPlates(dtoCofiguration.getSettings().getPlates());
        // The raw fetch period is converted by SendDelayMapper before storage, so the getter needs
        // no further conversion.
        this.localPushesFetchPeriodSeconds = new SendDelayMapper().toDelaySeconds(settings.getLocalPushesFetchPeriod());
        this.allDistributors = new DistributorMapper().mapDistributors(settings.getDistributors());
        // The two-step auth value is mapped from the auth sub-section, which later also feeds the
        // smart lock, account manager and code-auth fields.
        this.twoStepAuth = new TwoStepAuthMapper().toTwoStepAuth(dtoCofiguration.getSettings().getAuth().getTwoStepAuth());
        // From here, plain flags, numbers and strings are copied across without mapping, so
        // callers see them exactly as the settings hold them.
        this.unsubscribeEnabled = dtoCofiguration.getSettings().isUnsubscribeEnabled();
        this.counterBadgeEnabled = dtoCofiguration.getSettings().isCounterBadgeEnabled();
        this.checkFacebookInstalled = dtoCofiguration.getSettings().isCheckFacebookInstalled();
        this.addContactFooterEnabled = dtoCofiguration.getSettings().isAddContactFooterEnabled();
        this.libverifyEnabled = dtoCofiguration.getSettings().isLibverifyEnabled();
        this.behaviorName = dtoCofiguration.getSettings().getBehaviorName();
        this.connectionSamplingPeriodSeconds = dtoCofiguration.getSettings().getConnectionSamplingPeriodSeconds();
        this.logsInCrashReportEnabled = dtoCofiguration.getSettings().isLogsInCrashReportEnabled();
        this.msgBodyAdBlockEnabled = dtoCofiguration.getSettings().isMsgBodyAdBlockEnabled();
        this.userDataRefreshEnabled = dtoCofiguration.getSettings().isUserDataRefreshEnabled();
        this.shrinkEnabled = dtoCofiguration.getSettings().isShrinkEnabled();
        this.minSupportedSBrowserVersion = dtoCofiguration.getSettings().getMinSupportedSBrowserVersion();
        this.cloudUploadEnabled = dtoCofiguration.getSettings().isCloudUploadEnabled();
        this.moneyTransferEnabled = dtoCofiguration.getSettings().isMoneyTransferEnabled();
        this.realSelectAllEnabled = dtoCofiguration.getSettings().isRealSelectAllEnabled();
        this.realSelectAllEnabledInTrash = dtoCofiguration.getSettings().isRealSelectAllEnabledInTrash();
        this.drawerScrollAngle = dtoCofiguration.getSettings().getDrawerScrollAngle();
        this.firebasePerformanceEnabled = dtoCofiguration.getSettings().isFirebasePerformanceEnabled();
        this.outDatePeriod = dtoCofiguration.getSettings().getOutDatePeriod();
        this.personalDataProcessingDenialVisible = dtoCofiguration.getSettings().isPersonalDataProcessingDenialVisible();
        this.webViewMixedSourcesEnabled = dtoCofiguration.getSettings().isWebViewMixedSourcesEnabled();
        this.subscriptionList = dtoCofiguration.getSettings().getSubscriptionList();
        this.dkimMoreUrl = dtoCofiguration.getSettings().getDkimMoreUrl();
        this.autoBlockQuoteEnabled = dtoCofiguration.getSettings().isAutoBlockQuoteEnabled();
        this.serverQuotationTrashold = dtoCofiguration.getSettings().getServerQuotationTrashold();
        this.smartReplyEnabled = dtoCofiguration.getSettings().isSmartReplyEnabled();
        // smartLock and accountManager are nested objects inside auth; their enabled flags and,
        // just below, the suggestion lists are read from them.
        this.smartLockEnabled = dtoCofiguration.getSettings().getAuth().getSmartLock().isEnabled();
        this.accountManagerEnabled = dtoCofiguration.getSettings().getAuth().getAccountManager().isEnabled();
        this.codeAuthEnabled = dtoCofiguration.getSettings().getAuth().isCodeAuthEnabled();
        this.codeAuthUrl = dtoCofiguration.getSettings().getAuth().getCodeAuthUrl();
        this.lightModeEnabled = dtoCofiguration.getSettings().isLightModeEnabled();
        this.domainsForSignInSuggests = dtoCofiguration.getSettings().getAuth().getAccountManager().getDomainsForSignInSuggests();
        this.accountManagerTypesForSignInSuggests = dtoCofiguration.getSettings().getAuth().getAccountManager().getAccountTypesForSignInSuggests();
        this.providersInfo = dtoCofiguration.getSettings().getProvidersInfo();
        this.usingJsCalculatedHeight = dtoCofiguration.getSettings().isUsingJsCalculatedHeight();
        this.submitFormEnabled = dtoCofiguration.getSettings().isSubmitFormEnabled();
        this.radarStatsEnabled = dtoCofiguration.getSettings().isRadarStatsEnabled();
        this.allowedRegistrationWithoutPhone = dtoCofiguration.getSettings().isAllowedRegistrationWithoutPhone();
        this.securitySettingsUrl = dtoCofiguration.getSettings().getSecuritySettingsUrl();
        this.pushMarkReadSingleAllowed = dtoCofiguration.getSettings().isPushMarkReadSingleAllowed();
        this.sanitizeHtmlContentEnabled = dtoCofiguration.getSettings().isSanitizeHtmlContentEnabled();
        this.pushActionIconAllowed = dtoCofiguration.getSettings().isPushActionIconAllowed();
        // The color lookup and the status resolver are both built from the metaThreads
        // sub-section. That sub-section also supplies the folder ids and flags on the next lines,
        // and the domains-subject flag near the end.
        this.metaThreadColors = new MetaThreadColorsMapper().mapMetaThreadColors(settings.getMetaThreads());
        this.metaThreadStatusLookup = new MetaThreadStatusLookupMapper().mapMetaThreadStatus(settings.getMetaThreads());
        this.metaThreadsFolderId = dtoCofiguration.getSettings().getMetaThreads().getFolderIds();
        this.metaThreadsNewCounterEnabled = dtoCofiguration.getSettings().getMetaThreads().isNewCounterEnabled();
        this.metaThreadBoldDomainsEnabled = dtoCofiguration.getSettings().getMetaThreads().isBoldDomainsEnabled();
        this.metaThreadsActionsUndoEnabled = settings.getMetaThreads().isActionsUndoEnabled();
        this.resourcesOverridden = dtoCofiguration.getSettings().getResources().isOverridden();
        this.editModeTutorial = new EditModeTutorialMapper().mapEditModeTutorial(dtoCofiguration.getSettings().getEditModeTutorial());
        this.massOperationsEnabled = dtoCofiguration.getSettings().getMassOperations().isEnabled();
        this.dataAttributesExtractionEnabled = dtoCofiguration.getSettings().isDataAttributesExtractionEnabled();
        // Main section: the Quinary source feeds the WithUnread layout and the Senary source feeds
        // the WithoutUnread layout.
        this.massOpConfigWithUnread = new MassOperationToolBarConfigMapper().mapToolBarConfiguration(
                new QuinaryMassOperationSource(dtoCofiguration.getSettings().getMassOperations()));
        this.massOpConfigWithoutUnread = new MassOperationToolBarConfigMapper().mapToolBarConfiguration(
                new SenaryMassOperationSource(dtoCofiguration.getSettings().getMassOperations()));
        this.appSettingsSyncIntervals = new AppSettingsSyncIntervalsMapper().mapSyncIntervals(dtoCofiguration.getSettings().getAppSettingsSyncIntervals());
        // Unmodifiable views, not copies. They block writes through this object but reflect any
        // change made to the source lists.
        this.massOpFolders = Collections.unmodifiableList(dtoCofiguration.getSettings().getMassOperations().getFolders());
        this.oAuthButtonAppearance = new OAuthButtonAppearanceMapper().mapOAuthButtonAppearance(dtoCofiguration.getSettings().getOAuthButtonAppearance());
        this.adDomains = Collections.unmodifiableList(dtoCofiguration.getSettings().getAdDomains());
        this.liberoDomains = Collections.unmodifiableList(dtoCofiguration.getSettings().getLiberoDomains());
        this.virgilioDomains = Collections.unmodifiableList(dtoCofiguration.getSettings().getVirgilioDomains());
        // Only the agreement date is parsed, by LicenseDateMapper. The three license URLs are
        // copied as plain strings.
        this.licenseAgreementDate = new LicenseDateMapper().parseLicenseDate(dtoCofiguration.getSettings().getLicense().getAgreementDate());
        this.privacyPolicyUrl = dtoCofiguration.getSettings().getLicense().getPrivacyPolicyUrl();
        this.termsOfUseUrl = dtoCofiguration.getSettings().getLicense().getTermsOfUseUrl();
        this.licenseChangesHighLevelSummaryUrl = dtoCofiguration.getSettings().getLicense().getChangesSummaryUrl();
        this.sendingEmailOutdatePeriodInSeconds = dtoCofiguration.getSettings().getSendingEmailOutdatePeriodInSeconds();
        this.removeAfterSpamEnabled = dtoCofiguration.getSettings().isRemoveAfterSpamEnabled();
        this.removeAfterSpamGrantedByDefault = dtoCofiguration.getSettings().isRemoveAfterSpamGrantedByDefault();
        this.removeAfterSpamNewslettersOnly = dtoCofiguration.getSettings().isRemoveAfterSpamNewslettersOnly();
        // These version and hash values come from the AppSettings object itself, next to segment.
        this.segment = dtoCofiguration.getSegment();
        this.omicronConfigHash = dtoCofiguration.getOmicronConfigHash();
        this.omicronConfigVersion = dtoCofiguration.getOmicronConfigVersion();
        this.commonMailAdapterPreferred = dtoCofiguration.getSettings().isCommonMailAdapterPreferred();
        this.cleanMasterUrl = dtoCofiguration.getSettings().getCleanMasterUrl();
        this.restoreAccessUrl = dtoCofiguration.getSettings().getRestoreAccessUrl();
        this.betaStateEnabled = dtoCofiguration.getSettings().isBetaStateEnabled();
        this.payFromLetterPlates = new PayFromLetterPlatesMapper().mapPayFromLetterPlates(dtoCofiguration.getSettings().getPayFromLetterPlates());
        this.safetyVerificationEnabled = dtoCofiguration.getSettings().isSafetyVerificationEnabled();
        this.recaptchaEnabled = dtoCofiguration.getSettings().isRecaptchaEnabled();
        this.shouldShowRemoveDialogFromMailViewFlag = dtoCofiguration.getSettings().shouldShowRemoveDialogFromMailView();

        // Each login-suppression pattern is compiled from a single string in the auth section by
        // its own SinglePatternMapper.
        this.existingLoginSuppressedOauth = new SinglePatternMapper().compilePattern(dtoCofiguration.getSettings().getAuth().getExistingLoginSuppressedOauth());
        this.newLoginSuppressedOauth = new SinglePatternMapper().compilePattern(dtoCofiguration.getSettings().getAuth().getNewLoginSuppressedOauth());
        this.pushTypes = new PushTypesMapper().mapPushTypes(dtoCofiguration.getSettings().getPushTypes());
        this.promoHighlightInfo = new PromoHighlightInfoMapper().mapPromoHighlightInfo(dtoCofiguration.getSettings().getPromoHighlightInfo());
        this.categoryChangeBehavior = new CategoryChangeBehaviorMapper().mapCategoryChangeBehavior(dtoCofiguration.getSettings().getCategoryChangeBehavior());
        this.movePushSupported = dtoCofiguration.getSettings().isMovePushSupported();
        // Colors for the main section use the DefaultToolbarColorsSource wrapper. The any-folder
        // and search sections use Legacy and Theme sources further down.
        this.massOperationsToolbarColors = new MassOperationsToolbarColorsMapper().mapToolbarColors(new DefaultToolbarColorsSource(dtoCofiguration.getSettings().getMassOperations()));
        this.securitySettingsDomains = new SinglePatternMapper().compilePattern(dtoCofiguration.getSettings().getSecuritySettingsDomains());
        this.shouldShowCalendarThumbnailInHtml = dtoCofiguration.getSettings().shouldShowCalendarThumbnailInHtml();
        // AppWallSectionMapper receives the storages, as PlatesMapper does.
        this.appWallSections = new AppWallSectionMapper(storages).mapAppWallSections(dtoCofiguration.getSettings().getAppWallSections());
        this.clickerSettings = new ClickerSettingsMapper().mapClickerSettings(dtoCofiguration.getSettings().getClickerSettings());
        this.sendHttpRequestAnalyticWithFilterEnabled = dtoCofiguration.getSettings().isSendHttpRequestAnalyticWithFilterEnabled();
        this.anyFolderMassOperationsEnabled = dtoCofiguration.getSettings().getAnyFolderMassOperations().isEnabled();
        // Any-folder section: the Primary source feeds the WithUnread layout, the Secondary source
        // feeds WithoutUnread, and the Legacy source feeds its colors.
        this.anyFolderMassOpConfigWithUnread = new MassOperationToolBarConfigMapper().mapToolBarConfiguration(
                new PrimaryMassOperationSource(dtoCofiguration.getSettings().getAnyFolderMassOperations()));
        this.anyFolderMassOpConfigWithoutUnread = new MassOperationToolBarConfigMapper().mapToolBarConfiguration(
                new SecondaryMassOperationSource(dtoCofiguration.getSettings().getAnyFolderMassOperations()));
        this.anyFolderMassOperationsToolbarColors = new MassOperationsToolbarColorsMapper().mapToolbarColors(
                new LegacyToolbarColorsSource(dtoCofiguration.getSettings().getAnyFolderMassOperations()));
        this.batchPrefetchMetaThreadsEnabled = dtoCofiguration.getSettings().isBatchPrefetchMetaThreadsEnabled();
        this.requestPhonePermissions = dtoCofiguration.getSettings().shouldRequestPhonePermissions();
        this.disableServiceWorker = dtoCofiguration.getSettings().isDisableServiceWorker();
        this.notificationSmartRepliesSettings = new NotificationSmartRepliesMapper().mapNotificationSmartReplies(dtoCofiguration.getSettings().getNotificationSmartReplies());
        this.searchMassOperationsEnabled = dtoCofiguration.getSettings().getSearchMassOperations().isEnabled();
        // Search section: the Tertiary source feeds the WithUnread layout, the Quaternary source
        // feeds WithoutUnread, and the Theme source feeds its colors.
        this.searchMassOpConfigWithUnread = new MassOperationToolBarConfigMapper().mapToolBarConfiguration(
                new TertiaryMassOperationSource(dtoCofiguration.getSettings().getSearchMassOperations()));
        this.searchMassOpConfigWithoutUnread = new MassOperationToolBarConfigMapper().mapToolBarConfiguration(
                new QuaternaryMassOperationSource(dtoCofiguration.getSettings().getSearchMassOperations()));
        this.searchMassOperationsToolbarColors = new MassOperationsToolbarColorsMapper().mapToolbarColors(
                new ThemeToolbarColorsSource(dtoCofiguration.getSettings().getSearchMassOperations()));
        this.quickActionsTutorial = new QuickActionsTutorialMapper().mapQuickActionsTutorial(dtoCofiguration.getSettings().getQuickActionsTutorial());
        this.threadViewActionsMode = new ThreadViewActionModeMapper().parseActionMode(settings.getThreadViewActionsMode());
        this.barActionsOrder = new BarActionsMapper().mapBarActions(settings.getBarActionsOrder());
        this.notificationFilterEnabled = settings.isNotificationFilterEnabled();
        this.metaThreadDomainsSubjectEnabled = settings.getMetaThreads().isDomainsSubjectEnabled();
        this.shrinkAttachmentsLimitSizeMb = dtoCofiguration.getSettings().getShrinkAttachmentsLimitSizeMb();
        this.prefetchAttachmentsLimitSizeMb = dtoCofiguration.getSettings().getPrefetchAttachmentsLimitSizeMb();
        this.shrinkSoftModePeriodInDays = dtoCofiguration.getSettings().getShrinkSoftModePeriodInDays();

        // The promo rules get the storages and a new TimeProvider. The enabled flag on the next
        // line comes from the same notificationPromo section, but the rules are built whatever
        // that flag says.
        this.notificationPromoRules = new PlateRulesMapper(storages, new TimeUtils.TimeProvider()).buildRules(settings.getNotificationPromo());
        this.notificationPromoEnabled = settings.getNotificationPromo().isEnabled();
    }

    @Override
    public boolean isMetaThreadDomainsSubjectEnabled() {
        return metaThreadDomainsSubjectEnabled;
    }

    @Override
    public MassOperationsToolbarColors getMassOperationsToolbarColors() {
        return massOperationsToolbarColors;
    }

    @Override
    public CategoryChangeBehavior getCategoryChangeBehavior() {
        return categoryChangeBehavior;
    }

    @Override
    public String getCodeAuthUrl() {
        return codeAuthUrl;
    }

    @Override
    public boolean isCodeAuthEnabled() {
        return codeAuthEnabled;
    }

    @Override
    public boolean isMovePushSupported() {
        return movePushSupported;
    }

    @Override
    public Pattern getSecuritySettingsDomains() {
        return securitySettingsDomains;
    }

    @Override
    public ClickerSettings getClickerSettings() {
        return clickerSettings;
    }

    @Override
    public boolean isAnyFolderMassOperationsEnabled() {
        return anyFolderMassOperationsEnabled;
    }

    @Override
    public MassOperationToolBarConfiguration getAnyFolderMassOpConfigWithUnread() {
        return anyFolderMassOpConfigWithUnread;
    }

    @Override
    public MassOperationToolBarConfiguration getAnyFolderMassOpConfigWithoutUnread() {
        return anyFolderMassOpConfigWithoutUnread;
    }

    @Override
    public MassOperationsToolbarColors getAnyFolderMassOperationsToolbarColors() {
        return anyFolderMassOperationsToolbarColors;
    }

    @Override
    public boolean isBatchPrefetchMetaThreadsEnabled() {
        return batchPrefetchMetaThreadsEnabled;
    }

    @Override
    public boolean isSearchMassOperationsEnabled() {
        return searchMassOperationsEnabled;
    }

    @Override
    public MassOperationToolBarConfiguration getSearchMassOpConfigWithUnread() {
        return searchMassOpConfigWithUnread;
    }

    @Override
    public MassOperationToolBarConfiguration getSearchMassOpConfigWithoutUnread() {
        return searchMassOpConfigWithoutUnread;
    }

    @Override
    public MassOperationsToolbarColors getSearchMassOperationsToolbarColors() {
        return searchMassOperationsToolbarColors;
    }

    @Override
    public Map<String, String> getSegments() {
        return segments;
    }

    @Override
    public boolean isDisableServiceWorker() {
        return disableServiceWorker;
    }

    /**
     * Returns the original transfer object, not a copy. Its contents were already read into
     * fields, so changes made to it afterwards do not reach the other getters.
     */
    @Override
    public AppSettings getDtoConfiguration() {
        return dtoConfiguration;
    }

    @Override
    public NotificationSmartReplies getNotificationSmartRepliesSettings() {
        return notificationSmartRepliesSettings;
    }

    @Override
    public TwoStepAuth getTwoStepAuth() {
        return twoStepAuth;
    }

    /**
     * Returns the stored list itself, the same object passed to the constructor.
     */
    @Override
    public List<Pair<ConfigurationType, NamedSettings>> getConfigurations() {
        return configurations;
    }

    @Override
    public List<ConfiguredPushType> getPushTypes() {
        return pushTypes;
    }

    @Override
    public String getOmicronConfigVersion() {
        return omicronConfigVersion;
    }

    @Override
    public String getOmicronConfigHash() {
        return omicronConfigHash;
    }

    @Override
    public String getSegment() {
        return segment;
    }

    @Override
    public boolean isSmartLockEnabled() {
        return smartLockEnabled;
    }

    @Override
    public boolean isAccountManagerEnabled() {
        return accountManagerEnabled;
    }

    @Override
    public boolean isLightModeEnabled() {
        return lightModeEnabled;
    }

    @Override
    public List<String> getDomainsForSignInSuggests() {
        return domainsForSignInSuggests;
    }

    @Override
    public List<String> getAccountManagerTypesForSignInSuggests() {
        return accountManagerTypesForSignInSuggests;
    }

    /**
     * Already in seconds, as converted by SendDelayMapper in the constructor.
     */
    @Override
    public int getLocalPushesFetchPeriodSeconds() {
        return localPushesFetchPeriodSeconds;
    }

    @Override
    public boolean isUnsubscribeEnabled() {
        return unsubscribeEnabled;
    }

    @Override
    public boolean isCounterBadgeEnabled() {
        return counterBadgeEnabled;
    }

    @Override
    public boolean isCheckFacebookInstalled() {
        return checkFacebookInstalled;
    }

    @Override
    public boolean isAddContactFooterEnabled() {
        return addContactFooterEnabled;
    }

    @Override
    public boolean isDataAttributesExtractionEnabled() {
        return dataAttributesExtractionEnabled;
    }

    /**
     * Plates, strings and drawables are returned without copying, unlike the transaction category
     * array and the license date.
     */
    @Override
    public Collection<Plate> getPlates() {
        return plates;
    }

    @Override
    public Collection<StringResEntry> getStrings() {
        return strings;
    }

    @Override
    public Collection<DrawableResEntry> getDrawables() {
        return drawables;
    }

    @Override
    public boolean isLibverifyEnabled() {
        return libverifyEnabled;
    }

    @Override
    public AdsManagement getAllowedAdsManagement() {
        return allowedAdsManagement;
    }

    @Override
    public String getBehaviorName() {
        return behaviorName;
    }

    @Override
    public int getConnectionSamplingPeriodSeconds() {
        return connectionSamplingPeriodSeconds;
    }

    @Override
    public IntTriple getBandwidthConstants() {
        return bandwidthConstants;
    }

    @Override
    public boolean isLogsInCrashReportEnabled() {
        return logsInCrashReportEnabled;
    }

    @Override
    public boolean isMsgBodyAdBlockEnabled() {
        return msgBodyAdBlockEnabled;
    }

    @Override
    public boolean isUserDataRefreshEnabled() {
        return userDataRefreshEnabled;
    }

    @Override
    public boolean isShrinkEnabled() {
        return shrinkEnabled;
    }

    @Override
    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public String getMinSupportedSBrowserVersion() {
        return minSupportedSBrowserVersion;
    }

    @Override
    public boolean isCloudUploadEnabled() {
        return cloudUploadEnabled;
    }

    @Override
    public boolean isMoneyTransferEnabled() {
        return moneyTransferEnabled;
    }

    @Override
    public boolean isRealSelectAllEnabled() {
        return realSelectAllEnabled;
    }

    @Override
    public boolean isRealSelectAllEnabledInTrash() {
        return realSelectAllEnabledInTrash;
    }

    @Override
    public Collection<SoundKey> getEnabledSounds() {
        return enabledSounds;
    }

    /**
     * True when SoundKeyMapper produced at least one key; an empty set gives false.
     */
    @Override
    public boolean hasEnabledSounds() {
        return !enabledSounds.isEmpty();
    }

    @Override
    public int getDrawerScrollAngle() {
        return drawerScrollAngle;
    }

    /**
     * The getter name differs from its field; it returns the performance flag copied in the
     * constructor.
     */
    @Override
    public boolean isFirebasePerformanceAvailable() {
        return firebasePerformanceEnabled;
    }

    @Override
    public OAuthButtonAppearance getOAuthButtonAppearance() {
        return oAuthButtonAppearance;
    }

    /**
     * Widens the stored int: an outDatePeriod of 3600 is returned as 3600L.
     */
    @Override
    public long getOutDatePeriod() {
        return outDatePeriod;
    }

    @Override
    public boolean isPersonalDataProcessingDenialVisible() {
        return personalDataProcessingDenialVisible;
    }

    /**
     * Zero for any instance whose setIssueTime was never called, including one made by create.
     */
    @Override
    public long getIssueTime() {
        return issueTime;
    }

    /**
     * Returns jsonRepresentation exactly as held, which may be null.
     */
    @Override
    public String toJson() {
        return jsonRepresentation;
    }

    @Override
    public boolean isWebViewMixedSourcesEnabled() {
        return webViewMixedSourcesEnabled;
    }

    @Override
    public List<String> getSubscriptionList() {
        return subscriptionList;
    }

    /**
     * The only mutator. It changes the results of equals and hashCode, so set it before the
     * instance is compared or used as a hash key.
     */
    public void setIssueTime(long issueTime) {
        this.issueTime = issueTime;
    }

    /**
     * Marked NonNull; the value is whatever NewApiConfigMapper returned in the constructor.
     */
    @Override
    @NonNull
    public Collection<String> getNewApiConfig() {
        return newApiConfig;
    }

    /**
     * Arrays.copyOf with the full length makes a new array holding the same entries. With three
     * categories the caller gets a new three-element array, and replacing its first slot leaves
     * this object's array unchanged. The category objects themselves are shared, not copied.
     */
    @Override
    public MailItemTransactionCategory[] getTransactionCategoriesForSearch() {
        return Arrays.copyOf(transactionCategoriesForSearch, transactionCategoriesForSearch.length);
    }

    @Override
    public Set<String> getEnabledAssertionsSet() {
        return enabledAssertionsSet;
    }

    /**
     * Returns the list built by ManufacturerListMapper as is.
     */
    @Override
    public List<ManufacturerItem> getNotificationSettingsManufacturerList() {
        return notificationSettingsManufacturers;
    }

    @Override
    public Map<String, Pattern> getTrustedUrls() {
        return trustedUrls;
    }

    @Override
    public boolean isTrustedUrlsLoadingViewEnabled() {
        return trustedUrlsLoadingViewEnabled;
    }

    @Override
    public List<v> getStickers() {
        return stickers;
    }

    @Override
    public DKIMWarning getDkimWarning() {
        return dkimWarning;
    }

    @Override
    public String getDkimMoreUrl() {
        return dkimMoreUrl;
    }

    @Override
    public boolean isAutoBlockQuoteEnabled() {
        return autoBlockQuoteEnabled;
    }

    /**
     * Widens the stored int to long, as getOutDatePeriod does.
     */
    @Override
    public long getServerQuotationTrashold() {
        return serverQuotationTrashold;
    }

    @Override
    public boolean shouldShowCalendarThumbnailInHtml() {
        return shouldShowCalendarThumbnailInHtml;
    }

    @Override
    public boolean shouldRequestPhonePermissions() {
        return requestPhonePermissions;
    }

    @Override
    public PromoHighlightInfo getPromoHighlightInfo() {
        return promoHighlightInfo;
    }

    @Override
    public QuickActionsTutorial getQuickActionsTutorial() {
        return quickActionsTutorial;
    }

    @Override
    public AppSettingsSyncIntervals getAppSettingsSyncIntervals() {
        return appSettingsSyncIntervals;
    }

    @Override
    public boolean isSendHttpRequestAnalyticWithFilterEnabled() {
        return sendHttpRequestAnalyticWithFilterEnabled;
    }

    @Override
    public boolean isNotificationFilterEnabled() {
        return notificationFilterEnabled;
    }

    @Override
    public boolean isSmartReplyEnabled() {
        return smartReplyEnabled;
    }

    /**
     * Wraps the stored list in a new unmodifiable view on each call. add or remove on the result
     * throws UnsupportedOperationException.
     */
    @Override
    public List<Distributor> getAllDistributors() {
        return Collections.unmodifiableList(allDistributors);
    }

    @Override
    public int getShrinkAttachmentsLimitSizeMb() {
        return shrinkAttachmentsLimitSizeMb;
    }

    @Override
    public int getPrefetchAttachmentsLimitSizeMb() {
        return prefetchAttachmentsLimitSizeMb;
    }

    @Override
    public int getShrinkSoftModePeriodInDays() {
        return shrinkSoftModePeriodInDays;
    }

    @Override
    public String getProvidersInfo() {
        return providersInfo;
    }

    @Override
    public boolean isUsingJsCalculatedHeight() {
        return usingJsCalculatedHeight;
    }

    @Override
    public boolean isSanitizeHtmlContentEnabled() {
        return sanitizeHtmlContentEnabled;
    }

    @Override
    public boolean isSubmitFormEnabled() {
        return submitFormEnabled;
    }

    @Override
    public boolean isRecaptchaEnabled() {
        return recaptchaEnabled;
    }

    @Override
    public boolean isRadarStatsEnabled() {
        return radarStatsEnabled;
    }

    @Override
    public boolean isAllowedRegistrationWithoutPhone() {
        return allowedRegistrationWithoutPhone;
    }

    @Override
    public String getSecuritySettingsUrl() {
        return securitySettingsUrl;
    }

    @Override
    public boolean isPushMarkReadSingleAllowed() {
        return pushMarkReadSingleAllowed;
    }

    @Override
    public boolean isPushActionIconAllowed() {
        return pushActionIconAllowed;
    }

    @Override
    public boolean isResourcesOverridden() {
        return resourcesOverridden;
    }

    @Override
    public boolean isBetaStateEnabled() {
        return betaStateEnabled;
    }

    @Override
    public List<PayFromLetterPlate> getPayFromLetterPlates() {
        return payFromLetterPlates;
    }

    /**
     * LongSparseArray.get returns null for a missing key, hence the Nullable mark. If colors exist
     * only for positions 0 and 1, asking for position 2 returns null.
     */
    @Override
    @Nullable
    public MetaThreadColors getColorsForMetaThread(long position) {
        return metaThreadColors.get(position);
    }

    /**
     * Resolution is left entirely to the resolver built from the metaThreads section.
     */
    @Override
    public MetaThreadStatus getMetaThreadStatusForAccount(@NonNull String accountName) {
        return metaThreadStatusLookup.resolveStatus(accountName);
    }

    @Override
    public List<Long> getMetaThreadsFolderId() {
        return metaThreadsFolderId;
    }

    @Override
    public boolean isMetaThreadsNewCounterEnabled() {
        return metaThreadsNewCounterEnabled;
    }

    @Override
    public EditModeTutorial getEditModeTutorial() {
        return editModeTutorial;
    }

    @Override
    public boolean isMetaThreadBoldDomainsEnabled() {
        return metaThreadBoldDomainsEnabled;
    }

    @Override
    public boolean isMassOperationsEnabled() {
        return massOperationsEnabled;
    }

    @Override
    public MassOperationToolBarConfiguration getMassOpConfigWithUnread() {
        return massOpConfigWithUnread;
    }

    @Override
    public MassOperationToolBarConfiguration getMassOpConfigWithoutUnread() {
        return massOpConfigWithoutUnread;
    }

    @Override
    public List<Long> getMassOpFolders() {
        return massOpFolders;
    }

    /**
     * Returns a clone, so a caller that calls setTime on the result cannot shift the stored date.
     * A null date stays null.
     */
    @Nullable
    @Override
    public Date getLicenseAgreementDate() {
        return licenseAgreementDate != null ? (Date) licenseAgreementDate.clone() : null;
    }

    @Override
    public String getTermsOfUseUrl() {
        return termsOfUseUrl;
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    @Override
    public String getLicenseChangesHighLevelSummaryUrl() {
        return licenseChangesHighLevelSummaryUrl;
    }

    @Override
    public long getSendingEmailOutdatePeriodInSeconds() {
        return sendingEmailOutdatePeriodInSeconds;
    }

    /**
     * This getter and the next two return the unmodifiable views made in the constructor, so add
     * or remove on them throws UnsupportedOperationException.
     */
    @Override
    public List<String> getAdDomains() {
        return adDomains;
    }

    @Override
    public List<String> getLiberoDomains() {
        return liberoDomains;
    }

    @Override
    public List<String> getVirgilioDomains() {
        return virgilioDomains;
    }

    @Override
    public boolean isRemoveAfterSpamEnabled() {
        return removeAfterSpamEnabled;
    }

    @Override
    public boolean isRemoveAfterSpamGrantedByDefault() {
        return removeAfterSpamGrantedByDefault;
    }

    @Override
    public boolean isRemoveAfterSpamNewslettersOnly() {
        return removeAfterSpamNewslettersOnly;
    }

    @Override
    public boolean isCommonMailAdapterPreferred() {
        return commonMailAdapterPreferred;
    }

    @Override
    public String getCleanMasterUrl() {
        return cleanMasterUrl;
    }

    @Override
    public boolean isSafetyVerificationEnabled() {
        return safetyVerificationEnabled;
    }

    @Override
    public boolean shouldShowRemoveDialogFromMailView() {
        return shouldShowRemoveDialogFromMailViewFlag;
    }

    @Override
    public String getRestoreAccessUrl() {
        return restoreAccessUrl;
    }

    @Override
    public List<AppWallSection> getAppWallSections() {
        return appWallSections;
    }

    /**
     * Both login-suppression patterns are returned as compiled, ready to match.
     */
    @Override
    public Pattern getExistingLoginSuppressedOauth() {
        return existingLoginSuppressedOauth;
    }

    @Override
    public Pattern getNewLoginSuppressedOauth() {
        return newLoginSuppressedOauth;
    }

    @Override
    public ThreadViewActionMode getThreadViewActionsMode() {
        return threadViewActionsMode;
    }

    @Override
    public Map<BarPlace, BarActionsOrder> getBarActionsOrder() {
        return barActionsOrder;
    }

    @Override
    public boolean isMetaThreadsActionsUndoEnabled() {
        return metaThreadsActionsUndoEnabled;
    }

    @Override
    public List<ShowRule> getNotificationPromoRules() {
        return notificationPromoRules;
    }

    @Override
    public boolean isNotificationPromoEnabled() {
        return notificationPromoEnabled;
    }

    /**
     * Compares a chosen subset of fields. Fields outside it, such as the mass-operation layouts
     * and colors, push types, stickers and several URLs, do not affect equality. The getClass
     * check means an instance of a subclass never equals an instance of this class.
     */
    @Override
    public boolean equals(Object o) {
        // The identity shortcut skips the long field-by-field walk when both references point to
        // the same object.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MailAppConfiguration that = (MailAppConfiguration) o;

        // Each check returns false at the first difference. Cheap int and boolean checks mostly
        // come before the collection comparisons.
        if (localPushesFetchPeriodSeconds != that.localPushesFetchPeriodSeconds) return false;
        if (unsubscribeEnabled != that.unsubscribeEnabled) return false;
        if (counterBadgeEnabled != that.counterBadgeEnabled) return false;
        if (checkFacebookInstalled != that.checkFacebookInstalled) return false;
        if (addContactFooterEnabled != that.addContactFooterEnabled) return false;
        if (libverifyEnabled != that.libverifyEnabled) return false;
        if (resourcesOverridden != that.resourcesOverridden) return false;
        if (connectionSamplingPeriodSeconds != that.connectionSamplingPeriodSeconds) return false;
        if (logsInCrashReportEnabled != that.logsInCrashReportEnabled) return false;
        if (msgBodyAdBlockEnabled != that.msgBodyAdBlockEnabled) return false;
        if (userDataRefreshEnabled != that.userDataRefreshEnabled) return false;
        if (shrinkEnabled != that.shrinkEnabled) return false;
        if (cloudUploadEnabled != that.cloudUploadEnabled) return false;
        if (moneyTransferEnabled != that.moneyTransferEnabled) return false;
        if (realSelectAllEnabled != that.realSelectAllEnabled) return false;
        if (drawerScrollAngle != that.drawerScrollAngle) return false;
        if (firebasePerformanceEnabled != that.firebasePerformanceEnabled) return false;
        if (outDatePeriod != that.outDatePeriod) return false;
        if (personalDataProcessingDenialVisible != that.personalDataProcessingDenialVisible) return false;
        if (webViewMixedSourcesEnabled != that.webViewMixedSourcesEnabled) return false;
        if (autoBlockQuoteEnabled != that.autoBlockQuoteEnabled) return false;
        if (serverQuotationTrashold != that.serverQuotationTrashold) return false;
        if (smartReplyEnabled != that.smartReplyEnabled) return false;
        if (smartLockEnabled != that.smartLockEnabled) return false;
        if (accountManagerEnabled != that.accountManagerEnabled) return false;
        if (lightModeEnabled != that.lightModeEnabled) return false;
        // Because issueTime is included, two configurations built from the same settings but given
        // different issue times are not equal.
        if (issueTime != that.issueTime) return false;
        if (submitFormEnabled != that.submitFormEnabled) return false;
        // From here most reference fields are dereferenced without null checks, so equals expects
        // them non-null. Only the two URL fields with the ternary checks and jsonRepresentation
        // are compared null-safely.
        if (!plates.equals(that.plates)) return false;
        if (!strings.equals(that.strings)) return false;
        if (!drawables.equals(that.drawables)) return false;
        // allowedAdsManagement, and dkimWarning below, are compared with != , that is by
        // reference, not with equals.
        if (allowedAdsManagement != that.allowedAdsManagement) return false;
        if (!bandwidthConstants.equals(that.bandwidthConstants)) return false;
        // Arrays.equals compares element by element, whereas an array's own equals would only test
        // identity.
        if (!Arrays.equals(transactionCategoriesForSearch, that.transactionCategoriesForSearch))
            return false;
        if (!schedule.equals(that.schedule)) return false;
        if (!enabledAssertionsSet.equals(that.enabledAssertionsSet)) return false;
        if (!trustedUrls.equals(that.trustedUrls)) return false;
        if (trustedUrlsLoadingViewEnabled != that.trustedUrlsLoadingViewEnabled) return false;
        if (!newApiConfig.equals(that.newApiConfig)) return false;
        if (dkimWarning != that.dkimWarning) return false;
        if (!enabledSounds.equals(that.enabledSounds)) return false;
        if (!allDistributors.equals(that.allDistributors)) return false;
        if (!behaviorName.equals(that.behaviorName)) return false;
        if (!minSupportedSBrowserVersion.equals(that.minSupportedSBrowserVersion)) return false;
        // Null-safe check: if this side is null and the other is "x", the ternary takes its second
        // branch, finds that.cleanMasterUrl non-null and returns false. Two nulls pass.
        if (cleanMasterUrl != null ? !cleanMasterUrl.equals(that.cleanMasterUrl) : that.cleanMasterUrl != null)
            return false;
        if (restoreAccessUrl != null ? !restoreAccessUrl.equals(that.restoreAccessUrl) : that.restoreAccessUrl != null)
            return false;
        if (!subscriptionList.equals(that.subscriptionList)) return false;
        if (!dkimMoreUrl.equals(that.dkimMoreUrl)) return false;
        if (!domainsForSignInSuggests.equals(that.domainsForSignInSuggests)) return false;
        if (!accountManagerTypesForSignInSuggests.equals(that.accountManagerTypesForSignInSuggests))
            return false;
        if (!providersInfo.equals(that.providersInfo)) return false;
        if (usingJsCalculatedHeight != that.usingJsCalculatedHeight) return false;
        if (movePushSupported != that.movePushSupported) return false;
        if (radarStatsEnabled != that.radarStatsEnabled) return false;
        if (!editModeTutorial.equals(that.editModeTutorial)) return false;
        if (allowedRegistrationWithoutPhone != that.allowedRegistrationWithoutPhone) return false;
        if (!metaThreadsFolderId.equals(that.metaThreadsFolderId)) return false;
        if (metaThreadsNewCounterEnabled != that.metaThreadsNewCounterEnabled) return false;
        if (metaThreadBoldDomainsEnabled != that.metaThreadBoldDomainsEnabled) return false;
        if (safetyVerificationEnabled != that.safetyVerificationEnabled) return false;
        if (shouldShowRemoveDialogFromMailViewFlag != that.shouldShowRemoveDialogFromMailViewFlag) return false;
        if (recaptchaEnabled != that.recaptchaEnabled) return false;
        // Pattern does not override equals, so the patterns are compared by their source strings
        // through pattern().
        if (!existingLoginSuppressedOauth.pattern().equals(that.existingLoginSuppressedOauth.pattern())) return false;
        if (!newLoginSuppressedOauth.pattern().equals(that.newLoginSuppressedOauth.pattern())) return false;
        if (!notificationSettingsManufacturers.equals(that.notificationSettingsManufacturers)) return false;
        if (requestPhonePermissions != that.requestPhonePermissions) return false;
        if (!quickActionsTutorial.equals(that.quickActionsTutorial)) return false;
        if (sendHttpRequestAnalyticWithFilterEnabled != that.sendHttpRequestAnalyticWithFilterEnabled) return false;
        if (!payFromLetterPlates.equals(that.payFromLetterPlates)) return false;
        if (shrinkAttachmentsLimitSizeMb != that.shrinkAttachmentsLimitSizeMb) return false;
        if (prefetchAttachmentsLimitSizeMb != that.prefetchAttachmentsLimitSizeMb) return false;
        if (shrinkSoftModePeriodInDays != that.shrinkSoftModePeriodInDays) return false;
        // Negated null-safe check on jsonRepresentation: it returns true only when both sides are
        // null or both strings are equal.
        return !(jsonRepresentation != null ? !jsonRepresentation.equals(that.jsonRepresentation) : that.jsonRepresentation != null);
    }

    /**
     * Hashes a chosen subset of fields with the usual multiply-by-31 scheme, so equal instances
     * get equal hashes as long as the shared fields match.
     */
    @Override
    public int hashCode() {
        // Each step multiplies the running value by 31 and adds the next field's hash. If plates
        // hashes to 2 and strings to 5, the second step gives 31*2+5 = 67. int overflow simply
        // wraps around.
        int result = plates.hashCode();
        result = 31 * result + strings.hashCode();
        result = 31 * result + drawables.hashCode();
        result = 31 * result + allowedAdsManagement.hashCode();
        result = 31 * result + bandwidthConstants.hashCode();
        result = 31 * result + Arrays.hashCode(transactionCategoriesForSearch);
        result = 31 * result + schedule.hashCode();
        result = 31 * result + enabledAssertionsSet.hashCode();
        result = 31 * result + trustedUrls.hashCode();
        // Booleans contribute 1 for true and 0 for false.
        result = 31 * result + (trustedUrlsLoadingViewEnabled ? 1 : 0);
        result = 31 * result + newApiConfig.hashCode();
        result = 31 * result + dkimWarning.hashCode();
        result = 31 * result + enabledSounds.hashCode();
        result = 31 * result + allDistributors.hashCode();
        result = 31 * result + localPushesFetchPeriodSeconds;
        result = 31 * result + (unsubscribeEnabled ? 1 : 0);
        result = 31 * result + (counterBadgeEnabled ? 1 : 0);
        result = 31 * result + (checkFacebookInstalled ? 1 : 0);
        result = 31 * result + (addContactFooterEnabled ? 1 : 0);
        result = 31 * result + (libverifyEnabled ? 1 : 0);
        result = 31 * result + (resourcesOverridden ? 1 : 0);
        result = 31 * result + behaviorName.hashCode();
        result = 31 * result + connectionSamplingPeriodSeconds;
        result = 31 * result + (logsInCrashReportEnabled ? 1 : 0);
        result = 31 * result + (msgBodyAdBlockEnabled ? 1 : 0);
        result = 31 * result + (userDataRefreshEnabled ? 1 : 0);
        result = 31 * result + (shrinkEnabled ? 1 : 0);
        result = 31 * result + minSupportedSBrowserVersion.hashCode();
        // Nullable strings contribute 0 when null, matching the null-safe checks in equals.
        result = 31 * result + (cleanMasterUrl != null ? cleanMasterUrl.hashCode() : 0);
        result = 31 * result + (restoreAccessUrl != null ? restoreAccessUrl.hashCode() : 0);
        result = 31 * result + (cloudUploadEnabled ? 1 : 0);
        result = 31 * result + (moneyTransferEnabled ? 1 : 0);
        result = 31 * result + (realSelectAllEnabled ? 1 : 0);
        result = 31 * result + drawerScrollAngle;
        result = 31 * result + (firebasePerformanceEnabled ? 1 : 0);
        result = 31 * result + outDatePeriod;
        result = 31 * result + (personalDataProcessingDenialVisible ? 1 : 0);
        result = 31 * result + (webViewMixedSourcesEnabled ? 1 : 0);
        result = 31 * result + subscriptionList.hashCode();
        result = 31 * result + dkimMoreUrl.hashCode();
        result = 31 * result + (autoBlockQuoteEnabled ? 1 : 0);
        result = 31 * result + serverQuotationTrashold;
        result = 31 * result + (smartReplyEnabled ? 1 : 0);
        result = 31 * result + (smartLockEnabled ? 1 : 0);
        result = 31 * result + (accountManagerEnabled ? 1 : 0);
        result = 31 * result + (lightModeEnabled ? 1 : 0);
        result = 31 * result + (movePushSupported ? 1 : 0);
        result = 31 * result + (submitFormEnabled ? 1 : 0);
        result = 31 * result + domainsForSignInSuggests.hashCode();
        result = 31 * result + accountManagerTypesForSignInSuggests.hashCode();
        // Folds the 64-bit issueTime into an int by XOR-ing its high and low halves. For issueTime
        // 4294967298 (high half 1, low half 2), issueTime >>> 32 is 1, the XOR gives 4294967299,
        // and the int cast keeps 3.
        result = 31 * result + (int) (issueTime ^ (issueTime >>> 32));
        result = 31 * result + (jsonRepresentation != null ? jsonRepresentation.hashCode() : 0);
        result = 31 * result + providersInfo.hashCode();
        result = 31 * result + (usingJsCalculatedHeight ? 1 : 0);
        result = 31 * result + (radarStatsEnabled ? 1 : 0);
        result = 31 * result + editModeTutorial.hashCode();
        result = 31 * result + (allowedRegistrationWithoutPhone ? 1 : 0);
        result = 31 * result + metaThreadsFolderId.hashCode();
        result = 31 * result + (metaThreadsNewCounterEnabled ? 1 : 0);
        result = 31 * result + (metaThreadBoldDomainsEnabled ? 1 : 0);
        result = 31 * result + (safetyVerificationEnabled ? 1 : 0);
        result = 31 * result + (shouldShowRemoveDialogFromMailViewFlag ? 1 : 0);
        result = 31 * result + (recaptchaEnabled ? 1 : 0);
        // Hashes the pattern source strings, matching how equals compares the patterns.
        result = 31 * result + existingLoginSuppressedOauth.pattern().hashCode();
        result = 31 * result + newLoginSuppressedOauth.pattern().hashCode();
        result = 31 * result + notificationSettingsManufacturers.hashCode();
        result = 31 * result + (requestPhonePermissions ? 1 : 0);
        result = 31 * result + payFromLetterPlates.hashCode();
        result = 31 * result + quickActionsTutorial.hashCode();
        result = 31 * result + (sendHttpRequestAnalyticWithFilterEnabled ? 1 : 0);
        result = 31 * result + shrinkAttachmentsLimitSizeMb;
        result = 31 * result + prefetchAttachmentsLimitSizeMb;
        result = 31 * result + shrinkSoftModePeriodInDays;
        return result;
    }

    /**
     * Builds a single-line dump of most fields. The labels mostly carry an m prefix and often
     * differ from the field names, for example mAdsSubscriptions for subscriptionList, so map
     * labels back to fields by reading this method.
     */
    @Override
    public String toString() {
        // A few entries go through getters instead of fields, which gives the same values because
        // those getters return the fields. The manufacturer list is printed through toArray and
        // Arrays.toString, and the patterns print their source strings.
        return "MailAppConfiguration{" +
                "mPlates=" + plates +
                ", mStrings=" + strings +
                ", mDrawables=" + drawables +
                ", mAllowedAdsManagement=" + allowedAdsManagement +
                ", mBandwidthConstants=" + bandwidthConstants +
                ", mTransactionCategoriesForSearch=" + Arrays.toString(transactionCategoriesForSearch) +
                ", mSchedule=" + schedule +
                ", mEnabledAssertions=" + enabledAssertionsSet +
                ", mTrustedUrls=" + trustedUrls +
                ", mTrustedUrlsLoadingViewEnabled=" + trustedUrlsLoadingViewEnabled +
                ", mStickers=" + stickers +
                ", mNewApiConfig=" + newApiConfig +
                ", mDKIMWarning=" + dkimWarning +
                ", mSoundKeys=" + enabledSounds +
                ", mDistributors=" + allDistributors +
                ", mLocalPushedFetchPeriodSeconds=" + localPushesFetchPeriodSeconds +
                ", mUnsubscribeEnabled=" + unsubscribeEnabled +
                ", mCounterBadgeEnabled=" + counterBadgeEnabled +
                ", mCheckFacebookInstalled=" + checkFacebookInstalled +
                ", mAddContactFooterEnabled=" + addContactFooterEnabled +
                ", mLibverifyEnabled=" + libverifyEnabled +
                ", mIsResourcesOverridden=" + resourcesOverridden +
                ", mBehaviorName='" + behaviorName + '\'' +
                ", mConnectionSamplingPeriodSeconds=" + connectionSamplingPeriodSeconds +
                ", mLogsInCrashReportEnabled=" + logsInCrashReportEnabled +
                ", mMsgBodyAdBlockEnabled=" + msgBodyAdBlockEnabled +
                ", mUserDataRefreshEnabled=" + userDataRefreshEnabled +
                ", mShrinkEnabled=" + shrinkEnabled +
                ", mMinSupportedSbrowserVersion='" + minSupportedSBrowserVersion + '\'' +
                ", mCloudUploadEnabled=" + cloudUploadEnabled +
                ", mMoneyTransferEnabled=" + moneyTransferEnabled +
                ", mRealSelectAllEnabled=" + realSelectAllEnabled +
                ", mDrawerScrollAngle=" + drawerScrollAngle +
                ", mFirebasePerformanceEnabled=" + firebasePerformanceEnabled +
                ", mOutDatePeriod=" + outDatePeriod +
                ", mPersonalDataProcessingDenialVisible=" + personalDataProcessingDenialVisible +
                ", mWebviewMixedSourcesEnabled=" + webViewMixedSourcesEnabled +
                ", mAdsSubscriptions=" + subscriptionList +
                ", mDefaultDkimMoreUrl='" + dkimMoreUrl + '\'' +
                ", mBackendQuoteEnabled=" + autoBlockQuoteEnabled +
                ", mServerQuotationTrashold=" + serverQuotationTrashold +
                ", mSmartReplyEnabled=" + smartReplyEnabled +
                ", mSmartlockEnabled=" + smartLockEnabled +
                ", mAmEnabled=" + accountManagerEnabled +
                ", mIsLightModeEnabled=" + lightModeEnabled +
                ", mAccountManagerDomains=" + domainsForSignInSuggests +
                ", mAccountTypesForSuggests=" + accountManagerTypesForSignInSuggests +
                ", mIssueTime=" + issueTime +
                ", mJsonRepresentation='" + jsonRepresentation + '\'' +
                ", mProvidersInfo='" + providersInfo + '\'' +
                ", mMetaThreadColors=" + metaThreadColors +
                ", mMetaThreadStatus=" + metaThreadStatusLookup +
                ", mMetaThreadsFolderId" + metaThreadsFolderId +
                ", mIsMetaThreadsNewCounterEnabled=" + metaThreadsNewCounterEnabled +
                ", mEditModeTutorial=" + editModeTutorial +
                ", mIsMetaThreadsBoldDomainsEnabled=" + metaThreadBoldDomainsEnabled +
                ", submitFormEnabled=" + isSubmitFormEnabled() +
                ", mIsUsingJsCalculatedHeight=" + isUsingJsCalculatedHeight() +
                ", mIsUsingJsCalculatedHeight=" + isRadarStatsEnabled() +
                ", mIsAllowedRegistrationWithoutPhone=" + isAllowedRegistrationWithoutPhone() +
                ", isRemoveAfterSpamEnabled=" + isRemoveAfterSpamEnabled() +
                ", isRemoveAfterSpamGrantedByDefault=" + isRemoveAfterSpamGrantedByDefault() +
                ", isRemoveAfterSpamNewslettersOnly=" + isRemoveAfterSpamNewslettersOnly() +
                ", mCleanMasterUrl=" + cleanMasterUrl +
                ", mIsSafetyVerificationEnabled=" + safetyVerificationEnabled +
                ", mIsMovePushSupported=" + movePushSupported +
                ", mIsRecaptchaEnabled=" + recaptchaEnabled +
                ", mIsRemoveDialogShownInMailView=" + shouldShowRemoveDialogFromMailViewFlag +
                ", mRestoreAccessUrl=" + restoreAccessUrl +
                ", mExistingLoginSuppressedOauth=" + existingLoginSuppressedOauth +
                ", mNewLoginSuppressedOauth=" + newLoginSuppressedOauth +
                ", mNotificationSettingsManufacturers=" + Arrays.toString(notificationSettingsManufacturers.toArray()) +
                ", mRequestPhonePermissions=" + requestPhonePermissions +
                ", mQuickActionsTutorial=" + quickActionsTutorial +
                ", mCodeAuthUrl=" + codeAuthUrl +
                ", mPayFromLetterPlates=" + payFromLetterPlates +
                ", mIsSendHttpRequestAnalyticWithFilterEnabled=" + sendHttpRequestAnalyticWithFilterEnabled +
                ", mShrinkAttachmentsLimitSizeMb=" + shrinkAttachmentsLimitSizeMb +
                ", mPrefetchAttachmentsLimitSizeMb=" + prefetchAttachmentsLimitSizeMb +
                ", mShrinkSoftModePeriodInDays=" + shrinkSoftModePeriodInDays +
                '}';
    }
}
