/*
 * Shows an account's folders in an editable list and lets the user add, rename and delete them
 * through dialogs that report back to this fragment through onActivityResult. Folders are loaded
 * by handing a GetFoldersEvent to runAccessEvent; the fragment implements FoldersListener, and
 * onFoldersLoaded swaps the new list into the adapter. Each dialog finishing with RESULT_OK
 * reloads the list and, while the fragment is attached, logs an analytics event for the action.
 * The account name travels in the arguments built by newInstance and is read in onCreate, before
 * onCreateView queues the first load.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.StubContext;
import ru.pelraro.ctrl.dialogs.CreateFolderDialog;
import ru.pelraro.fragments.adapter.EditableFoldersAdapter;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.ui.DeleteFolderDialog;
import ru.pelraro.ui.RenameFolderDialog;
import ru.pelraro.ui.RequestCode;

public class FoldersSettingsFragment extends MailboxBaseFragment implements FoldersListener
{
	protected Toolbar toolbar;

	/**
	 * Created in onCreateView, so the click listeners and onFoldersLoaded need the view to exist
	 * before they run.
	 */
	private EditableFoldersAdapter adapter;

	private String accountName;

	/**
	 * Builds a new MailBoxFolder and copies twelve properties into it one setter at a time, so the
	 * rename dialog gets its own object rather than the one held as the row's tag and in the
	 * adapter's list.
	 */
	private static MailBoxFolder copyFolder(MailBoxFolder oldFolder)
	{
		MailBoxFolder folder = new MailBoxFolder();
		folder.setAccountName(oldFolder.getAccountName());
		folder.setName(oldFolder.getName());
		folder.setIndex(oldFolder.getIndex());
		folder.setId(oldFolder.getId());
		folder.setAccessType(oldFolder.getAccessType());
		folder.setCollectorId(oldFolder.getCollectorId());
		folder.setGeneratedId(oldFolder.getGeneratedId());
		folder.setMessagesCount(oldFolder.getMessagesCount());
		folder.setParentId(oldFolder.getParentId());
		folder.setSubFolder(oldFolder.isSubFolder());
		folder.setUnreadCount(oldFolder.getUnreadMessagesCount());
		folder.setIsSystem(oldFolder.isSystem());
		return folder;
	}

	/**
	 * The clicked view's tag must hold a MailBoxFolder, or the cast throws; the whole current list
	 * goes to the dialog along with the copy.
	 */
	private View.OnClickListener renameClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MailBoxFolder oldFolder = (MailBoxFolder) v.getTag();
			MailBoxFolder folder = copyFolder(oldFolder);
			showRenameDialog(folder, adapter.getFolders());
		}
	};

	/**
	 * Unlike rename, the tagged folder itself goes to the dialog, not a copy.
	 */
	private View.OnClickListener deleteClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MailBoxFolder folder = (MailBoxFolder) v.getTag();
			showDeleteDialog(folder);
		}
	};

	private void showDeleteDialog(MailBoxFolder folder)
	{
		DeleteFolderDialog dialog = DeleteFolderDialog.newInstance(folder);
		// The dialog reports back through onActivityResult with DELETE_FOLDER as its request code.
		dialog.setTargetFragment(this, RequestCode.DELETE_FOLDER);
		// commitAllowingStateLoss still adds the dialog after the activity has saved its state, at
		// the cost of losing the transaction if that state is restored; the rename dialog reuses
		// the same tag.
		getFragmentManager().beginTransaction().add(dialog, "FolderNameDialog").commitAllowingStateLoss();
	}

	/**
	 * The account name is stored under "account_name", the key onCreate reads back.
	 */
	public static FoldersSettingsFragment newInstance(String accountName)
	{
		FoldersSettingsFragment fragment = new FoldersSettingsFragment();
		Bundle args = new Bundle();
		args.putString("account_name", accountName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		accountName = getArguments().getString("account_name");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.folders_settings, null);
		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.folders);
		// The navigation button finishes the whole host activity rather than popping this
		// fragment.
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().finish();
			}
		});

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Only the add-folder item is consumed; returning false leaves any other item to
				// the default handling.
				if (item.getItemId() == R.id.toolbar_action_add_folder)
				{
					showCreateDialog(adapter.getFolders());
					return true;
				}
				return false;
			}
		});
		toolbar.inflateMenu(R.menu.folders);

		ListView listView = (ListView) view.findViewById(R.id.listView);
		// Each row's rename and delete controls call back into this fragment through the two
		// listeners given here.
		adapter = new EditableFoldersAdapter(getActivity(), renameClickListener, deleteClickListener);
		listView.setAdapter(adapter);
		// The first load is queued once the adapter exists, since onFoldersLoaded writes into it.
		requestFolders();
		return view;
	}

	private void showCreateDialog(List<MailBoxFolder> existingFolders)
	{
		CreateFolderDialog dialog = CreateFolderDialog.newInstance(accountName, existingFolders);
		dialog.setTargetFragment(this, RequestCode.CREATE_FOLDER);
		getFragmentManager().beginTransaction().add(dialog, "create_folder_dialog_name").commitAllowingStateLoss();
	}

	private void showRenameDialog(MailBoxFolder folder, List<MailBoxFolder> existingFolders)
	{
		RenameFolderDialog dialog = RenameFolderDialog.newInstance(folder, existingFolders);
		dialog.setTargetFragment(this, RequestCode.RENAME_FOLDER);
		getFragmentManager().beginTransaction().add(dialog, "FolderNameDialog").commitAllowingStateLoss();
	}

	/**
	 * Two independent checks run. A RESULT_OK result is routed by request code to a helper that
	 * reloads and logs, so a rename dialog ending with RESULT_OK calls provide(), which reloads
	 * and logs "Rename". A result code of 101 with non-null data goes to the second block instead.
	 */
	@Override
	public void onActivityResult(RequestCode requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case RENAME_FOLDER:
					provide();
					break;
				case CREATE_FOLDER:
					logAddAction();
					break;
				case DELETE_FOLDER:
					logDeleteAction();
					break;
			}
		}

		if (resultCode == 101 && data != null)
		{
			// The folder arrives as the serializable extra "extra_folder"; its update event is
			// queued before the reload event.
			requestFolderUpdate((MailBoxFolder) data.getSerializableExtra("extra_folder"));
			requestFolders();
		}
	}

	/**
	 * Wraps the folder in an UpdateFolderEvent bound to this fragment and hands it to
	 * runAccessEvent.
	 */
	private void requestFolderUpdate(MailBoxFolder folder)
	{
		UpdateFolderEvent event = new UpdateFolderEvent(this, folder);
		runAccessEvent(event);
	}

	/**
	 * Reloads the list, then logs "Settings_Folders_Action" with a single "Action" parameter of
	 * "Rename"; nothing is logged when the fragment is not added.
	 */
	@Analytics
	private void provide()
	{
		requestFolders();
		// a stub context marks a detached fragment, for which no event is sent
		ContextWrapper context;
		if (isAdded())
		{
			context = getActivity();
		}
		else
		{
			context = new StubContext();
		}
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", String.valueOf("Rename"));
		if (!(context instanceof StubContext))
		{
			AnalyticsTracker.from(context).trackEvent("Settings_Folders_Action", params);
		}
	}

	/**
	 * Same steps as provide(), with "Add" as the action value.
	 */
	@Analytics
	private void logAddAction()
	{
		requestFolders();
		ContextWrapper context;
		if (isAdded())
		{
			context = getActivity();
		}
		else
		{
			context = new StubContext();
		}
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", String.valueOf("Add"));
		if (!(context instanceof StubContext))
		{
			AnalyticsTracker.from(context).trackEvent("Settings_Folders_Action", params);
		}
	}

	/**
	 * Same steps as provide(), with "Delete" as the action value.
	 */
	@Analytics
	private void logDeleteAction()
	{
		requestFolders();
		ContextWrapper context;
		if (isAdded())
		{
			context = getActivity();
		}
		else
		{
			context = new StubContext();
		}
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", String.valueOf("Delete"));
		if (!(context instanceof StubContext))
		{
			AnalyticsTracker.from(context).trackEvent("Settings_Folders_Action", params);
		}
	}

	/**
	 * Each call builds a fresh event carrying this fragment and the current accountName, so a null
	 * name from missing arguments is passed straight on.
	 */
	private void requestFolders()
	{
		GetFoldersEvent event = new GetFoldersEvent(this, accountName);
		runAccessEvent(event);
	}

	/**
	 * Replaces the adapter's whole list and calls notifyDataSetChanged so the ListView redraws; it
	 * needs the adapter made in onCreateView.
	 */
	@Override
	public void onFoldersLoaded(List<MailBoxFolder> folders)
	{
		adapter.setFolders(folders);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Static nested event that reaches the fragment through its owner; when it completes, it
	 * removes itself from the fragment's detachables.
	 */
	private static final class GetFoldersEvent extends ru.pelraro.mailbox.content.GetFoldersEvent<FoldersSettingsFragment>
	{
		private static final long serialVersionUID = -4173138958811933024L;

		protected GetFoldersEvent(FoldersSettingsFragment settingsFragment, String accountName)
		{
			super(settingsFragment, accountName);
		}

		@Override
		public void onEventComplete()
		{
			FoldersSettingsFragment fragment = getOwnerOrThrow();
			fragment.removeDetachable((Detachable) this);
		}
	}

	/**
	 * Saves one folder through the data manager; its EmptyCallHandler delivers nothing back to the
	 * fragment.
	 */
	private static class UpdateFolderEvent extends FragmentAccessEvent<FoldersSettingsFragment, EmptyCallHandler>
	{
		private static final long serialVersionUID = -1392874882129691025L;

		private final MailBoxFolder mFolder;

		protected UpdateFolderEvent(FoldersSettingsFragment owner, MailBoxFolder folder)
		{
			super(owner);
			mFolder = folder;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException
		{
			getDataManagerOrThrow().updateFolder(mFolder);
			// Completion is signalled as soon as updateFolder returns, in the same call.
			onEventComplete();
		}

		@NonNull
		@Override
		protected EmptyCallHandler getCallHandler(@NonNull FoldersSettingsFragment owner)
		{
			return new EmptyCallHandler();
		}
	}
}
