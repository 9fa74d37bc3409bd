/*
 * Shows one mail filter read-only: its From addresses as chips, the destination folder name and
 * the mark-as-read flag. The filter id and account name travel in the fragment arguments. On first
 * creation a GetFilterEvent queries the filter, and onQueryComplete stores and draws it; after
 * recreation the Serializable filter from saved state is drawn without a query. The toolbar's edit
 * item opens the edit screen for a result, and a successful result re-queries using the id the
 * editor returns.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.mailbox.newmail.EmailChipItem;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.content.GetFilterEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.RequestCode;

public class FilterViewFragment extends MailboxBaseFragment implements GetFilterEvent.OnCompleteListener {

    /**
     * The arguments Bundle and the edit Intent use the same keys, so fromIntent reads back what
     * the menu handler puts.
     */
    private static final String EXTRA_FILTER_ID = "filter_id";
    private static final String EXTRA_ACCOUNT_NAME = "account_name";
    private static final String STATE_FILTER = "state_filter";

    private CompoundLetterView fromView;
    private TextView folderView;
    private CheckBox markAsRead;
    /**
     * Null until the first query completes or state is restored; this is the value written to
     * saved state.
     */
    private Filter filter;

    public static FilterViewFragment fromIntent(Intent intent) {
        return newInstance(intent.getStringExtra(EXTRA_FILTER_ID), intent.getStringExtra(EXTRA_ACCOUNT_NAME));
    }

    public static FilterViewFragment newInstance(String filterId, String accountName) {
        FilterViewFragment fragment = new FilterViewFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_FILTER_ID, filterId);
        args.putString(EXTRA_ACCOUNT_NAME, accountName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.filter, container, false);
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.filter);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        toolbar.inflateMenu(R.menu.filter_view);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.toolbar_action_filter_edit) {
                    // Read from the arguments at click time, so after an update it is the id
                    // onQueryComplete stored there.
                    String filterId = getArguments().getString(EXTRA_FILTER_ID);
                    String accountName = provide();
                    Intent intent = new Intent(getString(R.string.action_edit_filter));
                    intent.putExtra(EXTRA_FILTER_ID, filterId);
                    intent.putExtra(EXTRA_ACCOUNT_NAME, accountName);
                    startForResult(intent, RequestCode.UPDATE_FILTER);
                    return true;
                }
                return false;
            }
        });

        fromView = (CompoundLetterView) root.findViewById(R.id.from);
        fromView.findViewById(R.id.users_icon).setVisibility(View.INVISIBLE);
        // With no adapter and a hidden users icon the view offers no suggestions; showFilter also
        // disables it.
        fromView.setAdapter((ListAdapter) null);
        folderView = (TextView) root.findViewById(R.id.folder);
        markAsRead = (CheckBox) root.findViewById(R.id.mark_as_read);
        loadFilter(savedInstanceState);
        return root;
    }

    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-queries only on RESULT_OK for UPDATE_FILTER with data; the editor's updated_filter_id
        // may differ from the argument id, and onQueryComplete then replaces it.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCode.UPDATE_FILTER && data != null) {
            String filterId = data.getStringExtra("updated_filter_id");
            String accountName = provide();
            runAccessEvent(new GetFilterEvent(this, filterId, accountName));
        }
    }

    private void loadFilter(Bundle savedInstanceState) {
        // A null Bundle means first creation, so the filter is queried; otherwise the saved filter
        // is reused without a query, and a null one leaves the views empty.
        if (savedInstanceState == null) {
            String filterId = getArguments().getString(EXTRA_FILTER_ID);
            String accountName = provide();
            runAccessEvent(new GetFilterEvent(this, filterId, accountName));
        } else {
            filter = (Filter) savedInstanceState.getSerializable(STATE_FILTER);
            if (filter != null) {
                showFilter(filter);
            }
        }
    }

    private void showFilter(Filter filter) {
        // Cleared first so a repeat call, as after an edit, does not add chips twice; only
        // conditions whose isFrom is true become chips.
        fromView.clearRecipients();
        for (FilterCondition condition : filter.getFrom()) {
            if (condition.isFrom()) {
                fromView.addItem(new EmailChipItem(condition.getValue()));
            }
        }
        fromView.setEnabled(false);
        folderView.setText(buildFolderTitle(filter));
        markAsRead.setChecked(filter.isRead());
    }

    private String buildFolderTitle(@NonNull Filter filter) {
        Context context = getActivity();
        boolean threadsMode = ThreadPreferenceActivity.isThreadsEnabled(context, new MailboxProfile(provide()));
        // A meta folder with threads off shows the name MailBoxFolder gives for id 0 instead of
        // the filter's own folder name; every other case uses getDestFolderName.
        if (MailBoxFolder.isMetaFolder(filter.getDestFolder()) && !threadsMode) {
            return MailBoxFolder.getName(context, 0L);
        } else {
            return filter.getDestFolderName(context);
        }
    }

    private String provide() {
        return getArguments().getString(EXTRA_ACCOUNT_NAME);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so recreation can show the filter without another query.
        outState.putSerializable(STATE_FILTER, filter);
    }

    @Override
    public void onQueryComplete(Filter filter) {
        this.filter = filter;
        // Writing the returned id back keeps the edit action pointing at this filter.
        getArguments().putString(EXTRA_FILTER_ID, filter.getId());
        showFilter(filter);
    }
}
