/*
 * Clears the stored PIN and deletes saved credentials for every account in the local database
 * through the Google Play services Credentials API, running on the IPC executor. The constructor
 * builds a GoogleApiClient with this command as its connection callback. At execution the command
 * connects and waits on a one-shot latch that the connection callbacks release. Only then does it
 * issue one delete per account, and it disconnects afterwards.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.PinStorage;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Clear pin and credentials in smart lock
 */
public class ClearCredentialsCommand extends Command<PinCode, Void> implements GoogleApiClient.ConnectionCallbacks {

    private GoogleApiClient apiClient;
    /**
     * Has a count of one and is released by either connection callback, so the waiting thread
     * resumes on connection or on suspension.
     */
    private CountDownLatch connectLatch;
    private MailApplication application;
    private PinStorage pinManager;

    @Override
    protected Void onExecute(CommandExecutors executors) {
        return clearPinAndCredentials(executors);
    }

    public ClearCredentialsCommand(MailApplication application, PinStorage pinManager, PinCode params) {
        super(params);
        this.pinManager = pinManager;
        this.application = application;
        connectLatch = new CountDownLatch(1);
        apiClient = new GoogleApiClient.Builder(this.application)
                .addConnectionCallbacks(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("IPC");
    }

    protected Void clearPinAndCredentials(CommandExecutors executors) {
        // The PIN is cleared first, so it is gone even if credential deletion times out or is
        // interrupted.
        pinManager.clearPin(getParams());
        deleteAllCredentials();
        return null;
    }

    private void deleteAllCredentials() {
        try {
            apiClient.connect();
            // Waits at most 5 seconds. If no callback arrives in time, no credentials are deleted,
            // but the finally block still disconnects the client.
            if (connectLatch.await(5, TimeUnit.SECONDS)) {
                for (MailboxProfile profile : application.getDataManager().getAccountsFromDB()) {
                    Credential credential = buildCredential(profile.getLogin());
                    // The returned pending result is not read, and each request is issued before
                    // the disconnect runs.
                    Auth.CredentialsApi.delete(apiClient, credential);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            apiClient.disconnect();
        }
    }

    private Credential buildCredential(String login) {
        // The credential is built from the login plus the password the account manager holds for
        // that login under this account type.
        Account account = new Account(login, "com.my.mail");
        String password = application.getAccountManagerWrapper().getPassword(account);
        return new Credential.Builder(login).setPassword(password).build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        connectLatch.countDown();
    }

    @Override
    public void onConnectionSuspended(int i) {
        connectLatch.countDown();
    }

}
