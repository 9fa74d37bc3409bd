/*
 * Runs locally on the IPC executor and sends nothing. It creates a MultiAccountSettings for the
 * params' token and adds one flat string map per profile, keyed by login. Each map holds
 * "all_folders". When a filter accessor is given, it also holds, for folders and for services, the
 * group switch state and a comma-separated list of item ids picked for that login. The resulting
 * settings are what the push settings request posts.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.apache.commons.collections4.CollectionUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.util.push.MultiAccountSettings;

/**
 * Builds the push subscription of the device's token for the given accounts: per account, whether
 * pushes come from all folders, and the folder and service filters (group switch and the items
 * switched off). The result is sent by SendPushSettingsRequestCommand.
 */
public class SubscribePushCommand extends Command<SubscribePushCommand.SubscribePushParams, MultiAccountSettings> {

    public SubscribePushCommand(Context context, SubscribePushParams params) {
        super(params);
    }

    @Override
    protected MultiAccountSettings onExecute(CommandExecutors executors) {
        SubscribePushParams params = getParams();
        MultiAccountSettings settings = new MultiAccountSettings(params.getToken());
        for (MailboxProfile profile : params.getProfiles()) {
            // Accounts are added in the order of the profile list.
            settings.addAccount(profile.getLogin(), createAccountSettings(profile.getLogin(), params));
        }
        return settings;
    }

    static Map<String, String> createAccountSettings(String login, SubscribePushParams params) {
        // LinkedHashMap keeps insertion order, so the keys come out as all_folders,
        // folders_enabled, folders_disabled, services_enabled, services_disabled. For example:
        // {all_folders=1, folders_enabled=1, folders_disabled=12,15, services_enabled=0,
        // services_disabled=}.
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("all_folders", params.isPushFromAllFolders() ? "1" : "0");
        FilterAccessor filters = params.getFilterAccessor();
        // With no filter accessor, only "all_folders" is sent for the account.
        if (filters != null) {
            putFilters(settings, "folders", filters, PushFilter.Type.FOLDER, login);
            putFilters(settings, "services", filters, PushFilter.Type.SERVICE, login);
        }
        return settings;
    }

    private static void putFilters(Map<String, String> settings, String name, FilterAccessor filters,
                                   PushFilter.Type type, String login) {
        settings.put(name + "_enabled", filters.getGroupFilter(type).getState() ? "1" : "0");
        // The entries of this type are narrowed by a predicate built from the login and false, and
        // the survivors are then mapped to their item ids.
        Collection<PushFilterEntity> disabled = CollectionUtils.select(filters.get(type),
                new FilterAccessor.PushFilterByParams(login, false));
        Collection<Long> ids = CollectionUtils.collect(disabled, FilterAccessor.CONVERTER_FILTERS_TO_ITEM_ID);
        // Joining an empty collection gives "", so the "_disabled" key is always present. Ids 12
        // and 15 give "12,15".
        settings.put(name + "_disabled", TextUtils.join(",", ids));
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("IPC");
    }

    public static class SubscribePushParams {

        private final MailboxContext mMailboxContext;
        private final boolean mPushFromAllFolders;
        private final String mToken;
        private final List<MailboxProfile> mProfiles;
        /**
         * May be null; createAccountSettings then skips all filter keys.
         */
        private final FilterAccessor mFilterAccessor;

        public SubscribePushParams(MailboxContext mailboxContext, boolean pushFromAllFolders, String token,
                                   List<MailboxProfile> profiles, FilterAccessor filterAccessor) {
            mMailboxContext = mailboxContext;
            mPushFromAllFolders = pushFromAllFolders;
            mToken = token;
            mProfiles = profiles;
            mFilterAccessor = filterAccessor;
        }

        public MailboxContext getMailboxContext() {
            return mMailboxContext;
        }

        public boolean isPushFromAllFolders() {
            return mPushFromAllFolders;
        }

        public String getToken() {
            return mToken;
        }

        public List<MailboxProfile> getProfiles() {
            return mProfiles;
        }

        public FilterAccessor getFilterAccessor() {
            return mFilterAccessor;
        }
    }
}
