/*
 * Refreshes cached user profile data for stored mail accounts, at most about once a week. The
 * group first loads accounts from the mail cache; if the last refresh is older than seven days, it
 * adds a profile request for each account whose mailbox supports user data. A successful request
 * adds a database insert of the profile and a user data load, while an auth failure marks the
 * account unauthorized. Requested logins and logins whose insert wrote rows are tracked so that
 * completion stamps a new refresh date only when every requested profile was saved.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.database.InsertUserProfileDataCommand;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshUserDataSettings;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

public class RefreshUserDataCommand extends CommandGroup {

    private Context appContext;
    /**
     * Logins a profile request was added for; compared by count with savedLogins on completion.
     */
    private List<String> refreshedLogins = new ArrayList<String>();
    /**
     * Logins whose profile insert reported at least one written row.
     */
    private List<String> savedLogins = new ArrayList<String>();

    public RefreshUserDataCommand(Context context) {
        appContext = context.getApplicationContext();
        addCommand(new LoadAccountsInMailCacheCmd(appContext));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);

        if (command instanceof LoadAccountsInMailCacheCmd && result != null) {
            final AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            // A failed cache load stops the chain here, so no requests are added and the refresh
            // date stays unchanged.
            if (response.isFailed()) {
                return result;
            }
            List<MailboxProfile> profiles = response.getList();
            // Seven days is 604,800,000 ms; a stored date eight days old falls before the cutoff
            // and a refresh runs, while one six days old adds nothing.
            if (profiles != null
                    && RefreshUserDataSettings.from(appContext).getUserRefreshDate().before(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)))) {

                for (MailboxProfile profile : profiles) {
                    MailboxContext context = new BaseMailboxContext(profile);
                    if (context.isFeatureSupported(MailFeature.USER_DATA)) {
                        refreshedLogins.add(profile.getLogin());
                        addCommand(new UserProfileRequestCommand(appContext, new ServerCommandEmailParams(context)));
                    }
                }
            }
        } else if (command instanceof UserProfileRequestCommand && result != null) {
            if (result instanceof CommandStatus.OK) {
                saveProfileData((UserProfileRequestCommand.UserProfileInfo) ((CommandStatus.OK) result).getData());
                addServerCommand(((UserProfileRequestCommand) command).getMailboxContext());
            } else if (result instanceof CommandStatus.NO_AUTH || result instanceof CommandStatus.BAD_SESSION) {
                String login = ((UserProfileRequestCommand) command).getParams().getMailboxContext().getProfile().getLogin();
                markUnauthorized(new Account(login, "com.my.mail"));
            }
        } else if (command instanceof InsertUserProfileDataCommand && result != null) {
            if (((AsyncDbHandler.CommonResponse) result).getCount() > 0) {
                savedLogins.add( ((InsertUserProfileDataCommand) command).getParams().getLogin() );
            }
        }
        return result;
    }

    @Override
    protected void onExecutionComplete() {
        // Only counts are compared: for example 3 requested and 2 saved leaves the old date, so
        // the next run tries again; zero requested also leaves it.
        if (refreshedLogins.size() > 0 && refreshedLogins.size() == savedLogins.size()) {
            RefreshUserDataSettings.from(appContext).setRefreshDate(new Date());
        }
    }

    private void markUnauthorized(Account account) {
        AccountManagerWrapper accountManagerWrapper = Authenticator.getAccountManagerWrapper(appContext);
        accountManagerWrapper.setPassword(account, null);
        accountManagerWrapper.setUserData(account, "key_unauthorized", "value_unauthorized");
    }

    private void saveProfileData(UserProfileRequestCommand.UserProfileInfo data) {
        UserProfileData profileData = new UserProfileData(data.getUserId(), data.getLogin(), data.getFirstName(),
                data.getLastName(), data.getAvatarUrl(), data.getEmail());
        addCommand(new InsertUserProfileDataCommand(appContext, profileData));
    }

    private void addServerCommand(MailboxContext mailboxContext) {
        addCommand(new UserDataLoadCommand(appContext, new ServerCommandEmailParams(mailboxContext)));
    }

}
