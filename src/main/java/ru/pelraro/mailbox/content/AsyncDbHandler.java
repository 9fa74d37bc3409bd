/*
 * Runs ORMLite database work (query, update, delete, insert or a custom callback) on one
 * background looper thread shared by all instances, and hands results back either to the main
 * thread or to a caller that waits. Each start* or *Blocking call wraps its arguments in an
 * InfoHolder, registers it in the pending set and posts it to the worker handler. The worker runs
 * the DAO call, then either sends the holder back to this main-looper handler, which calls the
 * matching on*Complete hook, or stores a CommonResponse under a token and wakes the waiting
 * callers. A flag bit added to the message type marks blocking requests. A non-SQL failure marks
 * the instance interrupted, fails every pending request and clears the shared looper, so the next
 * instance starts a fresh thread.
 */
package ru.pelraro.mailbox.content;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.mailbox.cmd.database.TableCollection;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Bound to the main looper, so completion hooks for asynchronous requests run on the main thread;
 * subclasses override those hooks to receive results.
 */
@LogConfig(logLevel = Level.I, logTag = "AsyncDbHandler")
public class AsyncDbHandler extends Handler {
    private static final Log LOG = Log.getLog(AsyncDbHandler.class);
    /**
     * Request types use the low four bits and must stay below 16, so they never overlap the
     * blocking flag.
     */
    private static final int MSG_INSERT = 1;
    private static final int MSG_QUERY = 2;
    private static final int MSG_UPDATE = 3;
    private static final int MSG_DELETE = 4;
    private static final int MSG_CUSTOM = 5;
    /**
     * Flag bit for blocking requests. A blocking update is 3|16=19, and 19&0x0F gives back 3 for
     * dispatch.
     */
    private static final int MSG_BLOCK_OFFSET = 16;
    /**
     * Looper of the single worker thread shared by every instance. It is guarded by the class
     * lock, created lazily in the constructor and set back to null after a worker failure.
     */
    private static Looper sLooper;
    /**
     * Handler on the worker looper; every request message is posted here.
     */
    private final Handler mThreadedHandler;
    /**
     * Issues tokens for blocking calls only; asynchronous calls use the token the caller passes.
     */
    private final AtomicInteger mTokenGenerator;
    /**
     * Finished blocking responses, keyed by token. Guarded by mLock; the worker fills it and the
     * waiting caller removes its entry.
     */
    private final Map<Integer, CommonResponse<?, ?>> mResponses;
    /*package*/ volatile boolean mInterrupted = false;
    /**
     * Requests that have been posted but not yet answered. Guarded by mLock, so that a worker
     * failure can answer each one.
     */
    private Set<InfoHolder<?, ?>> mRequests = new HashSet<>();
    /**
     * Monitor that guards mRequests and mResponses and carries the wait/notify between the worker
     * and blocked callers.
     */
    private final Object mLock = new Object();

    /**
     * The first instance, or the first one after a worker failure, starts the worker
     * HandlerThread; later instances reuse its looper.
     */
    public AsyncDbHandler() {
        super(Looper.getMainLooper());
        synchronized (AsyncDbHandler.class) {
            if (sLooper == null) {
                LOG.i("create new ThreadHandler");
                // getLooper waits until the started thread has prepared its looper, so sLooper is
                // ready before createHandler uses it.
                HandlerThread thread = new HandlerThread("AsyncDbHandler");
                thread.start();
                sLooper = thread.getLooper();
            }
        }
        mThreadedHandler = createHandler(sLooper);
        mTokenGenerator = new AtomicInteger(0);
        mResponses = new HashMap<>();
    }

    /**
     * Factory for the worker-side handler; a subclass may return another Handler bound to the
     * given looper.
     */
    protected Handler createHandler(Looper looper) {
        return new WorkerHandler(looper);
    }

    /**
     * Receives only asynchronous replies. The worker sends the holder back with the unflagged
     * type, and this switch maps it to the hook. Custom requests get a fresh copy of their
     * response built by getRespForBlockingRequest.
     */
    @Override
    public void handleMessage(final Message msg) {
        super.handleMessage(msg);
        InfoHolder holder = (InfoHolder) msg.obj;
        switch (msg.what) {
            case MSG_INSERT:
                onInsertComplete(holder.token, holder.cookie, holder.result);
                break;
            case MSG_QUERY:
                onQueryComplete(holder.token, holder.cookie, holder.data);
                break;
            case MSG_UPDATE:
                onUpdateComplete(holder.token, holder.cookie, holder.count);
                break;
            case MSG_DELETE:
                onDeleteComplete(holder.token, holder.cookie, holder.count);
                break;
            case MSG_CUSTOM:
                onCustomRequestComplete(holder.token, holder.cookie, holder.getRespForBlockingRequest());
                break;
            default:
                LOG.w("Unknown message type " + msg.what);
                break;
        }
    }

    /**
     * Returns at once. The result list later reaches onQueryComplete with the same token and
     * cookie, and the builder is prepared on the worker.
     */
    public final <T, ID> void startQuery(final Dao<T, ID> dao,
                                         final QueryBuilder<T, ID> query,
                                         final int token,
                                         final Object cookie) {
        sendQueryMessage(MSG_QUERY, dao, query, token, cookie);
    }

    private <T, ID> void sendQueryMessage(int what, Dao<T, ID> dao, QueryBuilder<T, ID> q, int token, Object cookie) {
        Message msg = Message.obtain();
        msg.what = what;
        InfoHolder<T, ID> holder = new InfoHolder<>(this, token, cookie, dao, q);
        msg.obj = holder;
        // The holder is registered before posting, so a worker failure that happens first can
        // still answer this request.
        addRequest(what, holder);
        mThreadedHandler.sendMessage(msg);
    }

    /**
     * Records the type, flag included, so the failure sweep can tell blocking requests from
     * asynchronous ones.
     */
    private <T, ID> void addRequest(int what, InfoHolder<T, ID> holder) {
        synchronized (mLock) {
            holder.what = what;
            mRequests.add(holder);
        }
    }

    /**
     * Called by the worker after the request's result has been delivered.
     */
    private <T, ID> void removeRequest(InfoHolder<T, ID> holder) {
        synchronized (mLock) {
            mRequests.remove(holder);
        }
    }

    /**
     * The number of changed rows later reaches onUpdateComplete.
     */
    public final <T, ID> void startUpdate(final Dao<T, ID> dao,
                                          final UpdateBuilder<T, ID> update,
                                          final int token,
                                          final Object cookie) {
        sendUpdateMessage(MSG_UPDATE, dao, update, token, cookie);
    }

    private <ID, T> void sendUpdateMessage(final int what,
                                           Dao<T, ID> dao,
                                           UpdateBuilder<T, ID> ub,
                                           final int token,
                                           final Object cookie) {
        Message msg = Message.obtain();
        msg.what = what;
        InfoHolder<T, ID> holder = new InfoHolder<>(this, token, cookie, dao, ub);
        msg.obj = holder;
        addRequest(what, holder);
        mThreadedHandler.sendMessage(msg);
    }

    /**
     * The number of deleted rows later reaches onDeleteComplete.
     */
    public final <T, ID> void startDelete(Dao<T, ID> dao,
                                          DeleteBuilder<T, ID> ub,
                                          final int token,
                                          final Object cookie) {
        sendDeleteMessage(MSG_DELETE, dao, ub, token, cookie);
    }

    private <ID, T> void sendDeleteMessage(final int what,
                                           Dao<T, ID> dao,
                                           DeleteBuilder<T, ID> ub,
                                           final int token,
                                           final Object cookie) {
        Message msg = Message.obtain();
        msg.what = what;
        InfoHolder<T, ID> holder = new InfoHolder<>(this, token, cookie, dao, ub);
        msg.obj = holder;
        addRequest(what, holder);
        mThreadedHandler.sendMessage(msg);
    }

    /**
     * The worker runs createIfNotExists, so onInsertComplete receives the object that call
     * returned.
     */
    public final <T, ID> void startInsert(Dao<T, ID> dao,
                                          T item,
                                          final int token,
                                          final Object cookie) {
        sendInsertMessage(MSG_INSERT, dao, item, token, cookie);
    }

    private <ID, T> void sendInsertMessage(final int what,
                                           Dao<T, ID> dao,
                                           T item,
                                           final int token,
                                           final Object cookie) {
        Message msg = Message.obtain();
        msg.what = what;
        InfoHolder<T, ID> holder = new InfoHolder<>(this, token, cookie, dao, item);
        msg.obj = holder;
        addRequest(what, holder);
        mThreadedHandler.sendMessage(msg);
    }

    /**
     * The callback runs inside the DAO's batch task on the worker, and its CommonResponse reaches
     * onCustomRequestComplete.
     */
    public final <T, ID> void startCustomRequest(Dao<T, ID> dao,
                                                 CustomRequest<T, ID> customRequest,
                                                 final int token,
                                                 final Object cookie) {
        sendCustomMessage(MSG_CUSTOM, dao, customRequest, token, cookie);
    }

    private <ID, T> void sendCustomMessage(final int what,
                                           Dao<T, ID> dao,
                                           CustomRequest<T, ID> request,
                                           final int token,
                                           final Object cookie) {
        Message msg = Message.obtain();
        msg.what = what;
        InfoHolder<T, ID> holder = new InfoHolder<>(this, token, cookie, dao, request);
        msg.obj = holder;
        addRequest(what, holder);
        mThreadedHandler.sendMessage(msg);
    }

    /**
     * Posts the query with the blocking flag and waits on mLock until the worker stores the
     * response. It must not be called on the worker thread, which would then wait on itself. Once
     * the worker has failed, it throws IllegalStateException at once.
     */
    public <T, ID> List<T> queryBlocking(Dao<T, ID> dao, QueryBuilder<T, ID> query)
            throws IllegalStateException, SQLException, InterruptedException {
        checkWorkThreadInterruptedStatus();
        // A fresh token ties this caller to its own entry in mResponses.
        int token = mTokenGenerator.incrementAndGet();
        int msg = markBlocking(MSG_QUERY);
        sendQueryMessage(msg, dao, query, token, null);
        CommonResponse<T, ID> resp = getResponseBlocking(token);
        // Errors stored by the worker are the holder's call-site Throwable with the real failure
        // as its cause, so the getCause checks are the ones that match. SQL causes from java.sql
        // or the platform class become SQLException; anything else means the worker stopped and
        // becomes IllegalStateException.
        if (resp.exception != null) {
            if (resp.exception instanceof SQLException
                    || resp.exception instanceof android.database.SQLException
                    || resp.exception.getCause() instanceof SQLException
                    || resp.exception.getCause() instanceof android.database.SQLException) {
                throw createSqlExceptionCompat("Can't query with dao "
                        + dao.getDataClass().getSimpleName()
                        + " and query "
                        + query.prepareStatementString(), resp.exception);
            } else {
                throw createIllegalStateException("Interrupted query with dao "
                        + dao.getDataClass().getSimpleName()
                        + " and query "
                        + query.prepareStatementString(), resp.exception);
            }
        }
        return resp.getList();
    }

    private static final IllegalStateException createIllegalStateException(String message, Throwable cause) {
        return new IllegalStateException(message, cause);
    }

    /**
     * Same wait-and-translate steps as queryBlocking, returning the number of changed rows. Only
     * java.sql.SQLException, direct or as cause, is treated as an SQL error here.
     */
    public <T, ID> int updateBlocking(Dao<T, ID> dao, UpdateBuilder<T, ID> update)
            throws IllegalStateException, SQLException, InterruptedException {
        checkWorkThreadInterruptedStatus();
        int token = mTokenGenerator.incrementAndGet();
        int msg = markBlocking(MSG_UPDATE);
        sendUpdateMessage(msg, dao, update, token, null);
        CommonResponse<T, ID> resp = getResponseBlocking(token);
        if (resp.exception != null) {
            if (resp.exception instanceof SQLException
                    || resp.exception.getCause() instanceof SQLException) {
                throw createSqlExceptionCompat("Can't query with dao "
                        + dao.getDataClass().getSimpleName()
                        + " and query "
                        + update.prepareStatementString(), resp.exception);
            } else {
                throw createIllegalStateException("Interrupted query with dao "
                        + dao.getDataClass().getSimpleName()
                        + " and query "
                        + update, resp.exception);
            }
        }
        return resp.getCount();
    }
    /**
     * Same steps as updateBlocking; returns the number of deleted rows.
     */
    public <T, ID> int deleteBlocking(Dao<T, ID> dao, DeleteBuilder<T, ID> delete)
            throws IllegalStateException, SQLException, InterruptedException {
        checkWorkThreadInterruptedStatus();
        int token = mTokenGenerator.incrementAndGet();
        int msg = markBlocking(MSG_DELETE);
        sendDeleteMessage(msg, dao, delete, token, null);
        CommonResponse<T, ID> resp = getResponseBlocking(token);
        if (resp.exception != null) {
            if (resp.exception instanceof SQLException
                    || resp.exception.getCause() instanceof SQLException) {
                throw createSqlExceptionCompat("Can't query with dao "
                        + dao.getDataClass().getSimpleName()
                        + " and query "
                        + delete.prepareStatementString(), resp.exception);
            } else {
                throw createIllegalStateException("Interrupted query with dao "
                        + dao.getDataClass().getSimpleName()
                        + " and query "
                        + delete, resp.exception);
            }
        }
        return resp.getCount();
    }

    /**
     * Returns whatever createIfNotExists returned for the item.
     */
    public <T, ID> T insertBlocking(Dao<T, ID> dao, T item)
            throws IllegalStateException, SQLException, InterruptedException {
        checkWorkThreadInterruptedStatus();
        int token = mTokenGenerator.incrementAndGet();
        int msg = markBlocking(MSG_INSERT);
        sendInsertMessage(msg, dao, item, token, null);
        CommonResponse<T, ID> resp = getResponseBlocking(token);
        if (resp.exception != null) {
            if (resp.exception instanceof SQLException
                    || resp.exception.getCause() instanceof SQLException) {
                throw createSqlExceptionCompat("Can't query with dao "
                        + dao.getDataClass().getSimpleName()
                        + " and query "
                        + item, resp.exception);
            } else {
                throw createIllegalStateException("Interrupted query with dao "
                        + dao.getDataClass().getSimpleName()
                        + " and query "
                        + item, resp.exception);
            }
        }
        return resp.getItem();
    }

    /**
     * Does not translate errors: the caller checks isFailed and getError on the returned response.
     */
    public <T, ID> CommonResponse<T, ID> customRequestBlocking(Dao<T, ID> dao, CustomRequest<T, ID> request)
            throws IllegalStateException, InterruptedException {
        checkWorkThreadInterruptedStatus();
        int token = mTokenGenerator.incrementAndGet();
        int msg = markBlocking(MSG_CUSTOM);
        sendCustomMessage(msg, dao, request, token, null);
        return getResponseBlocking(token);
    }

    /**
     * Re-checks after every wake-up, because notifyAll wakes every waiter, whatever token it waits
     * for. The entry is removed as it is returned, so each response is taken only once. An
     * InterruptedException from wait passes to the caller.
     */
    private <T, ID> CommonResponse<T, ID> getResponseBlocking(int token) throws InterruptedException {
        synchronized (mLock) {
            while (!hasRespond(token)) {
                mLock.wait();
            }
            return retrieveResponse(token);
        }
    }

    /**
     * Called with mLock already held; the nested synchronized is reentrant.
     */
    private <T, ID> CommonResponse<T, ID> retrieveResponse(int token) {
        synchronized (mLock) {
            //noinspection unchecked
            return (CommonResponse<T, ID>) mResponses.remove(token);
        }
    }

    private boolean hasRespond(int token) {
        synchronized (mLock) {
            return mResponses.containsKey(token);
        }
    }

    /**
     * Uses notifyAll, because several callers may wait on mLock for different tokens.
     */
    private void putResponse(int token, CommonResponse<?, ?> response) {
        synchronized (mLock) {
            mResponses.put(token, response);
            mLock.notifyAll();
        }
    }

    /**
     * Completion hooks do nothing by default and run on the main thread; override the ones needed.
     */
    protected void onDeleteComplete(int token, Object cookie, int count) {

    }

    protected void onUpdateComplete(int token, Object cookie, int count) {

    }

    protected void onInsertComplete(int token, Object cookie, Object result) {

    }

    private static SQLException createSqlExceptionCompat(String achtung, Throwable orig) {
        return new SQLException(achtung, orig);
    }

    protected void onQueryComplete(int token, Object cookie, List<?> data) {

    }

    protected void onCustomRequestComplete(int token, Object cookie, CommonResponse<?, ?> data) {

    }

    /**
     * The worker sets mInterrupted after a non-SQL failure, and from then on new blocking calls
     * fail here before anything is posted.
     */
    private void checkWorkThreadInterruptedStatus() throws IllegalStateException {
        if (mInterrupted) {
            throw new IllegalStateException("work thread Interrupted");
        }
    }

    /**
     * Strips the blocking flag: 19 (blocking update) & 0x0F = 3, and 3 stays 3.
     */
    private static int extractActualMessageType(int type) {
        return type & 0x0F;
    }

    // Blocking requests carry the MSG_BLOCK_OFFSET flag on top of the message type
    private static boolean isBlocking(int msg) {
        return (msg & MSG_BLOCK_OFFSET) == MSG_BLOCK_OFFSET;
    }

    /**
     * Adds the flag: MSG_QUERY 2 | 16 = 18, which isBlocking accepts because 18 & 16 == 16.
     */
    private static int markBlocking(int msg) {
        return msg | MSG_BLOCK_OFFSET;
    }

    /**
     * Work run on the worker thread inside the DAO's batch task; the response it returns is passed
     * back as the request's result.
     */
    public interface CustomRequest<T, ID> {
        CommonResponse<T, ID> request(@NonNull Dao<T, ID> dao) throws SQLException;
    }

    /**
     * Result carrier: list for queries, count for update and delete, item for inserts, obj and
     * undoHolder for custom requests, exception for failures. Each constructor fills some of these
     * and leaves the rest null or 0.
     */
    public static class CommonResponse<T, ID> {
        private final int count;
        @Nullable
        private final List<T> list;
        @Nullable
        private final Object obj;
        @Nullable
        private final T item;
        /**
         * In worker-built responses, this is the request's call-site Throwable with the actual
         * error as its cause.
         */
        private final Throwable exception;
        /**
         * Set only through the constructors that take it; it plays no part in equals or hashCode.
         */
        private final TableCollection undoHolder;

        public CommonResponse(List<T> list, int count, T item, Object obj, Throwable exc, TableCollection undoHolder) {
            this.list = list;
            this.count = count;
            this.item = item;
            this.obj = obj;
            this.exception = exc;
            this.undoHolder = undoHolder;
        }

        public CommonResponse(List<T> list, int count, T item, Object obj, Throwable exc) {
            this(list, count, item, obj, exc, null);
        }

        /**
         * The short constructors chain to the full one; any field not given becomes null or 0.
         */
        public CommonResponse(List<T> list, int count, Object obj) {
            this(list, count, null, obj, null);
        }

        public CommonResponse(List<T> list) {
            this(list, 0, null);
        }

        public CommonResponse(List<T> list, int count) {
            this(list, count, null);
        }

        public CommonResponse(int count) {
            this(null, count, null);
        }

        /**
         * Passing a List selects the list constructor instead, because overload resolution prefers
         * the more specific parameter type.
         */
        public CommonResponse(Object obj) {
            this(null, 0, obj);
        }

        public CommonResponse(T item, int count) {
            this(null, count, item, null, null);
        }

        public CommonResponse(Throwable e) {
            this(null, 0, null, null, e);
        }

        public CommonResponse(int count, TableCollection h) {
            this(null, count, null, null, null, h);
        }

        public CommonResponse(Object obj, TableCollection h) {
            this(null, 0, null, obj, null, h);
        }

        public CommonResponse(List<T> list, TableCollection h) {
            this(list, 0, null, null, null, h);
        }

        public CommonResponse(TableCollection h) {
            this(null, 0, null, null, null, h);
        }

        @Nullable
        public List<T> getList() {
            return list;
        }

        public int getCount() {
            return count;
        }

        @Nullable
        public Object getObj() {
            return obj;
        }

        @Nullable
        public T getItem() {
            return item;
        }

        public Throwable getError() {
            return exception;
        }

        /**
         * Depends only on exception; a response with no data but no exception counts as a success.
         */
        public boolean isFailed() {
            return exception != null;
        }

        public boolean isSuccess() {
            return !isFailed();
        }

        public TableCollection getUndoHolder() {
            return undoHolder;
        }

        /**
         * Compares count, exception, item, list and obj, the same fields hashCode uses.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CommonResponse<?, ?> that = (CommonResponse<?, ?>) o;

            if (count != that.count) return false;
            if (exception != null ? !exception.equals(that.exception) : that.exception != null) return false;
            if (item != null ? !item.equals(that.item) : that.item != null) return false;
            if (list != null ? !list.equals(that.list) : that.list != null) return false;
            if (obj != null ? !obj.equals(that.obj) : that.obj != null) return false;

            return true;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("CommonResponse{");
            // Arrays.asList wraps the list as a single element, so a list a,b prints as [[a, b]]
            // and null prints as [null].
            sb.append("list=").append(Arrays.asList(list));
            sb.append(", count=").append(count);
            sb.append(", item=").append(item);
            sb.append(", obj=").append((obj instanceof Collection? Arrays.asList(obj): String.valueOf(obj)));
            sb.append(", exception=").append(exception);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public int hashCode() {
            // The usual 31-multiplier hash over the fields that equals compares.
            int result = list != null ? list.hashCode() : 0;
            result = 31 * result + count;
            result = 31 * result + (item != null ? item.hashCode() : 0);
            result = 31 * result + (obj != null ? obj.hashCode() : 0);
            result = 31 * result + (exception != null ? exception.hashCode() : 0);
            return result;
        }
    }

    /**
     * One request in flight. It holds the inputs set by the chosen constructor, the outputs
     * written by the worker, the type with or without the blocking flag, and the handler that
     * receives asynchronous replies. The worker writes the non-final fields before posting or
     * storing the reply.
     */
    private static class InfoHolder<T, ID> {
        final int token;
        final Object cookie;
        final Dao<T, ID> dao;
        final QueryBuilder<T, ID> query;
        final UpdateBuilder<T, ID> update;
        final DeleteBuilder<T, ID> delete;
        final T insert;
        final CustomRequest<T, ID> request;
        List<T> data;
        T result;
        int count;
        Throwable error;
        /**
         * Created with the holder on the calling thread, so its stack trace shows where the
         * request was made; the worker later attaches the real failure as its cause.
         */
        Throwable initialCall;
        /**
         * Filled only for custom requests, with the callback's own response.
         */
        CommonResponse<T, ID> resp;
        /**
         * Message type including the blocking flag; set by addRequest and read in the failure
         * sweep.
         */
        int what;
        final Handler handler;

        public InfoHolder(Handler handler,
                          int token,
                          Object cookie,
                          Dao<T, ID> dao,
                          QueryBuilder<T, ID> query,
                          UpdateBuilder<T, ID> update,
                          DeleteBuilder<T, ID> delete,
                          T insert,
                          CustomRequest<T, ID> request) {
            this.handler = handler;
            this.token = token;
            this.cookie = cookie;
            this.dao = dao;
            this.query = query;
            this.update = update;
            this.delete = delete;
            this.insert = insert;
            this.request = request;
            this.initialCall = new Throwable();
        }

        public InfoHolder(Handler handler,
                          int token,
                          Object cookie,
                          Dao<T, ID> dao,
                          QueryBuilder<T, ID> query) {
            this(handler, token, cookie, dao, query, null, null, null, null);
        }

        public InfoHolder(Handler handler,
                          int token,
                          Object cookie,
                          Dao<T, ID> dao,
                          UpdateBuilder<T, ID> update) {
            this(handler, token, cookie, dao, null, update, null, null, null);
        }

        public InfoHolder(Handler handler,
                          int token,
                          Object cookie,
                          Dao<T, ID> dao,
                          DeleteBuilder<T, ID> delete) {
            this(handler, token, cookie, dao, null, null, delete, null, null);
        }

        public InfoHolder(Handler handler,
                          int token,
                          Object cookie,
                          Dao<T, ID> dao,
                          T insert) {
            this(handler, token, cookie, dao, null, null, null, insert, null);
        }

        public InfoHolder(Handler handler,
                          int token,
                          Object cookie,
                          Dao<T, ID> dao,
                          CustomRequest<T, ID> request) {
            this(handler, token, cookie, dao, null, null, null, null, request);
        }

        /**
         * Each wrapper runs its single DAO call through dao.callBatchTasks and returns the value
         * unchanged.
         */
        public List<T> query(final PreparedQuery<T> query) throws Exception {
            return dao.callBatchTasks(new Callable<List<T>>() {
                @Override
                public List<T> call() throws Exception {
                    return dao.query(query);
                }
            });
        }

        public int update(final PreparedUpdate<T> query) throws Exception {
            return dao.callBatchTasks(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return dao.update(query);
                }
            });
        }

        public int delete(final PreparedDelete<T> query) throws Exception {
            return dao.callBatchTasks(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return dao.delete(query);
                }
            });
        }

        /**
         * createIfNotExists returns the stored row when one with the item's id exists; otherwise
         * it creates the item and returns it.
         */
        public T insert(final T data) throws Exception {
            return dao.callBatchTasks(new Callable<T>() {
                @Override
                public T call() throws Exception {
                    return dao.createIfNotExists(data);
                }
            });
        }

        public CommonResponse<T, ID> performCustom(final Dao<T, ID> dao) throws Exception {
            return dao.callBatchTasks(new Callable<CommonResponse<T, ID>>() {
                @Override
                public CommonResponse<T, ID> call() throws Exception {
                    return request.request(dao);
                }
            });
        }

        /**
         * Built-in operations get a response packed from data, count, result and error; obj is
         * null here because resp is. A custom request is copied from its callback's response. A
         * custom request that failed before returning takes the first branch, so its error travels
         * with empty data.
         */
        private CommonResponse<?, ?> getRespForBlockingRequest() {
            if (resp == null) {
                return new CommonResponse<>(data, count, result, resp, error);
            } else {
                return new CommonResponse<>(resp.list, resp.count, resp.item, resp.obj, resp.getError(), resp.getUndoHolder());
            }
        }

    }

    /**
     * Runs on the shared worker thread and handles requests one at a time, in posting order.
     */
    protected class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs the request, records any failure on the holder, then delivers in finally. An SQL
         * failure affects only its own request; any other Throwable marks the whole instance
         * interrupted.
         */
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            InfoHolder holder = (InfoHolder) msg.obj;
            try {
                // Once interrupted, queued messages skip the work and fall through to the sweep in
                // finally, which answers whatever is still registered.
                if (!mInterrupted) {
                    performRequest(extractActualMessageType(msg.what), holder);
                }
            } catch (SQLException e) {
                // initCause returns initialCall itself, so error is the call-site Throwable with e
                // as its cause.
                holder.error = holder.initialCall.initCause(e);
                LOG.w("Error while performing SQL request", e);
            } catch (Throwable e) {
                holder.error = holder.initialCall.initCause(e);
                // Any non-SQL failure stops the work for every request on this instance.
                mInterrupted = true;
                LOG.w("Non-sql exception during SQL request", e);
            } finally {
                // Fails every request still registered, including this one. Those with no error of
                // their own get the current holder's call-site Throwable. Blocking ones get a
                // response under their token; asynchronous ones are replied to on the main thread.
                if (mInterrupted) {
                    LOG.w("DB Thread interrupted");
                    synchronized (mLock) {
                        for (InfoHolder request : mRequests) {
                            if (request.error == null) {
                                request.error = holder.initialCall;
                            }
                            if (isBlocking(request.what)) {
                                putResponse(request.token, request.getRespForBlockingRequest());
                            } else {
                                Message reply = Message.obtain();
                                reply.what = request.what;
                                reply.obj = request;
                                holder.handler.sendMessage(reply);
                            }
                        }
                        mRequests.clear();
                    }
                    // Under the class lock, so that the next AsyncDbHandler constructed starts a
                    // new worker thread; the worker thread's interrupt flag is also set.
                    synchronized (AsyncDbHandler.class) {
                        Thread.currentThread().interrupt();
                        sLooper = null;
                    }
                } else {
                    // Normal path: the blocking flag in msg.what picks the delivery mode, and the
                    // holder then leaves the pending set.
                    if (isBlocking(msg.what)) {
                        putResponse(holder.token, holder.getRespForBlockingRequest());
                    } else {
                        Message reply = Message.obtain();
                        reply.what = msg.what;
                        reply.obj = holder;
                        holder.handler.sendMessage(reply);
                    }
                    removeRequest(holder);
                }
            }
        }

        /**
         * msgType arrives with the blocking flag masked off. Builders are prepared here on the
         * worker, so a failure while preparing counts as a failure of the request.
         */
        private <T, ID> void performRequest(int msgType,
                                            InfoHolder<T, ID> holder) throws Exception {
            switch (msgType) {
                case MSG_INSERT:
                    holder.result = holder.insert(holder.insert);
                    break;
                case MSG_QUERY:
                    holder.data = holder.query(holder.query.prepare());
                    break;
                case MSG_UPDATE:
                    holder.count = holder.update(holder.update.prepare());
                    break;
                case MSG_DELETE:
                    holder.count = holder.delete(holder.delete.prepare());
                    break;
                case MSG_CUSTOM:
                    holder.resp = holder.performCustom(holder.dao);
                    break;
                // An unknown type leaves the outputs empty, but a reply or response is still
                // delivered in finally.
                default:
                    LOG.w("Unknown message type " + msgType + " - do nothing");
                    break;
            }
        }

    }
}
