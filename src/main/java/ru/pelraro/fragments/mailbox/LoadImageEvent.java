/*
 * Saves an image shown in a mail web view to a destination file for an owning fragment, with a
 * progress dialog shown while the save runs. access runs the parent's access first, shows a
 * cancellable dialog tagged "save_image_progress", then asks the DataManager to save, passing this
 * event as the listener. The listener from getCallHandler finds that dialog by tag and dismisses
 * it. On success it shows a snackbar naming the saved file's folder and hands the file to the
 * subclass's onSuccess; on error it calls onError.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.my.mail.R;

import java.io.File;

import ru.pelraro.ctrl.dialogs.BaseCancellableDialog;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.SnackbarFactory;

abstract class LoadImageEvent<T extends MailboxBaseFragment>
		extends WriteExternalStoragePermissionCheckEvent<T, DataManager.SaveWebViewImageListener> {

	private static final long serialVersionUID = -5981245677806609017L;
	private final String mAccount;
	private final String mUrl;
	private final String mDestination;

	LoadImageEvent(T owner, String account, String url, String destination) {
		super(owner);
		this.mAccount = account;
		this.mUrl = url;
		this.mDestination = destination;
	}

	@Override
	public void access(AccessCallBackHolder cb) throws AccessibilityException {
		super.access(cb);
		DataManager dataManager = getDataManagerOrThrow();
		// The dialog is added before the save is requested, so a listener that reports back at once
		// finds the dialog to dismiss.
		showProgressDialog(getAppContextOrThrow(), getOwnerOrThrow());
		dataManager.saveWebViewImage(mUrl, mAccount, mDestination, this);
	}

	private void showProgressDialog(Context context, T owner) {
		BaseCancellableDialog dialog
				= BaseCancellableDialog.newInstance(context.getResources().getString(R.string.downloading));
		// The owner becomes the dialog's target fragment, with the PROGRESS request code, so the
		// dialog's results go back to it.
		dialog.setTargetFragment(owner, RequestCode.PROGRESS.id());
		owner.getFragmentManager().beginTransaction().add(dialog, "save_image_progress").commitAllowingStateLoss();
		// commitAllowingStateLoss only queues the add; running the queue now puts the dialog into
		// the fragment manager at once, so the lookup by tag can see it.
		owner.getFragmentManager().executePendingTransactions();
	}

	private void dismissProgressDialog(T owner) {
		BaseCancellableDialog dialog = findProgressDialog(owner);
		// Nothing happens when the dialog was never added or is already gone;
		// dismissAllowingStateLoss still works after the owner's state has been saved.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismissAllowingStateLoss();
		}
	}

	@Nullable
	private BaseCancellableDialog findProgressDialog(T owner) {
		// Returns null when the owner is not attached, so a result that arrives after the fragment
		// has left dismisses nothing.
		return owner.isAdded() ? (BaseCancellableDialog) owner.getFragmentManager().findFragmentByTag("save_image_progress") : null;
	}

	@Override
	@NonNull
	protected DataManager.SaveWebViewImageListener getCallHandler(@NonNull final T owner) {
		return new DataManager.SaveWebViewImageListener() {
			@Override
			public void onSuccess(File image) {
				dismissProgressDialog(owner);
				// The folder shown is image.getParent(), the saved file's parent directory path.
				String message = owner.getString(R.string.file_saved_in_folder, image.getParent());
				SnackbarFactory.from(owner.getActivity()).builder().message(message).longDuration().show();
				LoadImageEvent.this.onSuccess(owner, mUrl, image);
			}

			@Override
			public void onError() {
				dismissProgressDialog(owner);
				LoadImageEvent.this.onError(owner);
			}
		};
	}

	/**
	 * Subclass hook, called after the dialog is dismissed and the snackbar is shown, with the
	 * requested URL and the saved file.
	 */
	abstract void onSuccess(T owner, String url, File image);

	/**
	 * Default handling shows an error snackbar naming the URL; subclasses may override it.
	 */
	protected void onError(T owner) {
		String message = owner.getString(R.string.error_file_loading, mUrl);
		SnackbarFactory.from(owner.getActivity()).builder().error().message(message).longDuration().show();
	}
}
