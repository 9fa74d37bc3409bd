package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.util.EventLoggerCache;

/**
 * Hands the events kept while logging was undecided to the tracker that now logs them.
 */
public class InitLoggerCommand extends Command<AnalyticsLogger, Void> {

    private final EventLoggerCache mCache;

    public InitLoggerCommand(AnalyticsLogger tracker, EventLoggerCache cache) {
        super(tracker);
        mCache = cache;
    }

    @Override
    protected Void onExecute(CommandExecutors executors) {
        mCache.replayTo(getParams());
        return null;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("IPC");
    }
}
