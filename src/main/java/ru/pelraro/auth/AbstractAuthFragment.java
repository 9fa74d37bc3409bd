package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Headless fragment that signs an account in: auth commands run on the app's arbiter and their
 * result bundles come back to {@link #onCommandResult(Bundle)} on the main thread. A successful
 * sign-in stores the account and is handed to the login screen; the regular sign-in is asked of
 * the message handler with an AUTHENTICATE message.
 */
@LogConfig(logLevel = Level.D, logTag = "AbstractAuthFragment")
public abstract class AbstractAuthFragment extends Fragment {

    private static final Log LOG = Log.getLog(AbstractAuthFragment.class);

    private static final String ARG_EXTRA_BUNDLE = "extra_bundle";

    private Context mAppContext;
    private CommandFuture<Bundle> mPendingCommand;

    /**
     * @param authAccount the login the sign-in is for, may be null
     * @param extraBundle the auth params the commands pass back with a successful result
     */
    protected void initArguments(String authAccount, Bundle extraBundle) {
        Bundle args = new Bundle();
        args.putString(AccountManager.KEY_ACCOUNT_NAME, authAccount);
        args.putBundle(ARG_EXTRA_BUNDLE, extraBundle);
        setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mAppContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A running sign-in outlives a configuration change.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPendingCommand != null) {
            mPendingCommand.cancel(true);
            mPendingCommand = null;
        }
    }

    protected String getAuthAccount() {
        return getArguments() == null ? null : getArguments().getString(AccountManager.KEY_ACCOUNT_NAME);
    }

    protected Bundle getAuthParams() {
        return getArguments() == null ? null : getArguments().getBundle(ARG_EXTRA_BUNDLE);
    }

    /**
     * The receiver of this fragment's messages: the parent fragment when it takes them, else the
     * host activity.
     */
    protected MessageListener getMessageHandler() {
        Fragment parent = getParentFragment();
        if (parent instanceof MessageListener) {
            return (MessageListener) parent;
        }
        return (MessageListener) getActivity();
    }

    /**
     * The regular sign-in: the login screen opens the native form for password types and the
     * provider's page for OAuth types.
     */
    public void authenticate(String account, String password, Authenticator.Type type, Bundle bundle) {
        Authenticator.Type authType = type == null ? Authenticator.Type.getDefaultType() : type;
        Bundle params = new Bundle();
        params.putString(AccountManager.KEY_ACCOUNT_NAME, account);
        params.putString(AccountManager.KEY_PASSWORD, password);
        params.putString(Authenticator.KEY_ACCOUNT_TYPE, authType.toString());
        params.putBoolean("use_native", !authType.isOAuth());
        params.putBundle(ARG_EXTRA_BUNDLE, bundle);
        getMessageHandler().onMessageHandle(new Message(Message.Id.AUTHENTICATE, params));
    }

    protected void executeCommand(Command<?, Bundle> command) {
        if (mPendingCommand != null) {
            mPendingCommand.cancel(true);
        }
        final CommandFuture<Bundle> future = command.execute(ArbiterProvider.getArbiter(mAppContext));
        mPendingCommand = future;
        future.observe(ThreadSchedulers.mainThread(), new CommandFuture.CommandObserver<Bundle>() {
            @Override
            public void onDone(Bundle result) {
                onCommandFinished(future);
                onCommandResult(result);
            }

            @Override
            public void onCancelled() {
                onCommandFinished(future);
            }

            @Override
            public void onError(Exception e) {
                LOG.e("auth command failed", e);
                onCommandFinished(future);
                onAuthError(getAuthAccount(), null, -1);
            }
        });
    }

    private void onCommandFinished(CommandFuture<Bundle> future) {
        if (mPendingCommand == future) {
            mPendingCommand = null;
        }
    }

    /**
     * A result with KEY_ERROR_CODE is an error; any other goes on as an account result.
     */
    public void onCommandResult(Bundle result) {
        if (result == null) {
            onAuthError(getAuthAccount(), null, -1);
        } else if (result.containsKey(AccountManager.KEY_ERROR_CODE)) {
            onAuthError(result.getString(AccountManager.KEY_ACCOUNT_NAME), result.getString(AccountManager.KEY_PASSWORD),
                    result.getInt(AccountManager.KEY_ERROR_CODE));
        } else {
            onAccountResult(result);
        }
    }

    /**
     * A bundle naming the account is a finished sign-in.
     */
    protected void onAccountResult(Bundle bundle) {
        String login = bundle == null ? null : bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
        if (login != null) {
            onAuthSucceeded(login, bundle);
        } else {
            onAuthError(getAuthAccount(), null, -1);
        }
    }

    protected void onAuthError(String username, String password, int errorCode) {
        LOG.w("auth error " + errorCode);
        showError(R.string.error_auth_failed);
    }

    protected void onInvalidCredentials(String login) {
        showError(R.string.error_login_or_password);
    }

    /**
     * Stores the account with its password, sign-in type ("type") and transport
     * ("extra_transport"), then hands the result, without the password, to the login screen.
     */
    protected void onAuthSucceeded(String login, Bundle bundle) {
        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(mAppContext);
        String password = bundle.getString(AccountManager.KEY_PASSWORD);
        Bundle userData = new Bundle();
        if (bundle.getString("type") != null) {
            userData.putString("type", bundle.getString("type"));
        }
        if (bundle.getString("extra_transport") != null) {
            userData.putString("transport_type", bundle.getString("extra_transport"));
        }
        if (!accountManager.addAccount(account, password, userData)) {
            accountManager.setPassword(account, password);
            for (String key : userData.keySet()) {
                accountManager.setUserData(account, key, userData.getString(key));
            }
        }
        Bundle result = new Bundle(bundle);
        result.remove(AccountManager.KEY_PASSWORD);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, login);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, Authenticator.ACCOUNT_TYPE);
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseAuthActivity) {
            ((BaseAuthActivity) activity).onAuthSucceeded(result);
        }
    }

    private void showError(int messageId) {
        if (isAdded()) {
            Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
        }
    }
}
