/*
 * Runs a screen that creates a mail filter. The user collects sender addresses as chips, picks a
 * target folder through a dialog, and sets the mark-as-read and apply-to-inbox options. The save
 * action is enabled only while a folder name is shown and at least one address exists, and it is
 * re-checked whenever text, chips or the folder change. Saving validates the addresses into
 * selectedEmails and packs them with the folder id into FilterParameters for a progress dialog.
 * That dialog answers with FILTER_ADDED_SUCCESS, which finishes the activity. Folder id, folder
 * name and addresses survive re-creation through the instance-state bundle.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.dialogs.AbstractListDialog;
import ru.pelraro.ctrl.dialogs.BaseAccessDialog;
import ru.pelraro.ctrl.dialogs.CreateFilterProgress;
import ru.pelraro.fragments.PermissionPlates;
import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.adapter.ContactsAdapterFactory;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.mailbox.newmail.EmailChipItem;
import ru.pelraro.fragments.mailbox.newmail.FromEmailsListener;
import ru.pelraro.mailbox.addressbook.ContactsAutocompleteAdapter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.view.letterview.EditableLetterView;

public class NewFilterFragment extends MailboxBaseFragment {

	private CompoundLetterView fromView;
	private CheckBox markAsReadBox;
	private CheckBox applyToInboxBox;
	private TextView folderView;
	/**
	 * -1 means no folder has been chosen yet, and isFormValid refuses to save while this value is
	 * held.
	 */
	private long folderId = -1;
	/**
	 * Addresses handed to FilterParameters; validateEmails replaces this list just before saving,
	 * so chips added after creation are included.
	 */
	private List<String> selectedEmails;
	/**
	 * Rebuilt on every resume and passed to the contacts adapter factory in setupAutocomplete.
	 */
	private ShowCounter fragmentSource;

	protected CompoundLetterView getFromView() {
		return fromView;
	}

	protected CheckBox getMarkAsReadBox() {
		return markAsReadBox;
	}

	protected TextView getFolderView() {
		return folderView;
	}

	protected void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	@StringRes
	protected int provide() {
		return R.string.add_filter;
	}

	/**
	 * Opens the address book; the chosen contact returns in onActivityResult under ADD_ADDRESS and
	 * becomes a chip there.
	 */
	private final CompoundLetterView.CompoundLetterViewAddListener addressBookListener = new CompoundLetterView.CompoundLetterViewAddListener() {
		@Override
		public void onAddClicked() {
			final Intent intent = new Intent(getActivity(), AddressBookActivity.class);
			startForResult(intent, RequestCode.ADD_ADDRESS);
		}
	};

	private final OnClickListener moveToFolderListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final String mailboxName = NewFilterFragment.this.getArguments().getString("account_name");
			// The chosen folder returns in onActivityResult under MOVE_TO_FOLDER, carrying the
			// folder_id and folder_name extras.
			final AbstractListDialog dialog = FoldersDialog.newInstance(mailboxName, R.string.action_move_to_folder, 0L);
			dialog.setTargetWithRequestCode(NewFilterFragment.this, RequestCode.MOVE_TO_FOLDER);
			// commitAllowingStateLoss lets the dialog be added even after the activity has saved
			// its state, instead of throwing.
			getFragmentManager().beginTransaction().add(dialog, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();
		}
	};

	/**
	 * The click listener sits on the whole row, so a tap anywhere on it flips the checkbox.
	 */
	private final OnClickListener markAsReadClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			markAsReadBox.setChecked(!markAsReadBox.isChecked());
		}
	};

	private final OnClickListener applyToInboxClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			applyToInboxBox.setChecked(!applyToInboxBox.isChecked());
		}
	};

	private final EditableLetterView.EditableLetterViewChangeListener fromViewListener = new EditableLetterView.EditableLetterViewChangeListener() {
		@Override
		public void onChanged() {
			clearEmptyFromText();
		}
	};

	/**
	 * An invalid form saves nothing; only an invalid address produces a message, shown by
	 * validateEmails.
	 */
	protected void trySubmit() {
		if (isFormValid()) {
			saveFilter();
		}
	}

	/**
	 * Runs after every chip or text change, and acts only when no chips and no typed text remain.
	 */
	private void clearEmptyFromText() {
		if (fromView.getItemsCount() == 0 && TextUtils.isEmpty(fromView.getInputText())) {
			// detach the view's own watcher so that clearing the text does not trigger it
			fromView.getEditText().removeTextChangedListener(fromView.getTextWatcher());
			fromView.getEditText().setText("");
			fromView.getEditText().addTextChangedListener(fromView.getTextWatcher());
		}
	}

	/**
	 * from_emails may be null; only the entries that pass the validator become chips, and only on
	 * first creation.
	 */
	public static Fragment newInstance(final String accountName,
									   final String[] from_emails) {
		Fragment fragment = new NewFilterFragment();
		Bundle args = new Bundle();
		args.putString("account_name", accountName);
		args.putStringArray("from_emails", from_emails);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The checks run in order: errors reported by the from view, then a chosen folder, then the
	 * format of every address.
	 */
	private boolean isFormValid() {
		if (fromView.hasErrors()) {
			return false;
		}
		if (folderId == -1) {
			return false;
		}
		if (!validateEmails()) {
			return false;
		}
		return true;
	}

	private boolean validateEmails() {
		List<String> emails = fromView.getEmails();

		for (String email : emails) {
			if (!Authenticator.EmailValidator.isValid(email)) {
				Toast.makeText(getActivity(), getString(R.string.invalid_email, email), Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		selectedEmails = new ArrayList<String>();
		selectedEmails.addAll(emails);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for the save action, which onCreateOptionsMenu inflates.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.new_filter, container, false);

		Toolbar mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
		((BaseMailActivity) getActivity()).setSupportActionBar(mToolbar);
		((BaseMailActivity) getActivity()).getSupportActionBar().setTitle(provide());

		fromView = (CompoundLetterView) view.findViewById(R.id.from);
		// There is no adapter until onResume installs the contacts adapter through
		// setupAutocomplete.
		fromView.setAdapter((ListAdapter) null);
		fromView.setAddListener(addressBookListener);
		fromView.setEditableLetterViewListener(fromChangeListener);
		fromView.setEditableLetterViewChangeListener(fromViewListener);
		fromView.setFromEmailsListener(new FromEmailsListener(this));

		view.findViewById(R.id.moveTo).setOnClickListener(moveToFolderListener);
		folderView = (TextView) view.findViewById(R.id.folder);

		markAsReadBox = (CheckBox) view.findViewById(R.id.mark_as_read);
		applyToInboxBox = (CheckBox) view.findViewById(R.id.apply_to_inbox);
		view.findViewById(R.id.mark_as_read_container).setOnClickListener(markAsReadClickListener);
		view.findViewById(R.id.apply_to_messages_container).setOnClickListener(applyToInboxClickListener);

		String[] from_emails = getArguments().getStringArray("from_emails");
		if (savedInstanceState == null && from_emails != null && from_emails.length > 0) {
			addFromEmails(from_emails);
		}

		// Argument addresses are added only on first creation. On re-creation, the saved chips
		// already contain them and are restored instead.
		restoreState(savedInstanceState);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The plate and the adapter are rebuilt on each resume rather than kept from onCreateView.
		fragmentSource = PermissionPlates.createAutocompletePlate(getActivity());
		setupAutocomplete();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Makes onPrepareOptionsMenu run against the freshly built views, so the save action
		// starts in the right enabled state.
		refreshOptionsMenu();
	}

	private void addFromEmails(String[] from_emails) {
		selectedEmails = new ArrayList<String>();
		for (String from_email : from_emails) {
			if (Authenticator.EmailValidator.isValid(from_email)) {
				selectedEmails.add(from_email);
				fromView.addItem(new EmailChipItem(from_email));
			}
		}
	}

	protected void restoreState(Bundle restoredInstance) {
		if (restoredInstance != null) {
			restoreFolder(restoredInstance);
			restoreFromEmails(restoredInstance);
		}
	}

	private void restoreFolder(Bundle bundle) {
		// Bundle.getLong returns 0 when the key is absent.
		folderId = bundle.getLong("folder_id");
		String folderName = MailBoxFolder.getName(getActivity(), folderId);
		// Prefers the folder's current name from MailBoxFolder and falls back to the saved text
		// when that lookup returns null.
		folderView.setText(folderName == null ? bundle.getString("folder_name") : folderName);
	}

	private void restoreFromEmails(Bundle bundle) {
		ArrayList<String> restoredEmails = bundle.getStringArrayList("from_emails");
		for (String email : restoredEmails) {
			fromView.addItem(new EmailChipItem(email));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These three keys are read back by restoreFolder and restoreFromEmails.
		outState.putLong("folder_id", folderId);
		outState.putString("folder_name", folderView.getText().toString());
		outState.putStringArrayList("from_emails", fromView.getEmails());
	}

	@Override
	public void onActivityResult(RequestCode code, int resultCode, Intent data) {
		super.onActivityResult(code, resultCode, data);
		// Only OK results are handled; folder and address results also need data, while
		// FILTER_ADDED_SUCCESS does not.
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {
				if (code == RequestCode.MOVE_TO_FOLDER) {
					// A missing extra yields -1, which keeps the form invalid.
					folderId = data.getLongExtra("folder_id", -1);
					folderView.setText(data.getStringExtra("folder_name"));
					// canSaveFilter depends on the folder text, so the save action must be
					// re-evaluated.
					refreshOptionsMenu();
				} else if (code == RequestCode.ADD_ADDRESS) {
					String email = data.getStringExtra("contact_email");
					if (!TextUtils.isEmpty(email)) {
						fromView.addItem(new EmailChipItem(email));
					}
				}
			}

			// This is the result of the progress dialog started by saveFilter.
			if (code == RequestCode.FILTER_ADDED_SUCCESS) {
				getActivity().finish();
			}
		}
	}

	private void setupAutocomplete() {
		// The text already typed is passed in, so the new adapter starts filtered by it.
		final String text = fromView.getEditText() != null ? fromView.getEditText().getText().toString() : "";
		ContactsAutocompleteAdapter contactsAutocompleteAdapter = ContactsAdapterFactory.create(getActivity(), fragmentSource, text);
		fromView.setAdapter(contactsAutocompleteAdapter);
		fromView.getEditText().addTextChangedListener(fromTextWatcher);
		CommonDataManager.from(getContext()).requestUrgentSync("com.my.mailbox.contacts");
	}

	private TextWatcher fromTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each edit re-runs onPrepareOptionsMenu, which recomputes canSaveFilter.
			refreshOptionsMenu();
		}
	};

	/**
	 * Chips being added or removed re-check the save action and may reset an empty input.
	 */
	private EditableLetterView.EditableLetterViewListener fromChangeListener = new EditableLetterView.EditableLetterViewListener() {

		@Override
		public void onItemsChanged() {
			refreshOptionsMenu();
			clearEmptyFromText();
		}
	};

	protected void refreshOptionsMenu() {
		// Invalidation makes the activity call onPrepareOptionsMenu again.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.filter_new, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem doneItem = menu.findItem(R.id.toolbar_action_save_filter);
		doneItem.setEnabled(canSaveFilter());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass gets the first chance to handle the item.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		case R.id.toolbar_action_save_filter:
			trySubmit();
			return true;
		case android.R.id.home:
			getActivity().finish();
			return true;
		default:
			return false;
		}
	}

	/**
	 * This is a lighter check than isFormValid: it needs only a non-empty folder label and one
	 * address, and it never validates formats.
	 */
	protected boolean canSaveFilter() {
		if (TextUtils.isEmpty(folderView.getText())) {
			return false;
		}

		List<String> emails = fromView.getEmails();
		return emails.size() != 0;
	}

	@Analytics
	protected void saveFilter() {
		final String account = getArguments().getString("account_name");
		// The dialog performs the creation and reports back under FILTER_ADDED_SUCCESS.
		BaseAccessDialog dialog = CreateFilterProgress.newInstance(buildFilterParameters(), account);
		dialog.setTargetWithRequestCode(this, RequestCode.FILTER_ADDED_SUCCESS);
		dialog.show(getFragmentManager(), "progress_dialog");
		// When the fragment is not added, an AnalyticsAware object is used instead of the
		// activity, and the instanceof check below then skips tracking.
		final ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
		final Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", String.valueOf("Add"));
		params.put("MarkAsRead", String.valueOf(isMarkAsRead()));
		params.put("ApplyToAll", String.valueOf(isApplyToInbox()));
		if (!(context instanceof AnalyticsAware)) {
			AnalyticsTracker.from(context).trackEvent("Settings_Filters_Action", params);
		}
	}

	@Keep
	protected boolean isApplyToInbox() {
		return applyToInboxBox.isChecked();
	}

	@Keep
	protected boolean isMarkAsRead() {
		return markAsReadBox.isChecked();
	}

	/**
	 * When apply-to-inbox is checked, the folders array holds the single id 0L; otherwise no
	 * apply-to folders are set.
	 */
	protected FilterParameters buildFilterParameters() {
		FilterParameters.Builder builder = new FilterParameters.Builder();

		builder.setFromEmails(selectedEmails)
				.setFolderId(folderId)
				.setMarkAsRead(markAsReadBox.isChecked());

		if (applyToInboxBox.isChecked()) {
			builder.setApplyToFolders(new Long[]{0L});
		}

		return builder.build();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Rebuilds autocomplete once READ_CONTACTS no longer needs to be requested, whatever
		// request code arrived.
		if (!Permission.READ_CONTACTS.shouldBeRequested(getActivity())) {
			setupAutocomplete();
		}
	}
}
