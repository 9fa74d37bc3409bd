/*
 * Serves a clicker token cached in the account's user data under three keys: the token, its ttl in
 * seconds and the millisecond time it was stored. getToken returns the cached token only while it
 * is fresh. Otherwise getToken starts a refresh and returns null at once, because the server
 * command runs asynchronously. When that command succeeds, its observer on the main thread writes
 * all three keys, so a later getToken call finds the new token.
 */
package ru.pelraro.mailapp.navigation;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.server.ClickerTokenCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.utils.Locator;

public class ClickerTokenProvider implements AutogenTokenProvider {

    private Context context;

    public ClickerTokenProvider(Context context) {
        this.context = context;
    }

    public static AutogenTokenProvider from(Context context) {
        return Locator.from(context).locate(AutogenTokenProvider.class);
    }

    @Override
    @Nullable
    public String getToken(String login) {
        // The account is rebuilt from the login alone, so each call reads the same user data as
        // refreshToken for that login.
        final Account account = new Account(login, "com.my.mail");
        final AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(context);
        // Both branches leave the method; a stale or missing token returns null even though a
        // refresh has been started.
        if (isTokenValid(account, accountManager))
            return accountManager.getUserData(account, "clicker_token");
        else
            refreshToken(login);
        return null;
    }

    // The token stays valid for its ttl (in seconds) after the stored update time
    private boolean isTokenValid(Account account, AccountManagerWrapper accountManager) {
        final String sTokenUpdated = accountManager.getUserData(account, "clicker_token_updated");
        if (TextUtils.isEmpty(sTokenUpdated))
            return false;
        long tokenUpdated = Long.parseLong(sTokenUpdated);
        // The ttl is in seconds and the update time in milliseconds: a token stored at 1,000,000
        // ms with ttl 60 stays valid until 1,060,000 ms.
        long tokenValid = tokenUpdated + TimeUnit.SECONDS.toMillis(Long.parseLong(accountManager.getUserData(account, "clicker_token_ttl")));
        return tokenValid > System.currentTimeMillis();
    }

    @Override
    public void refreshToken(String login) {
        final Account account = new Account(login, "com.my.mail");
        final AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(context);
        // Validity is checked again so a direct refreshToken call sends no command while the
        // cached token is still fresh.
        if (!isTokenValid(account, accountManager)) {
            final BaseMailboxContext mailboxContext = BaseMailboxContext.from(account, context);
            final CommandRequestFactory commandsArrayList = new CommandRequestFactory(context, mailboxContext, ClickerTokenCommand.class);
            commandsArrayList.addCommand(new ClickerTokenCommand(context, new ServerCommandEmailParams(mailboxContext)));
            // The result is observed on the main thread, so storeToken writes the user data there.
            commandsArrayList.execute(ArbiterProvider.getArbiter(context)).observe(ThreadSchedulers.mainThread(), new CommandFuture.CommandObserver<Object>() {

                @Override
                public void onDone(Object value) {
                    // Only an OK status carries ClickerTokenCommand.Data; any other status stores
                    // nothing, and the next getToken tries again.
                    if (CommandStatusHelper.statusOK(value)) {
                        final ClickerTokenCommand.Data data = (ClickerTokenCommand.Data) ((CommandStatus.OK) value).getData();
                        storeToken(account, accountManager, data);
                    }
                }

                private void storeToken(Account account, AccountManagerWrapper accountManager, ClickerTokenCommand.Data data) {
                    accountManager.setUserData(account, "clicker_token", data.getToken());
                    accountManager.setUserData(account, "clicker_token_ttl", String.valueOf(data.getTtl()));
                    // The update time is the moment the reply is stored, not when the server
                    // issued the token, so the ttl counts from local receipt.
                    accountManager.setUserData(account, "clicker_token_updated", String.valueOf(System.currentTimeMillis()));
                }

                // Cancellation and errors are ignored; the stale state stays, so the next getToken
                // starts another refresh.
                @Override
                public void onCancelled() {
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }
    }

}
