/*
 * Reads the auth token of the Mpop token type held for the profile's login and writes it as a
 * cookie for the web view host. On API 21 and later the cookie store is flushed after writing.
 * Returns OK once the cookie is set.
 */
package ru.pelraro.mailbox.cmd.database;

import android.accounts.Account;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.CookieManager;

import com.my.mail.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Hands the Mpop session stored for the profile's account to the browser cookie store, so mail
 * pages opened in a web view are signed in. ERROR when the account has no session.
 */
public class UpdateSessionWithProfileCmd extends Command<MailboxProfile, CommandStatus<?>> {

    private static final String ACCOUNT_TYPE = "com.my.mail";
    private static final String MPOP_TOKEN_TYPE = "ru.pelraro.mpop.token";
    private static final String MPOP_COOKIE = "Mpop";

    private final Context mContext;

    public UpdateSessionWithProfileCmd(Context context, MailboxProfile profile) {
        super(profile);
        // Holding the application context keeps the command from retaining an activity while it
        // waits to run.
        mContext = context.getApplicationContext();
    }

    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        String login = getParams().getLogin();
        // peekAuthToken takes the token the account manager already holds for this login and type;
        // a null result is handled below.
        String session = Authenticator.getAccountManagerWrapper(mContext)
                .peekAuthToken(new Account(login, ACCOUNT_TYPE), MPOP_TOKEN_TYPE);
        if (session == null) {
            return new CommandStatus.ERROR<>();
        }
        CookieManager cookieManager = CookieManager.getInstance();
        // The cookie is set for https on the host from resources with path /, so every page under
        // that host receives it.
        cookieManager.setCookie("https://" + mContext.getString(R.string.webview_base_host),
                MPOP_COOKIE + "=" + session + "; path=/");
        // CookieManager.flush only exists from API 21, so on older versions the cookie is left to
        // the platform to persist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }
        return new CommandStatus.OK<>();
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        // Runs on the single command executor that executors returns for that name.
        return executors.getSingleCommandExecutor("IPC");
    }
}
