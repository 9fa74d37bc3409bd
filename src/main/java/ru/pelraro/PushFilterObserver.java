/*
 * Content observer for push filter groups and items: on a change to any of these four MIME types
 * it asks the startup initializer's push filters to update, passing null.
 */
package ru.pelraro;

import ru.pelraro.mailbox.content.impl.ResourceObserver;

public class PushFilterObserver extends ResourceObserver {

    private final StartupInitializer filterSource;

    public PushFilterObserver(StartupInitializer filterSource) {
        super("vnd.android.cursor.dir/vnd.com.my.mailbox.content.push_filter_group",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.push_filter_group",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.push_filter_item",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.push_filter_item");
        this.filterSource = filterSource;
    }

    @Override
    public void onChanged() {
        filterSource.getPushFilters().update(null);
    }
}
