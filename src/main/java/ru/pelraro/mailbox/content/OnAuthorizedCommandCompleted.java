/*
 * Listens for finished commands and routes their authorization and folder failures to the access
 * callback holder and the data manager. An auth failure clears folder logins for the current
 * account and reports the denied profile. A folder-access denial updates the folder and reports
 * it. A SWITCH_TO_IMAP status replaces the stored account with an IMAP variant. Separately, a
 * folder-not-exist result is reported for the current account. Auth and folder-access failures set
 * a flag that subclasses read through isFailed.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.server.AuthCommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.impl.AuthorizationAwareCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "OnAuthorizedCommandCompleted")
public class OnAuthorizedCommandCompleted implements CommandCompleteListener {

	private static final Log LOG = Log.getLog(OnAuthorizedCommandCompleted.class);

	private final AccessCallBackHolder mAccessCallBackHolder;
	private final MailboxProfile mProfile;
	private final CommonDataManager mDataManager;
	/**
	 * Set to true by an auth failure or a handled folder-access failure, and never reset.
	 */
	private boolean mIsFailed;

	public OnAuthorizedCommandCompleted(AccessCallBackHolder accessCallbackHolder, MailboxProfile profile, CommonDataManager manager) {
		super();
		this.mAccessCallBackHolder = accessCallbackHolder;
		this.mProfile = profile;
		this.mDataManager = manager;
	}

	@Override
	public void onCommandComplete(Command command) {
		// Only AuthorizationAwareCommand statuses are inspected. At most one status branch runs,
		// with auth failure checked first.
		if (command instanceof AuthorizationAwareCommand) {
			CommandStatus status = ((AuthorizationAwareCommand) command).getAuthorizationStatus();
			if (isAuthFail(status)) {
				handleAuthFail(command);
			} else if (isFolderAccessFail(status)) {
				//noinspection unchecked
				handleFolderAccessFail(command, (Long) status.getData());
			} else if (needChangeTransportToImap(status)) {
				handleSwitchTransport(MailboxProfile.TransportType.IMAP);
			}
		}
		// The result check runs for every command, so one command can trigger both a status
		// handler and the folder-not-exist handler.
		Object result = command.getResult();
		if (isFolderNotExistsError(result)) {
			handleFolderNotExist(((MailCommandStatus.ERROR_FOLDER_NOT_EXIST) result));
		}
	}

	private void handleFolderNotExist(MailCommandStatus.ERROR_FOLDER_NOT_EXIST errorFolderNotExist) {
		MailboxProfile contextProfile = mDataManager.getMailboxContext().getProfile();
		// The holder is told only when this listener's login matches the current context profile.
		// Otherwise the same warning is logged as for a missing holder.
		if (contextProfile != null && mProfile.getLogin().equals(contextProfile.getLogin()) && mAccessCallBackHolder != null) {
			LOG.d("Folder not exist fail will be handled by " + mAccessCallBackHolder);
			mAccessCallBackHolder.onCannotResolveFolder(errorFolderNotExist.getData());
		} else {
			LOG.w("No access callback holder. Cannot process folder load fail.");
		}
	}

	private boolean isFolderNotExistsError(Object result) {
		return result instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST;
	}

	private void handleSwitchTransport(MailboxProfile.TransportType transportType) {
		// The profile copy returned by switchTransport is stored as the account.
		mDataManager.setAccount(mProfile.switchTransport(transportType));
	}

	private void handleAuthFail(Command command) {
		// The failed profile can be another account than mProfile, when the status carries its
		// login.
		final MailboxProfile failedProfileData = extractFailedProfile(command);
		final MailboxContext context = mDataManager.getMailboxContext();
		// clean folders state
		final MailboxProfile contextProfile = context.getProfile();
		// Folder logins are cleared only when the failed account is the one currently in the
		// mailbox context.
		if (contextProfile != null && failedProfileData.getLogin().equals(contextProfile.getLogin())) {
			context.clearFolderLogins();
		}

		// notify event listener about auth fail
		if (mAccessCallBackHolder != null) {
			LOG.d("NO_AUTH mAccessCallbackHolder = " + mAccessCallBackHolder);
			mAccessCallBackHolder.onAuthAccessDenied(failedProfileData);
		} else {
			LOG.w("No access callback holder. Cannot process auth fail.");
		}
		// Set even when no holder was notified.
		this.mIsFailed = true;
	}

	private MailboxProfile extractFailedProfile(Command command) {
		// Uses the login inside a NO_AUTH or BAD_SESSION status. If there is no login, or no
		// stored account has it, the result falls back to mProfile.
		if (command instanceof AuthorizationAwareCommand) {
			final CommandStatus status = ((AuthorizationAwareCommand) command).getAuthorizationStatus();
			AuthCommandStatus errorStatus = null;
			if (status instanceof CommandStatus.NO_AUTH) {
				errorStatus = ((CommandStatus.NO_AUTH) status).getAuthStatus();
			} else if (status instanceof CommandStatus.BAD_SESSION) {
				errorStatus = ((CommandStatus.BAD_SESSION) status).getAuthStatus();
			}

			if (errorStatus != null && errorStatus.getLogin() != null) {
				MailboxProfile failedProfile = mDataManager.getAccount(errorStatus.getLogin());
				if (failedProfile == null) {
					failedProfile = mProfile;
				}
				return failedProfile;
			}
		}
		return mProfile;
	}

	private void handleFolderAccessFail(Command command, long folderId) {
		LOG.d("FOLDER_ACCESS_DENIED for folder id = " + folderId);
        if (mDataManager != null) {
            MailBoxFolder mailBoxFolder = mDataManager.getFolder(null, folderId);
            if (mailBoxFolder != null) {
                // The access type is changed before the holder is notified, so the holder receives
                // the updated folder.
                mailBoxFolder.setAccessType(1);
				if (mAccessCallBackHolder != null) {
					mAccessCallBackHolder.onFolderAccessDenied(mailBoxFolder);
				}
				// Set only when the folder was found.
				this.mIsFailed = true;
            }
        }
	}

	protected boolean isFailed() {
		return this.mIsFailed;
	}

	protected String getLogin() {
		return mProfile.getLogin();
	}

	private boolean isAuthFail(CommandStatus status) {
		// These three statuses count as auth failures.
		return (status instanceof CommandStatus.NO_AUTH)
		|| (status instanceof CommandStatus.AUTH_CANCELLED)
		|| (status instanceof CommandStatus.ERROR_INVALID_LOGIN);
	}

	private boolean isFolderAccessFail(CommandStatus status) {
		return (status instanceof CommandStatus.FOLDER_ACCESS_DENIED);
	}

	private boolean needChangeTransportToImap(CommandStatus status) {
		return (status instanceof MailCommandStatus.SWITCH_TO_IMAP);
	}
}
