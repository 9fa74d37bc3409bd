/*
 * Base binder for MetaThread rows: bindItem lets the holder fill itself and then colours it by
 * whether the data source has the item selected. It also keeps a HashStorage keyed by folder id
 * and sends a view analytics event when that storage reports a change. Subclasses supply the
 * holder through createMetaThreadHolder. Click handling, access-denied binding and recycle cleanup
 * do nothing here.
 */
package ru.pelraro.fragments.adapter.mailitem;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.maillist.AdapterConfig;
import ru.pelraro.fragments.adapter.metathreads.holders.BaseMetaThreadHolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.utils.datastructures.HashStorage;

public abstract class MetaThreadBinder extends ItemDelegate<BaseMetaThreadHolder, Object, MetaThread> {
    private final AdapterConfig<MailListItem<?>> dataSource;
    /**
     * Keyed by folder id, with the item hash codes passed in bindItem as values.
     */
    private final HashStorage<Long> lastFolderHashes = new HashStorage<>();
    private final Context context;

    public MetaThreadBinder(@NonNull Context context, @NonNull AdapterConfig<MailListItem<?>> dataSource) {
        this.dataSource = dataSource;
        this.context = context;
    }

    @Override
    public void bindItem(View view, BaseMetaThreadHolder holder, MetaThread item, int position) {
        holder.bind(item);
        holder.applyColors(dataSource.isSelected(item.getId().toString()));
        // The event is sent only when putIfHasNotEqualHash returns true for this folder id and the
        // item's hashCode.
        if (lastFolderHashes.putIfHasNotEqualHash(item.getFolderId(), item.hashCode())) {
            sendThreadViewAnalytics();
        }
    }

    @Override
    public void onRecycled(BaseMetaThreadHolder holder) {}

    @Override
    public void bindAccessDenied(View view, BaseMetaThreadHolder holder, MetaThread item, int position) {

    }

    public Context getContext() {
        return context;
    }

    /**
     * The holder of the variant's layout; createViewHolder hands it out.
     */
    public abstract BaseMetaThreadHolder createMetaThreadHolder(ViewGroup root, Object adapterConfig);

    @Override
    public void setClickHandlers(BaseMetaThreadHolder holder, View view) {

    }

    @Analytics
    private void sendThreadViewAnalytics() {
        final Context context = getContext();
        final LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The event, with empty params, is sent only when the context does not implement
        // AnalyticsAware.
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).sendEvent("MetaThread_View", params);
        }
    }
}
