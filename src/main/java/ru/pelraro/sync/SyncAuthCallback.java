package ru.pelraro.sync;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import java.io.IOException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Reads the result of a finished account manager call at once and reports it: the account name on
 * success, a cancelled or failed sign-in, or a network failure.
 */
@LogConfig(logLevel = Level.D, logTag = "SyncAuthCallback")
public abstract class SyncAuthCallback {

    private static final Log LOG = Log.getLog(SyncAuthCallback.class);

    public SyncAuthCallback(AccountManagerFuture<Bundle> future) {
        try {
            Bundle result = future.getResult();
            onSuccess(result.getString(AccountManager.KEY_ACCOUNT_NAME));
        } catch (OperationCanceledException e) {
            LOG.d("Auth cancelled");
            onAuthFail();
        } catch (AuthenticatorException e) {
            LOG.e("Auth failed", e);
            onAuthFail();
        } catch (IOException e) {
            LOG.e("Auth network failure", e);
            onNetworkException();
        }
    }

    public abstract void onSuccess(String accountName);

    public abstract void onAuthFail();

    public abstract void onNetworkException();
}
