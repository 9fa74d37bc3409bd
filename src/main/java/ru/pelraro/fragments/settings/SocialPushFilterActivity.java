package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.OnFiltersLoadedListener;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterItem;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;
import ru.pelraro.util.log.Log;

/**
 * Push filters of one type (services unless the intent names another): a switch for the whole
 * group above one row per filter. The rows are enabled only while the group is on.
 */
public class SocialPushFilterActivity extends BaseSettingsActivity implements OnFiltersLoadedListener.Subscriber {

    public static final String EXTRA_FILTER_TYPE = "extra_filter_type";

    private static final Log LOG = Log.getLog(SocialPushFilterActivity.class);

    protected PushFilter groupFilter;
    private CompoundButton mGroupSwitch;
    private FolderSection mAdapter;

    private final CompoundButton.OnCheckedChangeListener mGroupListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CommonDataManager.from(SocialPushFilterActivity.this).markGroupPushFiler(groupFilter, isChecked);
            getListView().setEnabled(isChecked);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The type, or its name (as the Settings entry's intent gives it).
        Object type = getIntent().getSerializableExtra(EXTRA_FILTER_TYPE);
        // A group not loaded yet counts as on, as FilterAccessor does for a missing one.
        groupFilter = new PushGroupFilterEntity(type == null ? PushFilter.Type.SERVICE : PushFilter.Type.valueOf(type.toString()), true);
        mGroupSwitch = new Switch(this);
        mGroupSwitch.setText(getTitle());
        int padding = getResources().getDimensionPixelSize(R.dimen.push_filter_switch_padding);
        mGroupSwitch.setPadding(padding, padding, padding, padding);
        getListView().addHeaderView(mGroupSwitch);
        initAdapter();
        updateViews();
        CommonDataManager.from(this).loadFilters(new OnFiltersLoadedListener(this));
    }

    protected void initAdapter() {
        mAdapter = new FolderSection(this, new ArrayList<PushFilterItem>());
        setListAdapter(mAdapter);
    }

    @Override
    public void onFiltersLoaded(FilterAccessor filterAccessor) {
        groupFilter = filterAccessor.getGroupFilter(groupFilter.getFilterType());
        List<PushFilterItem> items = new ArrayList<>();
        for (PushFilterEntity filter : filterAccessor.get(groupFilter.getFilterType())) {
            items.add(filter);
        }
        mAdapter.setData(items);
        updateViews();
    }

    @Override
    public void onFiltersLoadingFailed() {
        LOG.w("Cant load push filters");
    }

    /**
     * Shows the group state without sending it back to the data manager.
     */
    protected void updateViews() {
        mGroupSwitch.setOnCheckedChangeListener(null);
        mGroupSwitch.setChecked(groupFilter.getState());
        mGroupSwitch.setOnCheckedChangeListener(mGroupListener);
        getListView().setEnabled(groupFilter.getState());
    }
}
