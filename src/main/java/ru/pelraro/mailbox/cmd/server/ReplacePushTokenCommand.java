package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.push.UnsubscribePushSettings;

/**
 * The first step of a push token change: what ends the subscription of the expired token for the
 * given accounts. UnsubscribePushCommand sends it; the new token is subscribed afterwards.
 */
public class ReplacePushTokenCommand extends Command<SubscribePushCommand.SubscribePushParams, UnsubscribePushSettings> {

    private final Context mContext;

    public ReplacePushTokenCommand(Context context, SubscribePushCommand.SubscribePushParams params) {
        super(params);
        mContext = context.getApplicationContext();
    }

    @Override
    protected UnsubscribePushSettings onExecute(CommandExecutors executors) {
        String expiredToken = ((MailApplication) mContext).getPushTransport().getExpiredToken();
        List<String> logins = new ArrayList<>();
        for (MailboxProfile profile : getParams().getProfiles()) {
            logins.add(profile.getLogin());
        }
        return new UnsubscribePushSettings(expiredToken, logins);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("IPC");
    }
}
