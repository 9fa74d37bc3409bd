/*
 * Observes the content types of push filter groups and items, both single rows and directories,
 * and asks the settings to load the filters again on any change.
 */
package ru.pelraro.mailbox.content.pushfilters;

import ru.pelraro.fragments.settings.PushFilterSettings;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

/**
 * Reloads the push filter settings whenever a push filter group or item changes.
 */
public class PushFilterChangedObserver extends ResourceObserver {

    private final PushFilterSettings mSettings;

    private PushFilterChangedObserver(PushFilterSettings settings) {
        // Directory and item types are listed for both groups and items, so a change reported for
        // one row or for a whole list triggers a reload.
        super("vnd.android.cursor.dir/vnd.com.my.mailbox.content.push_filter_group",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.push_filter_group",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.push_filter_item",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.push_filter_item");
        mSettings = settings;
    }

    public static PushFilterChangedObserver createFiltersChangeObserver(PushFilterSettings settings) {
        // Only wraps the private constructor. Each call gives a new observer bound to the given
        // settings.
        return new PushFilterChangedObserver(settings);
    }

    @Override
    public void onChanged() {
        // Reloads all filters rather than the changed row. Nothing about the change is used here.
        mSettings.loadFilters();
    }
}
