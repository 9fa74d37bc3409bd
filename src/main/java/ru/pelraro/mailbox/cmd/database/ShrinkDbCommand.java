/*
 * Shrinks the mail database on the DATABASE executor. Before the shrink, it saves the ORMLite
 * object cache of every entity DAO from the current helper. It then runs DBShrinkHelper with the
 * given transfer and a stop condition tied to thread interruption, and reopens the content
 * provider's database. Finally it installs the saved caches on the reopened helper's DAOs. The
 * elapsed time and the shrink result's name go to an analytics event, and the command returns OK
 * whatever result the shrink reports.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.ObjectCache;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsParamEvent;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.update.DBShrinkHelper;
import ru.pelraro.mailbox.content.update.ShrinkTerminationCondition;
import ru.pelraro.mailbox.content.update.Transfer;
import ru.pelraro.mailbox.content.update.TransferResult;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ShrinkDbCmd")
public class ShrinkDbCommand extends Command {
    private final static Log log = Log.getLog(ShrinkDbCommand.class);
    private final Context context;
    /**
     * Keyed by entity class. Filled by cacheObjects before the shrink and read by restoreObjects
     * after the reopen.
     */
    private final Map<Class<?>, ObjectCache> objectCaches;
    private long duration;

    public ShrinkDbCommand(Context context, ShrinkParams params) {
        super(params);
        this.context = context;
        objectCaches = new HashMap<Class<?>, ObjectCache>();
        // This is the status held until shrinkDatabase has run.
        setResult(new CommandStatus.NOT_EXECUTED<>());
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors commandExecutors) {
        return commandExecutors.getSingleCommandExecutor("DATABASE");
    }

    @Override
    protected Object onExecute(CommandExecutors commandExecutors) {
        return shrinkDatabase(commandExecutors);
    }

    protected CommandStatus shrinkDatabase(CommandExecutors commandExecutors) {
        final long start = System.nanoTime();
        final DBShrinkHelper helper = new DBShrinkHelper(context, ((ShrinkParams) getParams()).getTransfer());
        // The caches must be captured before the shrink, while the helper from the params still
        // holds them.
        cacheObjects(((ShrinkParams) getParams()).getHelper());
        final DBShrinkHelper.ShrinkResult result = helper.shrink(((ShrinkParams) getParams()).getHelper(),
                new ThreadInterruptCondition());
        // The helper returned for this authority after the reopen is the one whose DAOs receive
        // the saved caches.
        final SqliteHelper dbHelper = (SqliteHelper) MailContentProvider.reopenDatabase(context, "com.my.mailbox.content");
        restoreObjects(dbHelper);
        final long end = System.nanoTime();
        // The result is truncated to whole milliseconds: for example, 1,500,999,999 ns becomes
        // 1500 ms.
        duration = TimeUnit.MILLISECONDS.convert(end - start, TimeUnit.NANOSECONDS);
        reportShrink(result.name());
        return new CommandStatus.OK<>();
    }

    private void cacheObjects(SqliteHelper helper) {
        for (Class<?> clazz : SqliteHelper.getEntities()) {
            try {
                ObjectCache objectCache = helper.getDao(clazz).getObjectCache();
                // A class whose DAO cannot be obtained gets no entry here. restoreObjects then
                // passes null to setObjectCache for it.
                objectCaches.put(clazz, objectCache);
            } catch (SQLException e) {
                log.w("Unable to get dao for " + clazz.getSimpleName());
            }
        }
    }

    private void restoreObjects(SqliteHelper helper) {
        for (Class<?> clazz : SqliteHelper.getEntities()) {
            try {
                final ObjectCache objectCache = objectCaches.get(clazz);
                helper.getDao(clazz).setObjectCache(objectCache);
            } catch (SQLException e) {
                log.w("Unable to get dao for " + clazz.getSimpleName());
            }
        }
    }

    @Analytics
    private void reportShrink(String result) {
        log.d(String.format("Shrink took %d ms with result code %s", getDuration(), result));
        Context context = getContext();
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        AnalyticsParamEvent time = new AnalyticsParamEvent("100");
        // The evaluated duration is stored as text, and hasError on the same event decides below
        // whether anything is sent.
        params.put("time", String.valueOf(time.evaluate(getDuration())));
        boolean hasIdParam = time.hasError();
        params.put("result", String.valueOf(result));
        // The event is sent only when the context is not AnalyticsAware and evaluating the time
        // raised no error.
        if (!(context instanceof AnalyticsAware) && !hasIdParam) {
            final AnalyticsTracker analyticsTracker = AnalyticsTracker.from(context);
            analyticsTracker.sendEvent("DB_Update_Event", params);
        }
    }

    private Long getDuration() {
        return duration;
    }

    private Context getContext() {
        return context;
    }

    /**
     * Reads the interrupt flag without clearing it, so once interrupted, every later check returns
     * false.
     */
    private static class ThreadInterruptCondition implements ShrinkTerminationCondition {

        @Override
        public boolean shouldContinueShrink() {
            return !Thread.currentThread().isInterrupted();
        }
    }

    /**
     * Holds the helper being shrunk and the transfer handed to DBShrinkHelper. Equality and hash
     * compare both fields and tolerate nulls.
     */
    public static class ShrinkParams {
        private final SqliteHelper helper;
        private final Transfer<TransferResult, SqliteHelper> transfer;

        public ShrinkParams(SqliteHelper helper, Transfer<TransferResult, SqliteHelper> transfer) {
            this.helper = helper;
            this.transfer = transfer;
        }

        public SqliteHelper getHelper() {
            return helper;
        }

        public Transfer<TransferResult, SqliteHelper> getTransfer() {
            return transfer;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ShrinkParams that = (ShrinkParams) o;

            if (helper != null ? !helper.equals(that.helper) : that.helper != null) return false;
            return !(transfer != null ? !transfer.equals(that.transfer) : that.transfer != null);
        }

        @Override
        public int hashCode() {
            int result = helper != null ? helper.hashCode() : 0;
            result = 31 * result + (transfer != null ? transfer.hashCode() : 0);
            return result;
        }
    }
}
