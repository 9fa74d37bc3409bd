/*
 * Posts one message's category change. The four Params fields become POST parameters through their
 * @Param annotations, and the two Boolean flags pass through getters that send "1" or "0". The
 * reply is not read, so the result is null and only the command status carries the outcome.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Sends a category change of one message made offline: the new category (or its removal) and
 * whether the server should also add a filter for the sender.
 */
@ApiPath(value = {"api", "v1", "m", "messages", "category"})
@LogConfig(logLevel = Level.D, logTag = "ChangeMessageCategoryRequest")
public class ChangeMessageCategoryRequest extends ServerCommand<ChangeMessageCategoryRequest.Params, Void> {

    public ChangeMessageCategoryRequest(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Void onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        return null;
    }

    public static class Params extends ServerCommandParams {

        /**
         * useGetter makes the sent value come from getAddFilterParam instead of the raw Boolean.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "add_filter", useGetter = true, getter = "getAddFilterParam")
        private final Boolean mAddFilter;

        @Param(httpMethod = HttpMethod.POST, paramName = "category")
        private final String mCategory;

        @Param(httpMethod = HttpMethod.POST, paramName = "drop", useGetter = true, getter = "getDropParam")
        private final Boolean mDrop;

        @Param(httpMethod = HttpMethod.POST, paramName = "id")
        private final String mMessageId;

        public Params(MailboxContext mailboxContext, Boolean addFilter, String category, Boolean drop, String messageId) {
            super(mailboxContext);
            mAddFilter = addFilter;
            mCategory = category;
            mDrop = drop;
            mMessageId = messageId;
        }

        String getAddFilterParam() {
            // Both null and FALSE send "0"; only TRUE sends "1".
            return Boolean.TRUE.equals(mAddFilter) ? "1" : "0";
        }

        String getDropParam() {
            // As with add_filter, a null drop is sent as "0".
            return Boolean.TRUE.equals(mDrop) ? "1" : "0";
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }
            Params params = (Params) o;
            // Compares all four fields with null-safe equality, so two params that both have a
            // null category can still be equal.
            return equal(mAddFilter, params.mAddFilter) && equal(mCategory, params.mCategory)
                    && equal(mDrop, params.mDrop) && equal(mMessageId, params.mMessageId);
        }

        private static boolean equal(Object a, Object b) {
            // Two nulls are equal; a null and a non-null are not.
            return a == null ? b == null : a.equals(b);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // The two flags are left out of the hash. Equal params still hash alike, because
            // equals compares every field that is hashed here. Params that differ only in their
            // flags share a hash but stay unequal.
            result = 31 * result + (mCategory != null ? mCategory.hashCode() : 0);
            result = 31 * result + (mMessageId != null ? mMessageId.hashCode() : 0);
            return result;
        }
    }
}
