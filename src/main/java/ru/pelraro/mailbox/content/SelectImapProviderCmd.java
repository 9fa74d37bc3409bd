/*
 * Command whose parameter is a login string. It asks an injected resolver for the IMAP provider of
 * that account and wraps a non-null result in an OK status, or returns the IMAP_NOT_FOUND error
 * status when the resolver gives null.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.imap.ImapProvider;
import ru.pelraro.mailbox.cmd.imap.ImapProviderResolver;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class SelectImapProviderCmd extends Command<String, CommandStatus<ImapProvider>> {

    /**
     * A dedicated error subtype, so callers can tell a missing provider apart from other errors by
     * its class.
     */
    public static class IMAP_NOT_FOUND extends CommandStatus.ERROR<ImapProvider> {
    }

    private final ImapProviderResolver mResolveDelegate;

    public SelectImapProviderCmd(ImapProviderResolver resolverDelegate, String login) {
        super(login);
        mResolveDelegate = resolverDelegate;
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandExecutors controller) {
        return controller.getSingleCommandExecutor("IPC");
    }

    @Nullable
    @Override
    protected CommandStatus<ImapProvider> onExecute(CommandExecutors controller) {
        // The login is wrapped in an Account of the app's own account type before the resolver is
        // queried.
        Account account = new Account(getParams(), "com.my.mail");
        ImapProvider provider = mResolveDelegate.resolveProvider(account);
        if (provider != null) {
            return new CommandStatus.OK<>(provider);
        } else {
            return new IMAP_NOT_FOUND();
        }
    }
}
