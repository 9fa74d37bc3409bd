/*
 * Lets the user pick device contacts and send them a share through a command that a subclass
 * builds. onCreateView shows an address-book progress dialog and starts loader 0, a subclass's
 * ContactsLoader. onLoadFinished hides the progress and fills the adapter. Tapping a row toggles
 * that contact, and the adapter observer then updates the send button, the empty view and the
 * menu. The send button checks that 1 to 100 contacts are selected and starts a ShareEvent. The
 * event calls shareApp, shows a cancellable sending dialog, finishes the activity on success and
 * shows a snackbar on error.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.fragments.adapter.ContactsChooserAdapter;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import android.app.ProgressDialog;
import ru.pelraro.util.SnackbarFactory;

/**
 * @noinspection unchecked
 */
public abstract class RegShareChooserFragment extends MailboxBaseFragment implements
		LoaderManager.LoaderCallbacks {

	private ContactsChooserAdapter adapter;
	private ListView contactsList;
	private Button sendButton;
	private ProgressDialog sendingDialog;
	/**
	 * Latest cancellable returned by shareApp; the sending dialog's cancel listener cancels
	 * whatever this holds.
	 */
	private Cancellable sendingCancellable;
	private ProgressDialog addressBookDialog;
	private View emptyView;
	/**
	 * Set in onCreate; getMailboxContext needs it.
	 */
	protected CommonDataManager dataManager;

	/**
	 * Runs on every adapter change, including selection toggles. With 3 selected the label gets
	 * "3" and the button is enabled; with none it gets "" and is disabled. With no contacts at
	 * all, the list and the button hide and the empty view shows.
	 */
	private DataSetObserver adapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			final String contactsCountString = adapter.getSelectedContacts().isEmpty() ? "" : String.valueOf(adapter.getSelectedContacts().size());
			sendButton.setText(getString(R.string.reg_share_send_btn_template, contactsCountString));
			sendButton.setEnabled(!adapter.getSelectedContacts().isEmpty());
			sendButton.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
			emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			contactsList.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
			// Lets the select-all item's visibility follow the contact count.
			getActivity().invalidateOptionsMenu();
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// the list has a header view, so positions are shifted by one
			final Contact contact = adapter.getContact(position - 1);
			contact.setSelected(!contact.isSelected());
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The cast assumes the loader delivers a List<Contact>, as ContactsLoader.deliverContacts
		// does.
		onContactsLoaded(loader, (List<Contact>) data);
	}

	/**
	 * Reads the msg_type extra from the hosting activity's intent, which is null when the extra is
	 * absent.
	 */
	protected String getMsgType() {
		return getActivity().getIntent().getStringExtra("msg_type");
	}

	protected MailboxContext getMailboxContext() {
		return dataManager.getMailboxContext();
	}

	private void onShareSuccessInternal() {
		dismissSendingDialog();
		getActivity().finish();
	}

	private void onShareErrorInternal() {
		dismissSendingDialog();
		// Shows a long snackbar whose message is the int returned by getShareRequestCode.
		SnackbarFactory.from(getContext())
				.builder()
				.message(getShareRequestCode())
				.longDuration()
				.show();
	}

	protected abstract int getShareRequestCode();

	protected abstract String getChooserLabel();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		dataManager = CommonDataManager.from(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.reg_share_chooser_fragment, container, false);
		sendButton = (Button) view.findViewById(R.id.send_btn);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button goes through provide, which validates before any share starts.
				provide();
			}
		});
		emptyView = view.findViewById(R.id.empty_view);
		setupToolbar(view);
		setupList(view);
		// The progress stays up until onContactsLoaded, or until onDetach hides it.
		showAddressBookProgress();
		getLoaderManager().initLoader(0, null, this);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dismisses both dialogs so neither stays on screen once the fragment has left its
		// activity.
		dismissSendingDialog();
		hideAddressBookProgress();
	}

	protected void provide() {
		// validateContacts returns true when the selection is rejected, and then nothing is sent.
		if (validateContacts(adapter.getSelectedContacts())) {
			return;
		}
		startAccessEvent(new ShareEvent(this, adapter.getSelectedContacts()));
	}

	private void showSendingDialog(Cancellable event) {
		showSendingDialogFor(event);
	}

	/**
	 * Returns true when the selection must be rejected: it is empty, or it has more than 100
	 * contacts. 101 shows the exceed error; exactly 100 passes.
	 */
	private boolean validateContacts(List<Contact> pureContacts) {
		if (pureContacts.size() == 0) {
			SnackbarFactory.from(getContext())
					.builder()
					.message(R.string.reg_share_chooser_empty_error)
					.show();
			return true;
		}
		if (pureContacts.size() > 100) {
			SnackbarFactory.from(getContext())
					.builder()
					.message(R.string.reg_share_chooser_exceed_error)
					.show();
			return true;
		}
		return false;
	}

	public void onContactsLoaded(Loader<List<Contact>> loader, List<Contact> data) {
		hideAddressBookProgress();
		// Replacing the contents notifies adapterObserver, which refreshes the button, the empty
		// view and the menu.
		adapter.setContacts(data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			return true;
		case R.id.toolbar_action_select_all:
			// The adapter notifies its observer, so the button label follows the new selection.
			adapter.toggleSelectAll();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the loaded contacts when the loader is reset.
		adapter.clear();
	}

	private void setupToolbar(View parentView) {
		final Toolbar toolbar = (Toolbar) parentView.findViewById(R.id.toolbar);
		toolbar.setTitle(getScreenTitle());
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_up_normal);
	}

	private void setupList(View parentView) {
		adapter = new ContactsChooserAdapter(getActivity());
		contactsList = (ListView) parentView.findViewById(R.id.contacts_list);
		View header = createListHeader();
		// The header is not selectable, and it shifts every item's click position by one.
		contactsList.addHeaderView(header, null, false);
		contactsList.setAdapter(adapter);
		contactsList.setOnItemClickListener(itemClickListener);
		// Registered after the adapter is set, so the first load already updates the button and
		// the empty view.
		adapter.registerDataSetObserver(adapterObserver);
	}

	private View createListHeader() {
		final View header = LayoutInflater.from(getActivity()).inflate(R.layout.reg_share_chooser_header, null);
		((TextView) header.findViewById(R.id.chooser_label)).setText(getChooserLabel());
		return header;
	}

	private String getScreenTitle() {
		// The title comes from an intent extra whose key is a string resource, with a default
		// title when the extra is missing.
		final String intentScreenTitle = getActivity().getIntent().getStringExtra(getString(R.string.extra_title_key));
		return intentScreenTitle != null
				? intentScreenTitle
				: getString(R.string.reg_share_title);
	}

	/**
	 * Carries the selected contacts to shareApp and routes its success or error callbacks back to
	 * the owning fragment.
	 */
	private static class ShareEvent extends FragmentAccessEvent<RegShareChooserFragment, DataManager.ShareAppListener> {

		private static final long serialVersionUID = 708746159311718894L;
		private final List<Contact> mContacts;

		protected ShareEvent(RegShareChooserFragment owner, List<Contact> contacts) {
			super(owner);
			mContacts = contacts;
		}

		@Override
		public void access(AccessCallBackHolder callbackHolder) throws AccessibilityException {
			RegShareChooserFragment fragment = getOwnerOrThrow();
			// Uses the subclass's command and passes this event as the listener source; the
			// cancellable that shareApp returns goes to the sending dialog.
			fragment.showSendingDialog(getDataManagerOrThrow().shareApp(callbackHolder, fragment.createShareCommand(mContacts), this));
		}

		@NonNull
		@Override
		protected DataManager.ShareAppListener getCallHandler(@NonNull RegShareChooserFragment fragment) {
			return new DataManager.ShareAppListener() {
				@Override
				public void onSuccess() {
					fragment.onShareSuccessInternal();
				}

				@Override
				public void onError() {
					fragment.onShareErrorInternal();
				}
			};
		}
	}

	protected abstract Command createShareCommand(List<Contact> contacts);

	/**
	 * The dialog is created once, and its cancel listener cancels the latest cancellable. A
	 * dialog that is already showing is left alone.
	 */
	private void showSendingDialogFor(final Cancellable cancellable) {
		if (sendingDialog != null) {
			if (sendingDialog.isShowing()) {
				return;
			}
		} else {
			sendingDialog = new ProgressDialog(getActivity());
			sendingDialog.setMessage(getString(R.string.sending));
			sendingDialog.setCanceledOnTouchOutside(false);
			sendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					sendingCancellable.cancel();
				}
			});
		}
		// Set before show, so cancelling the dialog cancels this latest operation.
		sendingCancellable = cancellable;
		sendingDialog.show();
	}

	private void dismissSendingDialog() {
		if (sendingDialog != null && sendingDialog.isShowing()) {
			sendingDialog.dismiss();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.reg_shar_chooser, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Select-all is offered only when contacts have been loaded.
		menu.findItem(R.id.toolbar_action_select_all).setVisible(adapter.getCount() != 0);
	}

	private void showAddressBookProgress() {
		// A new dialog is created on every call, and only the latest one is referenced for hiding.
		addressBookDialog = new ProgressDialog(getActivity());
		addressBookDialog.setMessage(getActivity().getString(R.string.mailbox_progress_load_addressbook));
		addressBookDialog.show();
	}

	private void hideAddressBookProgress() {
		if (addressBookDialog != null && addressBookDialog.isShowing()) {
			addressBookDialog.dismiss();
		}
	}

	/**
	 * Subclasses supply the query and the parsing. The result is cached in contacts, so a restart
	 * redelivers it without querying again until the loader is reset.
	 */
	protected abstract static class ContactsLoader extends AsyncTaskLoader {

		private List<Contact> contacts = null;
		private final Context context;

		protected abstract Uri getContentUri();

		protected abstract String[] getProjection();

		protected abstract String getSelection();

		protected abstract String getSortOrder();

		protected abstract Collection<Contact> parseContacts(final Cursor cursor);

		@Override
		public void deliverResult(Object data) {
			deliverContacts((List<Contact>) data);
		}

		@Override
		public Object loadInBackground() {
			return loadContacts();
		}

		@Override
		public void onCanceled(Object data) {
			onCanceledContacts((List<Contact>) data);
		}

		public ContactsLoader(Context context) {
			super(context);
			this.context = context;
		}

		public List<Contact> loadContacts() {
			// Without READ_CONTACTS, returns an empty list and queries nothing.
			if (Permission.READ_CONTACTS.isGranted(context)) {
				Cursor cursor = context.getContentResolver().query(
						getContentUri(),
						getProjection(),
						getSelection(),
						null,
						getSortOrder());
				contacts = new ArrayList<>();
				// The cursor is closed in finally even if parseContacts throws; a null cursor
				// gives an empty list.
				try {
					if (cursor != null) {
						contacts.addAll(parseContacts(cursor));
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return contacts;
			} else {
				return new ArrayList<>();
			}
		}

		protected void releaseContacts(List<Contact> contactsList) {
		}

		/**
		 * Caches the result and passes it on only while the loader is started; releaseContacts
		 * does nothing here unless a subclass overrides it.
		 */
		public void deliverContacts(List<Contact> result) {
			if (isReset() && result != null) {
				releaseContacts(result);
			}
			contacts = result;
			if (isStarted()) {
				super.deliverResult(result);
			}
			if (result != null) {
				releaseContacts(result);
			}
		}

		@Override
		protected void onStartLoading() {
			// A cached result is delivered at once; otherwise a background load is forced.
			if (contacts != null) {
				deliverContacts(contacts);
			} else {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			cancelLoad();
		}

		public void onCanceledContacts(List<Contact> contacts) {
			super.onCanceled(contacts);
			releaseContacts(contacts);
		}

		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();

			if (contacts != null) {
				releaseContacts(contacts);
				contacts = null;
			}
		}
	}
}
