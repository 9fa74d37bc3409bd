/*
 * Shrinks a SQLite database by copying its data into a new temporary database and swapping the
 * files. shrink first checks the free space against the current file size, then creates the
 * "swap_db" helper and runs the injected Transfer through DataTransferrer. If the transfer
 * succeeds, it closes both databases and swaps their files under a process-wide lock. Analytics
 * events record the start and then either the failure type or success. The temporary database is
 * closed and deleted in finally, whatever the outcome. Package-private steps and the injected
 * SwapFiles can be overridden or replaced.
 */
package ru.pelraro.mailbox.content.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.StatFs;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DBUpdateHelper")
public class DBShrinkHelper {

    private static final Log LOG = Log.getLog(DBShrinkHelper.class);

    /**
     * Static, so every instance shares it and only one file swap runs at a time in the process.
     */
    private static final ReentrantLock sLock = new ReentrantLock();
    private static final String TEMP_DB_NAME = "swap_db";

    private final Transfer<TransferResult, SqliteHelper> mTransfer;
    private final Context mContext;
    private final SwapFiles mSwapFiles;

    public DBShrinkHelper(Context context, Transfer<TransferResult, SqliteHelper> transfer) {
        this(context, transfer, new SwapFiles());
    }

    public DBShrinkHelper(Context context, Transfer<TransferResult, SqliteHelper> transfer, SwapFiles swapFiles) {
        mContext = context;
        mTransfer = transfer;
        mSwapFiles = swapFiles;
    }

    public ShrinkResult shrink(SqliteHelper helper, ShrinkTerminationCondition terminationCondition) {
        // StatFs reports the filesystem that holds the database file.
        StatFs statFs = new StatFs(helper.getWritableDatabase().getPath());
        return shrink(helper, statFs, terminationCondition);
    }

    public ShrinkResult shrink(SqliteHelper helper, StatFs statFs, ShrinkTerminationCondition terminationCondition) {
        reportShrinkStart();
        SqliteHelper emptyDatabase = null;
        try {
            // The free space must be strictly larger than the current file. For example, a 50 MB
            // database needs more than 50 MB available.
            if (!isEnoughSpace(statFs, helper)) {
                reportFail(ShrinkResult.NOT_ENOUGH_SPACE);
                return ShrinkResult.NOT_ENOUGH_SPACE;
            }

            emptyDatabase = createEmptyDatabase(TEMP_DB_NAME);
            DataTransferrer<SqliteHelper> transferrer = new DataTransferrer<>(helper, emptyDatabase, mTransfer);
            TransferResult transferResult = transferrer.transfer(terminationCondition);
            if (!TransferResult.isOk(transferResult)) {
                LOG.w("DB update failed");
                // Any result that is not OK is cast to Failed.
                TransferResult.Failed failed = (TransferResult.Failed) transferResult;
                Exception error = failed.getError();
                if (error instanceof TransferException) {
                    reportFail(ShrinkResult.TRANSFER_ERROR, ((TransferException) error).getClassFailed().getName());
                } else {
                    // The analytics distinguishes unexpected errors, but the caller still gets
                    // TRANSFER_ERROR in both branches.
                    reportFail(ShrinkResult.UNEXPECTED_TRANSFER_ERROR, error.getClass().getName());
                }
                return ShrinkResult.TRANSFER_ERROR;
            }

            // getWritableDatabase is called on both helpers here, and swap closes both before
            // renaming.
            boolean swap = swap(helper.getWritableDatabase(), emptyDatabase.getWritableDatabase());

            if (!swap) {
                reportFail(ShrinkResult.SWAP_ERROR);
                return ShrinkResult.SWAP_ERROR;
            }
            reportShrinkSuccess();
            return ShrinkResult.OK;

        } finally {
            if (emptyDatabase != null) {
                emptyDatabase.close();
            }
            // This runs even after the early NOT_ENOUGH_SPACE return, when no temporary database
            // was created.
            removeDatabase(TEMP_DB_NAME);
        }
    }

    boolean isEnoughSpace(StatFs statFs, SqliteHelper helper) {
        File current = new File(helper.getWritableDatabase().getPath());
        long availableSpace = getAvailableSpaceInBytes(statFs);
        return availableSpace > current.length();
    }

    SqliteHelper createEmptyDatabase(String name) {
        return new SqliteHelper(mContext, name);
    }

    /**
     * Both handles are closed before the files are swapped, so the helpers hold no open connection
     * during the rename.
     */
    boolean swap(SQLiteDatabase currentDb, SQLiteDatabase newDb) {
        sLock.lock();
        try {
            closeDbIfOpen(currentDb);
            closeDbIfOpen(newDb);
            return mSwapFiles.swapFiles(currentDb.getPath(), newDb.getPath());
        } finally {
            sLock.unlock();
        }

    }

    boolean removeDatabase(String name) {
        return mContext.getApplicationContext().deleteDatabase(name);
    }

    private long getAvailableSpaceInBytes(StatFs stat) {
        return stat.getAvailableBytes();
    }

    private void closeDbIfOpen(SQLiteDatabase from) {
        if (from.isOpen()) {
            from.close();
        }
    }

    public enum ShrinkResult {
        OK, NOT_ENOUGH_SPACE, TRANSFER_ERROR, SWAP_ERROR, UNEXPECTED_TRANSFER_ERROR
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * String.valueOf turns a null class name into "null". The event is only sent when the context
     * does not implement AnalyticsAware.
     */
    @Analytics
    public void reportFail(ShrinkResult result, String className) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();

        params.put("FailType", String.valueOf(result));
        params.put("ClassName", String.valueOf(className));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("ShrinkFail_Result", params);
        }
    }

    @Analytics
    public void reportFail(ShrinkResult result) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();

        params.put("FailType", String.valueOf(result));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("ShrinkFail_Result", params);
        }
    }

    @Analytics
    public void reportShrinkSuccess() {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("ShrinkOk_Result", params);
        }
    }

    @Analytics
    public void reportShrinkStart() {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("ShrinkStart_Event", params);
        }
    }
}
