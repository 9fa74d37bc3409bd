/*
 * Posts the transaction id to the cancel path. Any answer that reaches result parsing counts as
 * success, so the result is always TRUE and the body is never read. Params are equal when the base
 * check passes and the transaction ids match.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks the server to cancel a money transaction of the account. The server answers a transaction
 * it cancelled before with a bad request.
 */
@ApiPath(value = {"api", "v1", "money", "transaction", "cancel"})
@LogConfig(logLevel = Level.D, logTag = "CancelTransaction")
public class CancelTransactionRequest extends ServerCommand<CancelTransactionRequest.Params, Boolean> {

    public CancelTransactionRequest(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Boolean onPostExecuteRequest(NetworkResponse response) {
        // The body is not read, so its content cannot change this result.
        return Boolean.TRUE;
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "transaction_id")
        private final String mTransactionId;

        public Params(MailboxContext mailboxContext, String transactionId) {
            super(mailboxContext);
            mTransactionId = transactionId;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && java.util.Objects.equals(mTransactionId, ((Params) o).mTransactionId);
        }

        @Override
        public int hashCode() {
            // A null transaction id hashes as 0, in line with Objects.equals treating two nulls as
            // equal.
            return 31 * super.hashCode() + (mTransactionId == null ? 0 : mTransactionId.hashCode());
        }
    }
}
