package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DeleteAdvertisingUrlCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AdvertisingUrl;

/**
 * Calls one stored ad tracking URL; once the call went through, the URL is deleted. A failed call
 * keeps it for the next sync (see {@link SyncAdvertisingCommand}).
 */
public class TrackingUrlCommand extends CommandGroup {

    private final Context mContext;
    private final AdvertisingUrl mUrl;

    public TrackingUrlCommand(Context context, AdvertisingUrl url) {
        mContext = context;
        mUrl = url;
        addCommand(new LinkRedirectCommand(context, url.getUrl()));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        if (command instanceof LinkRedirectCommand) {
            if (result instanceof CommandStatus.OK) {
                addCommand(new DeleteAdvertisingUrlCommand(mContext, mUrl));
            } else {
                setResult(result);
            }
        } else if (command instanceof DeleteAdvertisingUrlCommand) {
            setResult(new CommandStatus.OK<>());
        }
        return result;
    }
}
