/*
 * Builds IMAP commands typed as ImapProviderResolver: an authenticator for a given provider, auth
 * type and login, or a default command bound to a context. Both routes end in passThrough, which
 * hands the built command back as is.
 */
package ru.pelraro;

import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.cmd.imap.DefaultImapCommand;
import ru.pelraro.mailbox.cmd.imap.ImapAccountAuthenticator;
import ru.pelraro.mailbox.cmd.imap.ImapProviderResolver;

public abstract class ImapCommandFactory {

    public static ImapProviderResolver createAuthCommand(Context context, ConfigurationRepository provider, Authenticator.Type type, String login) {
        ImapAccountAuthenticator authCommand = new ImapAccountAuthenticator(provider, type, login);
        return passThrough(context, authCommand);
    }

    public static ImapProviderResolver createDefaultCommand(Context context) {
        DefaultImapCommand command = new DefaultImapCommand(context);
        return passThrough(context, command);
    }

    private static ImapProviderResolver passThrough(Context context, ImapProviderResolver result) {

        return result;
    }
}
