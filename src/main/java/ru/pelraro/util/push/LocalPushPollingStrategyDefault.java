/*
 * Chooses which folder ids of an account to poll for local pushes. It loads the push filters
 * through a database command and waits for them. When the folder group filter is on, it keeps the
 * folder filters that match the account and the true flag and converts them to ids. Otherwise, or
 * when loading fails, it returns the single id 0.
 */
package ru.pelraro.util.push;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.collections4.CollectionUtils;

import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "LocalPushPollingStrategyDefault", logLevel = Level.D)
public class LocalPushPollingStrategyDefault implements LocalPushPollingStrategy {

    private static final Log LOG = Log.getLog(LocalPushPollingStrategyDefault.class);

    @Override
    public Collection<Long> getCheckedFolders(Context context, String account) {
        final Future<AsyncDbHandler.CommonResponse<Object, String>> future = new LoadFiltersDbCommand(context).execute(ArbiterProvider.getArbiter(context));
        // The fallback result [0] is kept when the filter object is null, when the folder group is
        // off, or when the command fails.
        Collection<Long> checkedFolderIds = Collections.singletonList(0L);
        try {
            AsyncDbHandler.CommonResponse<Object, String> filtersResponse = future.get();
            // A null response object becomes a null accessor, which the next check handles.
            FilterAccessor pushFilter = ((FilterAccessor) filtersResponse.getObj());
            if (pushFilter != null && pushFilter.getGroupFilter(PushFilter.Type.FOLDER).getState()) {
                // select keeps the filters accepted by PushFilterByParams and collect maps them to
                // ids; an empty selection yields an empty collection, not [0].
                checkedFolderIds = CollectionUtils.collect(CollectionUtils.select(pushFilter.get(PushFilter.Type.FOLDER),
                        new FilterAccessor.PushFilterByParams(account, true)), FilterAccessor.CONVERTER_FILTERS_TO_ITEM_ID);
            }
        } catch (ExecutionException | InterruptedException e) {
            // The failure is only logged and the fallback is returned.
            LOG.e("error while execution commands" + e);
        }
        return checkedFolderIds;
    }
}
