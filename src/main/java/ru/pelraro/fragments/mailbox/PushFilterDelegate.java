/*
 * Keeps the latest push filters and tells a listener when they change. initSettings creates the
 * filter settings and a change observer once, registers the observer with the data manager and
 * loads the filters. refreshSettings reloads them only after that. Loaded filters arrive in
 * onFiltersLoaded, and findFolderFilter searches the folder-type filters among them.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.NonNull;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.fragments.settings.PushFilterSettings;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.OnFiltersLoadedListener;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterChangedObserver;
import ru.pelraro.mailbox.content.pushfilters.PushFilterItem;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "PushFilterDelegate", logLevel = Level.V)
public class PushFilterDelegate implements OnFiltersLoadedListener.Subscriber {
    private static final Log log = Log.getLog(PushFilterDelegate.class);
    /**
     * settings and filtersObserver stay null until initSettings runs, so register, unregister and
     * refreshSettings do nothing before it.
     */
    private PushFilterSettings settings;
    private FilterAccessor filterAccessor;
    private PushFilterChangedObserver filtersObserver;

    @NonNull
    private final FilterChangeListener listener;
    @NonNull
    private final CommonDataManager dataManager;

    interface FilterChangeListener {
        void onFiltersChanged();
    }

    public PushFilterDelegate(Context context, @NonNull FilterChangeListener listener) {
        this.listener = listener;
        dataManager = CommonDataManager.from(context);
    }

    @Override
    public void onFiltersLoaded(FilterAccessor pushFilters) {
        if (hasFiltersChanged(pushFilters)) {
            this.filterAccessor = pushFilters;
            listener.onFiltersChanged();
        }
    }

    /**
     * A change means either a non-null set unequal to the stored one, or null replacing a stored
     * set. Example: stored null and new A gives true, stored A and a new equal A gives false, and
     * both null gives false.
     */
    private boolean hasFiltersChanged(FilterAccessor pushFilters) {
        return (pushFilters != null && !pushFilters.equals(filterAccessor)) ||
                (pushFilters == null && filterAccessor != null);
    }

    @Override
    public void onFiltersLoadingFailed() {
        log.w("Cant load push filters");
    }


    /**
     * Returns null when no filters have loaded yet, or when no folder filter matches by account
     * name and item id.
     */
    public PushFilter findFolderFilter(MailBoxFolder folder) {
        if (filterAccessor != null) {
            return (PushFilter) IterableUtils.find(filterAccessor.get(PushFilter.Type.FOLDER), new FolderFilterPredicate(folder));
        }
        return null;
    }

    public void initSettings() {
        // Settings are created only once, which keeps a single observer; repeated calls just
        // reload the filters.
        if (settings == null) {
            settings = new PushFilterSettings(this, dataManager);
            filtersObserver = PushFilterChangedObserver.createFiltersChangeObserver(settings);
            register();
        }
        settings.loadFilters();
    }

    public void refreshSettings() {
        if (settings != null) {
            settings.loadFilters();
        }
    }

    public void unregister() {
        if (filtersObserver != null) {
            dataManager.unregisterObserver(filtersObserver);
        }
    }

    public void register() {
        if (filtersObserver != null) {
            dataManager.registerObserver(filtersObserver);
        }
    }

    /**
     * Matches a filter item only when its account equals the folder's account name and its item id
     * equals the folder's id.
     */
    private static class FolderFilterPredicate implements Predicate {
        private final MailBoxFolder folder;

        public FolderFilterPredicate(MailBoxFolder folder) {
            this.folder = folder;
        }

        @Override
        public boolean evaluate(Object object) {
            return matchesFolder((PushFilterItem) object);
        }

        public boolean matchesFolder(PushFilterItem pushFilter) {
            return pushFilter.getAccount().equals(folder.getAccountName()) && pushFilter.getItemId().equals(folder.getId());
        }
    }
}
