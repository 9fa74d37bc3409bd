package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A request to the mailbox database on the single "DATABASE" executor. request() runs inside one
 * transaction over the DAO of the command's entity; an SQLException becomes a response carrying
 * the error. Rows saved with saveUndo before a change travel in the response's undo holder.
 */
@LogConfig(logLevel = Level.D, logTag = "DatabaseCommand")
public abstract class DatabaseCommand<P, T, ID> extends Command<P, AsyncDbHandler.CommonResponse<T, ID>> {

    private static final Log LOG = Log.getLog(DatabaseCommand.class);

    private final Context mContext;
    private final Class<T> mClass;
    private EmptyTableCollection mUndoHolder;

    public DatabaseCommand(Context context, Class<T> clazz, P params) {
        super(params);
        mContext = context.getApplicationContext();
        mClass = clazz;
    }

    public abstract AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> dao) throws SQLException;

    @Nullable
    @Override
    protected AsyncDbHandler.CommonResponse<T, ID> onExecute(CommandExecutors executors) {
        final Dao<T, ID> dao = getDao(mClass);
        try {
            AsyncDbHandler.CommonResponse<T, ID> response = TransactionManager.callInTransaction(dao.getConnectionSource(),
                    new Callable<AsyncDbHandler.CommonResponse<T, ID>>() {
                        @Override
                        public AsyncDbHandler.CommonResponse<T, ID> call() throws Exception {
                            return request(dao);
                        }
                    });
            if (mUndoHolder != null && response != null && response.getUndoHolder() == null) {
                response = new AsyncDbHandler.CommonResponse<>(response.getList(), response.getCount(),
                        response.getItem(), response.getObj(), response.getError(), mUndoHolder);
            }
            return response;
        } catch (SQLException e) {
            LOG.e("request failed in " + getClass().getSimpleName(), e);
            return new AsyncDbHandler.CommonResponse<>(e);
        }
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("DATABASE");
    }

    /**
     * True for a database response that carries no error.
     */
    public static boolean statusOK(Object result) {
        return result instanceof AsyncDbHandler.CommonResponse
                && ((AsyncDbHandler.CommonResponse<?, ?>) result).getError() == null;
    }

    public Context getContext() {
        return mContext;
    }

    protected Class<T> getEntityClass() {
        return mClass;
    }

    /**
     * The rows saved for undo so far, or null when nothing was saved.
     */
    protected TableCollection getUndoInfo() {
        return mUndoHolder;
    }

    protected <E, I> Dao<E, I> getDao(Class<E> clazz) {
        return MailContentProvider.getDao(mContext, clazz);
    }

    /**
     * Keeps the rows the query finds as they are now, under the table name, so an undo can put
     * them back.
     */
    protected <V> void saveUndo(String tableName, Class<V> clazz, QueryBuilder<V, ?> query) throws SQLException {
        // Copies: a row the DAOs cache is the object that later changes write into.
        List<V> rows = new ArrayList<>();
        try {
            Constructor<V> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            for (V row : query.query()) {
                V copy = constructor.newInstance();
                for (FieldType fieldType : this.<V, Object>getDao(clazz).getTableInfo().getFieldTypes()) {
                    Field field = fieldType.getField();
                    field.setAccessible(true);
                    field.set(copy, field.get(row));
                }
                rows.add(copy);
            }
        } catch (ReflectiveOperationException e) {
            throw new SQLException(e);
        }
        if (mUndoHolder == null) {
            mUndoHolder = new EmptyTableCollection(mContext);
        }
        mUndoHolder.saveRows(tableName, clazz, rows);
    }
}
