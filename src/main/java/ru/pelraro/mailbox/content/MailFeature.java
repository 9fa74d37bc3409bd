/*
 * Describes app features as fixed sets of requirements that decide whether a feature can be
 * offered for a given mailbox. Each MailFeature constant holds one or more FeatureRequirement
 * objects sharing a parameter type P, and getRequirements hands out a copy of that array for a
 * caller to evaluate with a MailboxContext and P arguments. Transport requirements ignore the
 * arguments and compare the profile's transport type with HTTP or IMAP. Configuration requirements
 * take a single Context, find the ConfigurationRepository through Locator and test one value of
 * the current Configuration. The remaining requirements read fields from their own parameter
 * objects.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.impl.HttpTransportComposite;
import ru.pelraro.utils.ConnectionUtils;
import ru.pelraro.utils.Locator;

public class MailFeature<P> {

    /**
     * Features typed Void carry only a transport check, which never reads its arguments, so
     * callers can pass no params.
     */
    public static final MailFeature<Void> REDIRECT_MAIL = new MailFeature<>(new HttpTransportRequirement<>());
    public static final MailFeature<Void> THREADS = new MailFeature<>(new HttpTransportRequirement<>());
    public static final MailFeature<Void> HELPERS = new MailFeature<>(new HttpTransportRequirement<>());
    public static final MailFeature<Void> EDIT_FOLDERS_LIST = new MailFeature<>(new HttpTransportRequirement<>());
    public static final MailFeature<Void> USER_DATA = new MailFeature<>(new HttpTransportRequirement<>());
    public static final MailFeature<Void> SAVE_TO_CLOUD = new MailFeature<>(new HttpTransportRequirement<>());
    public static final MailFeature<Void> FILTERS = new MailFeature<>(new HttpTransportRequirement<>());
    public static final MailFeature<Void> ADDRESS_BOOK = new MailFeature<>(new HttpTransportRequirement<>());
    public static final MailFeature<Void> NOTIFICATIONS = new MailFeature<>(new HttpTransportRequirement<>());
    public static final MailFeature<Void> ATTACHMENTS_SEARCH = new MailFeature<>(new HttpTransportRequirement<>());
    public static final MailFeature<Void> SEARCH_SUGGESTIONS = new MailFeature<>(new HttpTransportRequirement<>());
    public static final MailFeature<Void> SEARCH_BY_TRANSACTIONS_CATEGORY = new MailFeature<>(new HttpTransportRequirement<>());
    /**
     * These two require IMAP transport rather than HTTP.
     */
    public static final MailFeature<Void> SAVE_SENT_MESSAGES_SETTINGS = new MailFeature<>(new ImapTransportRequirement<>());
    public static final MailFeature<Void> NULL_WEBVIEW_BASE_URL = new MailFeature<>(new ImapTransportRequirement<>());
    public static final MailFeature<Void> DENY_PERSONAL_DATA_PROCESSING = new MailFeature<>(new HttpTransportRequirement<>());
    public static final MailFeature<Void> RECEIVE_NEWSLETTERS = new MailFeature<>(new HttpTransportRequirement<>());
    public static final MailFeature<Void> PRIVACY_POLICY = new MailFeature<>(new HttpTransportRequirement<>());
    public static final MailFeature<Void> META_THREADS = new MailFeature<>(new HttpTransportRequirement<>());
    public static final MailFeature<Void> ADD_PHONE = new MailFeature<>(new HttpTransportRequirement<>());

    /**
     * Features with a configuration requirement expect exactly one Context argument; passing none
     * or several makes getSingleParam throw IllegalArgumentException.
     */
    public static final MailFeature<Context> COMMON_MAIL_LIST = new MailFeature<>(new HttpTransportRequirement<>(), new CommonMailListRequirement());
    public static final MailFeature<Context> UNSUBSCRIBE_MAIL = new MailFeature<>(new HttpTransportRequirement<>(), new UnsubscribeRequirement());
    public static final MailFeature<GoogleArchiveParams> GOOGLE_ARCHIVE_ACTION = new MailFeature<>(new HttpTransportRequirement<>()
            , new GoogleArchiveRequirement());
    public static final MailFeature<Context> SCHEDULE_SEND = new MailFeature<>(new HttpTransportRequirement<>()
            , new TornadoSendingApiRequirement(), new ScheduleSendRequirement());
    public static final MailFeature<Context> CLOUD_UPLOAD = new MailFeature<>(new HttpTransportRequirement<>()
            , new TornadoSendingApiRequirement(), new CloudStockRequirement());
    public static final MailFeature<Context> MONEY_TRANSFER = new MailFeature<>(new HttpTransportRequirement<>()
            , new TornadoSendingApiRequirement(), new MoneyTransferRequirement());
    /**
     * With no transport requirement, cloud download and auto block quotation depend only on
     * configuration, whatever the profile's transport type.
     */
    public static final MailFeature<Context> CLOUD_DOWNLOAD = new MailFeature<>(new CloudStockRequirement());
    public static final MailFeature<Context> AUTO_BLOCK_QUOTATION = new MailFeature<>(new TornadoSendingApiRequirement(), new AutoBlockQuoteRequirement());
    public static final MailFeature<Context> SMART_REPLY = new MailFeature<>(new HttpTransportRequirement<>(), new SmartReplyRequirement());
    public static final MailFeature<RemoveAfterSpamParams> REMOVE_AFTER_SPAM = new MailFeature<>(new HttpTransportRequirement<>(), new RemoveAfterSpamRequirement());
    public static final MailFeature<Context> MANAGE_SUBSCRIPTIONS = new MailFeature<>(new ManageSubscriptionRequirement(), new HttpTransportRequirement<Context>());
    public static final MailFeature<Context> RESTORE_ACCESS = new MailFeature<>(new RestoreAccessRequirement(), new HttpTransportRequirement<Context>());
    /**
     * Typed Context, but its only requirement is the HTTP check, so the Context argument is never
     * read.
     */
    public static final MailFeature<Context> PAYMENTS = new MailFeature<>(new HttpTransportRequirement<>());

    /**
     * The folder check reads its ChangeCategoryParams; the HTTP check ignores it.
     */
    public static final MailFeature<ChangeCategoryParams> CHANGE_CATEGORY = new MailFeature<>(new HttpTransportRequirement<>(), new ChangeCategoryRequirement());

    /**
     * Never empty, since the constructor rejects a null or zero-length array.
     */
    private final FeatureRequirement<P>[] mRequirements;

    /**
     * The varargs array is stored as given, so each constant keeps the array built by its own
     * constructor call.
     */
    private MailFeature(FeatureRequirement<P>... requirements) {
        if (requirements == null || requirements.length <= 0) {
            throw new IllegalArgumentException("please put checkers into params");
        }

        mRequirements = requirements;
    }

    public FeatureRequirement<P>[] getRequirements() {
        // Returns a new array so callers cannot replace entries of the shared constant; the
        // requirement objects in it are the same instances.
        return Arrays.copyOf(mRequirements, mRequirements.length);
    }

    /**
     * Satisfied when the configuration has a non-empty restore access URL. The one-argument
     * overload lets code test a Configuration directly with null as ctx, which the override never
     * reads.
     */
    private static class RestoreAccessRequirement extends ConfigurationRequirement {
        public boolean isSatisfied(Configuration config) {
            return isSatisfied(null, config);
        }

        @Override
        public boolean isSatisfied(MailboxContext ctx, Configuration config) {
            return !TextUtils.isEmpty(config.getRestoreAccessUrl());
        }
    }

    /**
     * Same shape as RestoreAccessRequirement, but tests that the clean master URL is non-empty.
     */
    private static class ManageSubscriptionRequirement extends ConfigurationRequirement {
        public boolean isSatisfied(Configuration config) {
            return isSatisfied(null, config);
        }

        @Override
        public boolean isSatisfied(MailboxContext ctx, Configuration config) {
            return !TextUtils.isEmpty(config.getCleanMasterUrl());
        }
    }

    /**
     * Argument for CHANGE_CATEGORY; its requirement reads only the folder id.
     */
    public static class ChangeCategoryParams {
        private final Context mContext;
        private final long mFolderId;

        public ChangeCategoryParams(Context context, long folderId) {
            mContext = context;
            mFolderId = folderId;
        }

        public Context getContext() {
            return mContext;
        }

        public long getFolderId() {
            return mFolderId;
        }
    }

    private static class ChangeCategoryRequirement extends FeatureRequirement<ChangeCategoryParams> {
        @Override
        public boolean isSatisfied(MailboxContext ctx, ChangeCategoryParams... params) {
            // Exactly one params object is required. Any id other than the four listed passes, so
            // a folderId of 1 returns true while 950 returns false.
            long folderId = getSingleParam(params).getFolderId();
            // category change is not available for these folder ids
            return folderId != 500002L &&
                    folderId != 950L &&
                    folderId != 500000L &&
                    folderId != 500014L;
        }
    }

    /**
     * Argument for REMOVE_AFTER_SPAM; its Context serves both the configuration lookup and the
     * network check.
     */
    public static final class RemoveAfterSpamParams {
        private final Context mContext;
        private final boolean mContainsNewsletter;

        public RemoveAfterSpamParams(Context context, boolean containsNewsletter) {
            mContext = context;
            mContainsNewsletter = containsNewsletter;
        }

        public Context getContext() {
            return mContext;
        }

        public boolean isContainsNewsletter() {
            return mContainsNewsletter;
        }
    }

    /**
     * The fields are private with no getters; GoogleArchiveRequirement reads them directly, which
     * nested classes of MailFeature may do.
     */
    public static final class GoogleArchiveParams {
        private final boolean hasAllMailFolder;
        private final String accountType;

        public GoogleArchiveParams(boolean hasAllMailFolder, String accountType) {
            this.hasAllMailFolder = hasAllMailFolder;
            this.accountType = accountType;
        }
    }

    private static class RemoveAfterSpamRequirement extends FeatureRequirement<RemoveAfterSpamParams> {
        @Override
        public boolean isSatisfied(MailboxContext ctx, RemoveAfterSpamParams... params) {
            RemoveAfterSpamParams singleParam = getSingleParam(params);
            Configuration cfg = Locator.from(singleParam.getContext())
                    .locate(ConfigurationRepository.class)
                    .getConfiguration();
            // The three checks stop at the first false, so the network state is not queried when
            // the configuration flag is off.
            boolean configAllowsRemoving = cfg.isRemoveAfterSpamEnabled();
            return configAllowsRemoving &&
                    ConnectionUtils.isNetworkAvailable(singleParam.getContext()) &&
                    singleParam.isContainsNewsletter();
        }
    }

    private static class MoneyTransferRequirement extends ConfigurationRequirement {
        @Override
        public boolean isSatisfied(MailboxContext ctx, Configuration config) {
            return config.isMoneyTransferEnabled();
        }
    }

    private static class GoogleArchiveRequirement extends FeatureRequirement<GoogleArchiveParams> {
        @Override
        public boolean isSatisfied(MailboxContext ctx, GoogleArchiveParams... params) {
            GoogleArchiveParams singleParam = getSingleParam(params);
            // Calling equals on the OAuth constant's string means a null accountType yields false
            // instead of throwing; hasAllMailFolder must also be true.
            return Authenticator.Type.OAUTH.toString().equals(singleParam.accountType) &&
                    singleParam.hasAllMailFolder;
        }
    }

    private static class CommonMailListRequirement extends ConfigurationRequirement {

        @Override
        public boolean isSatisfied(MailboxContext ctx, Configuration config) {
            return config.isCommonMailAdapterPreferred();
        }
    }

    private static class SmartReplyRequirement extends ConfigurationRequirement {

        @Override
        public boolean isSatisfied(MailboxContext ctx, Configuration config) {
            return config.isSmartReplyEnabled();
        }
    }

    private static class AutoBlockQuoteRequirement extends ConfigurationRequirement {

        @Override
        public boolean isSatisfied(MailboxContext ctx, Configuration config) {
            return config.isAutoBlockQuoteEnabled();
        }
    }

    private static class ScheduleSendRequirement extends ConfigurationRequirement {

        @Override
        public boolean isSatisfied(MailboxContext ctx, Configuration config) {
            return config.getSchedule().isEnabled();
        }
    }

    private static class UnsubscribeRequirement extends ConfigurationRequirement {

        @Override
        public boolean isSatisfied(MailboxContext ctx, Configuration config) {
            return config.isUnsubscribeEnabled();
        }
    }

    private static class CloudStockRequirement extends ConfigurationRequirement {

        @Override
        public boolean isSatisfied(MailboxContext ctx, Configuration config) {
            return config.isCloudUploadEnabled();
        }
    }

    private static class TornadoSendingApiRequirement extends ConfigurationRequirement {

        @Override
        public boolean isSatisfied(MailboxContext ctx, Configuration config) {
            // The check uses the enum constant's name as a string, so renaming MESSAGES_SEND would
            // turn this requirement off unless the configuration values change to match.
            return config.getNewApiConfig().contains(HttpTransportComposite.ResolveTransportStrategy.MESSAGES_SEND.name());
        }
    }

    /**
     * Turns a one-Context call into a Configuration check, so subclasses implement only the
     * two-argument variant.
     */
    private abstract static class ConfigurationRequirement extends FeatureRequirement<Context> {

        @Override
        public boolean isSatisfied(MailboxContext ctx, Context... params) {
            // getSingleParam throws unless exactly one Context is passed.
            ConfigurationRepository cp = Locator.from(getSingleParam(params)).locate(ConfigurationRepository.class);
            return isSatisfied(ctx, cp.getConfiguration());
        }

        /**
         * @param ctx may be nullable if there is no such context
         * @param config - configuration which can be used to resolve requirement
         * @return true if current feature requirement satisfied
         */
        public abstract boolean isSatisfied(MailboxContext ctx, Configuration config);

    }

    /**
     * Ignores params entirely but needs a non-null ctx with a profile, since it dereferences
     * ctx.getProfile() directly.
     */
    private static class BaseTransportRequirement<P> extends FeatureRequirement<P> {

        private final MailboxProfile.TransportType mTransportType;

        private BaseTransportRequirement(MailboxProfile.TransportType transportType) {
            mTransportType = transportType;
        }

        @Override
        public boolean isSatisfied(MailboxContext ctx, P... params) {
            // Enum identity comparison: an IMAP profile never satisfies an HTTP requirement, and
            // an HTTP profile never satisfies an IMAP one.
            return mTransportType == ctx.getProfile().getTransportType();
        }
    }

    private static class ImapTransportRequirement<P> extends BaseTransportRequirement<P> {

        private ImapTransportRequirement() {
            super(MailboxProfile.TransportType.IMAP);
        }
    }

    private static class HttpTransportRequirement<P> extends BaseTransportRequirement<P> {

        private HttpTransportRequirement() {
            super(MailboxProfile.TransportType.HTTP);
        }
    }

    /**
     * Base type for every check: params is a varargs array of the feature's P, and ctx may be null
     * only for checks that never read it.
     */
    public static abstract class FeatureRequirement<T> {

        /**
         * Extracts single param from array.
         * @param params - you must know exactly that there is only one param
         * @return extracted param
         * @throws IllegalArgumentException if incorrect state found, you must fix code to avoid this exception
         */
        protected T getSingleParam(T... params) throws IllegalArgumentException {
            // A null array, an empty array and two or more elements all throw; a single null
            // element is returned as null.
            if (params == null || params.length != 1) {
                throw new IllegalArgumentException("put one param");
            }
            return params[0];
        }

        public abstract boolean isSatisfied(MailboxContext ctx, T... params);

    }
}
