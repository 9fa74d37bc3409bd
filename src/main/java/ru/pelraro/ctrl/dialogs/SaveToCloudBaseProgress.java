/*
 * Runs a cloud upload of a set of attachments behind a progress dialog and reports how it ended.
 * createEvent hands the attachments from getAttaches to SaveAttachmentsToCloudEvent, whose access
 * call starts the upload on the data manager. The listener built by that event then calls back
 * into this dialog. On success a snackbar offers a View action handled by CloudOpenListener, a
 * full cloud shows an error snackbar, and any other error returns a retry flag. Each branch sends
 * a result and dismisses the dialog, and subclasses supply the attachments, the snackbar container
 * and the message text.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;

import com.my.mail.R;

import java.util.Collection;
import java.util.List;

import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.mailbox.SnackbarHelper;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.safeutils.ActivityResolver;

public abstract class SaveToCloudBaseProgress extends BaseProgressDialog {
	protected SaveToCloudBaseProgress() {
	}

	protected abstract Collection<Attach> getAttaches();
	@IdRes
	protected abstract int getContainerId();
	/**
	 * Builds the success text from the saved file names and the destination path reported by the
	 * upload.
	 */
	protected abstract String getMessage(List<String> filesNames, String path);
	protected abstract int getMessageResId(List<String> filesNames);

	@Override
	protected void createEvent() {

		runAccessEvent(new SaveAttachmentsToCloudEvent(this, getAttaches()));
	}

	private void showCloudFullMessage() {
		// The plural form follows the size of the collection getAttaches returns at this moment,
		// not the count of files the upload reported.
		CharSequence message = getResources().getQuantityText(R.plurals.cloud_mail_ru_is_full, getAttaches().size());
		SnackbarFactory.from(getContext()).builder().error().message(message.toString()).show();
	}

	private void showSuccessDialog(final List<String> filesNames, final String path) {
		final Context context = getActivity();
		final CloudOpenListener listener = new CloudOpenListener(path, context);
		String message = getMessage(filesNames, path);
		SnackbarMessage snackbarMessage = new SnackbarMessage().setText(message).setDuration(getMessageResId(filesNames)).setAction(getString(R.string.view), listener);
		// A host activity that implements SnackbarListener shows the snackbar itself; otherwise it
		// is attached to the view with getContainerId inside this fragment.
		if (context instanceof SnackbarListener) {
			((SnackbarListener) context).showSnackbar(snackbarMessage);
		} else {
			SnackbarHelper.from(this, getContainerId()).showSnackbar(snackbarMessage);
		}
	}

	/**
	 * Opens the uploaded folder in the cloud app when its package is present, and falls back to
	 * the cloud link from resources otherwise. It keeps the activity context that was captured
	 * when the snackbar was built.
	 */
	private static class CloudOpenListener implements View.OnClickListener {
		private final String folderPath;
		private final Context context;

		public CloudOpenListener(String path, Context context) {
			folderPath = path;
			this.context = context;
		}

		@Override
		public void onClick(View view) {
			if (isCloudInstalled()) {
				openCloudFile();
			} else {
				openCloudApp();
			}
		}

		private void openCloudApp() {
			Resources res = getContext().getResources();
			String url = res.getString(R.string.cloud_link);
			String packageName = res.getString(R.string.cloud_package_name);
			// The link and the package name both come from string resources, and the ads manager's
			// tracker opens them.
			CommonDataManager.from(getContext()).getAdsManager().tracker(url).open(packageName);
		}

		private void openCloudFile() {
			Intent intent = new Intent();

			String folder = folderPath;
			// The folder URI carries the login of the current mailbox profile as its account, so
			// it opens the folder for the signed-in user.
			Uri folderUri = buildFolderUri(CommonDataManager.from(getContext()).getMailboxContext().getProfile().getLogin(), folder);

			intent.setAction(Intent.ACTION_VIEW);
			intent.setPackage("ru.pelraro.cloud");
			intent.setData(folderUri);

			// The package can be installed and still have no activity for this URI; a null
			// component then falls back to openCloudApp instead of calling startActivity, which
			// would throw ActivityNotFoundException.
			ComponentName className = ActivityResolver.from(getContext()).resolveActivity(intent).withDefault(null).call();
			if (className == null) {
				openCloudApp();
			} else {
				getContext().startActivity(intent);
			}
		}

		private static Uri buildFolderUri(String login, String folder) {
			return new Uri.Builder().scheme("content").authority("ru.pelraro.cloud.filestructure").appendPath("openfolder")
					.appendPath(folder).appendQueryParameter("account", login).build();
		}

		private boolean isCloudInstalled() {
			return ActivityResolver.from(getContext()).getPackageInfo("ru.pelraro.cloud").withDefault(null).call() != null;
		}

		private Context getContext() {
			return context;
		}
	}

	/**
	 * Serializable access event that keeps the attachment collection it was given at creation and
	 * passes it to the data manager together with the access callback.
	 */
	private static class SaveAttachmentsToCloudEvent extends FragmentAccessEvent<SaveToCloudBaseProgress, DataManager.SaveAttachToCloudListener> {
		private static final long serialVersionUID = -8745089087503422957L;
		private final Collection<Attach> mAttaches;

		protected SaveAttachmentsToCloudEvent(SaveToCloudBaseProgress fragment, Collection<Attach> attaches) {
			super(fragment);
			mAttaches = attaches;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().saveAttachmentToCloud(holder, this, mAttaches);
		}

		@NonNull
		@Override
		protected DataManager.SaveAttachToCloudListener getCallHandler(@NonNull final SaveToCloudBaseProgress progress) {
			// Success reports RESULT_OK, a full cloud reports RESULT_CANCELED, and any other error
			// reports result code 0 with a "retry" extra; every path ends by dismissing the dialog
			// without needing saved state.
			return new DataManager.SaveAttachToCloudListener() {
				@Override
				public void onSuccess(List<String> filesNames, String path) {
					progress.showSuccessDialog(filesNames, path);
					progress.sendResultCode(Activity.RESULT_OK);
					progress.dismissAllowingStateLoss();
				}

				@Override
				public void onCloudIsFull() {
					progress.showCloudFullMessage();
					progress.sendResultCode(Activity.RESULT_CANCELED);
					progress.dismissAllowingStateLoss();
				}

				@Override
				public void onError() {
					// 0 is the same value as Activity.RESULT_CANCELED, so only the "retry" extra
					// set to true tells this case apart from a full cloud.
					progress.sendResult(0, new Intent().putExtra("retry", true));
					progress.dismissAllowingStateLoss();
				}
			};
		}
	}
}
