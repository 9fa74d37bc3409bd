/*
 * Runs on the single DATABASE executor and drops the cached MailboxProfile entry keyed by the
 * login given as the command parameter.
 */
package ru.pelraro.mailbox.cmd.database;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.cache.DoubledObjectCache;

/**
 * Removes what the in-memory cache keeps for one login; the parameter is that login.
 */
public class DeleteUserCacheCommand extends Command<String, Boolean> {

    private final DoubledObjectCache mCache;

    public DeleteUserCacheCommand(DoubledObjectCache cache, String login) {
        super(login);
        mCache = cache;
    }

    @Override
    protected Boolean onExecute(CommandExecutors executors) {
        // The key is the profile class plus the login. The result is TRUE whether or not an entry
        // was cached, because the outcome of remove is not read.
        mCache.remove(MailboxProfile.class, getParams());
        return Boolean.TRUE;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("DATABASE");
    }
}
