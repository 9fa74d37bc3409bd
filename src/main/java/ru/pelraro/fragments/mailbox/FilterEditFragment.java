/*
 * Edits an existing mail filter using the form that the parent new-filter fragment builds.
 * newInstance stores the filter id and the account name as arguments, and onCreateView asks for
 * that filter with a GetFilterEvent. onQueryComplete then copies the answer into the form. On save
 * the form is compared with the loaded filter. A change opens an update progress dialog, whose
 * result returns through onActivityResult; no change just finishes the activity. The loaded filter
 * is the shared state and is kept across recreation under the "filter" key.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.BaseAccessDialog;
import ru.pelraro.ctrl.dialogs.UpdateFilterProgress;
import ru.pelraro.fragments.mailbox.newmail.EmailChipItem;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.content.GetFilterEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.RequestCode;

public class FilterEditFragment extends NewFilterFragment implements GetFilterEvent.OnCompleteListener {

	/**
	 * Filter as loaded by the GetFilterEvent query or restored from saved state. It stays null
	 * until one of them happens, and onQueryComplete fills the form only while it is still null.
	 */
	private Filter filter;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("filter", filter);
	}

	/**
	 * Adds one chip per condition that is a from condition, in list order, and skips every other
	 * condition.
	 */
	private void addFromRecipients(Filter filter) {
		for(FilterCondition condition : filter.getFrom()) {
			if (condition.isFrom()) {
				getFromView().addItem(new EmailChipItem(condition.getValue()));
			}
		}
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		// On first creation the bundle is null, so neither the parent's restore nor the filter
		// restore runs.
		if (savedInstanceState != null) {
			super.restoreState(savedInstanceState);
			restoreFolder(savedInstanceState);
		}
	}

	private void restoreFolder(Bundle savedInstanceState) {
		filter = (Filter) savedInstanceState.getSerializable("filter");
	}

	/**
	 * Both argument keys are read back in onCreateView, saveFilter and the account lookup, so the
	 * key strings must stay identical.
	 */
	public static Fragment newInstance(String filterId, String accountName) {
		final Fragment fragment = new FilterEditFragment();
		final Bundle bundle = new Bundle();
		bundle.putString("filter_id", filterId);
		bundle.putString("account_name", accountName);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);

		// The request runs on first creation, or when the saved state holds no loaded filter yet.
		if (savedInstanceState == null || savedInstanceState.getSerializable("filter") == null) {
			final String filterId = getArguments().getString("filter_id");
			final String account = getArguments().getString("account_name");
			runAccessEvent(new GetFilterEvent(this, filterId, account));
		}

		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// super is not called, so only the filter_edit menu is inflated here.
		inflater.inflate(R.menu.filter_edit, menu);
	}

	@Analytics
	@Override
	protected void saveFilter() {
		FilterParameters filterParameters = buildFilterParameters();
		// If the form is unchanged, the activity finishes without a request. If it changed, the
		// dialog gets the account, the parameters and the filter id, and it targets this fragment
		// with FILTER_ADDED_SUCCESS, which onActivityResult checks. The analytics below run in
		// both cases.
		if (isFilterChanged(filterParameters)) {
			BaseAccessDialog dialog = UpdateFilterProgress.createWithParameters(getArguments().getString("account_name"), filterParameters, getArguments().getString("filter_id"));
			dialog.setTargetWithRequestCode(this, RequestCode.FILTER_ADDED_SUCCESS);
			dialog.show(getFragmentManager(), "progress_dialog");
		} else {
			getActivity().finish();
		}
		// a stub context stands in when the fragment is detached; nothing is logged then
		ContextWrapper activity = isAdded() ? getActivity() : new AnalyticsAware();
		// LinkedHashMap keeps the keys in insertion order: Action, MarkAsRead, ApplyToAll.
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", String.valueOf("Edit"));
		params.put("MarkAsRead", String.valueOf(isMarkAsRead()));
		params.put("ApplyToAll", String.valueOf(isApplyToInbox()));
		// An attached activity that is itself an AnalyticsAware also skips the log.
		if (!(activity instanceof AnalyticsAware)) {
			AnalyticsTracker.from(activity).logEvent("Settings_Filters_Action", params);
		}
	}

	/**
	 * One difference is enough. For example, the same folder, the same read flag, an unchecked
	 * apply-to-inbox and equal from lists give false, while checking apply-to-inbox alone gives
	 * true.
	 */
	private boolean isFilterChanged(FilterParameters parameters) {
		return filter.getDestFolder() != parameters.getMoveFolderId()
				|| filter.isRead() != parameters.isMarkAsRead()
				|| isApplyToInbox()
				|| !sameFroms(filter, parameters.getFroms());
	}

	/**
	 * The comparison is order-sensitive: loaded froms [a, b] against form froms [b, a] count as
	 * different, and so do lists that differ only by a duplicate.
	 */
	private static boolean sameFroms(Filter filter, List<String> froms) {
		List<String> current = new ArrayList<String>();
		for(FilterCondition condition : filter.getFrom()) {
			if (condition.isFrom()) {
				current.add(condition.getValue());
			}
		}
		return current.equals(froms);
	}

	@Override
	public void onActivityResult(RequestCode requestCode, int resultCode,
			Intent data) {
		// Only an OK result for the update request that carries data becomes the activity's
		// result; super still receives every result.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == RequestCode.FILTER_ADDED_SUCCESS) {
            if (data != null) {
                getActivity().setResult(Activity.RESULT_OK, data);
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onQueryComplete(Filter result) {
		// The restored load and the reload may both answer; only the first fills the form.
		if (filter != null) {
			return;
		}
		// The filter is stored first, so any later answer stops at the check above, and
		// refreshOptionsMenu runs last, once the form holds the data.
		filter = result;
		addFromRecipients(result);
		getMarkAsReadBox().setChecked(result.isRead());
		getFolderView().setText(getFolderTitle(result));
		setFolderId(result.getDestFolder());
		refreshOptionsMenu();
	}

    /**
     * When the destination is a meta folder and threads are off for this account, the name for
     * folder id 0 is shown instead of the filter's own folder name.
     */
    private String getFolderTitle(@NonNull Filter result) {
        boolean threadMode = ThreadPreferenceActivity.isThreadsEnabled(getActivity(), new MailboxProfile(clearEmptyFromText()));
        if (MailBoxFolder.isMetaFolder(result.getDestFolder()) && !threadMode) {
            return MailBoxFolder.getName(getActivity(), 0L);
        }
        return result.getDestFolderName(getActivity());
    }

    /**
     * Returns the account_name argument unchanged; getFolderTitle uses it to build the profile for
     * the thread-setting check.
     */
    private String clearEmptyFromText() {
        return getArguments().getString("account_name");
    }

	@Override
	protected int provide() {
		return R.string.edit_filter;
	}
}
