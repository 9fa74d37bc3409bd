/*
 * Changes one column of stored messages in a single UPDATE. Every message row whose server id
 * equals the params' id gets the category's enum name, and the response carries the number of rows
 * changed.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Sets the transaction category of the stored message with the given server id. The count is the
 * number of message rows changed.
 */
public class ChangeMailCategoryCommand extends DatabaseCommand<ChangeMailCategoryCommand.Params, MailMessage, Integer> {

    public ChangeMailCategoryCommand(Context context, Params params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        UpdateBuilder<MailMessage, Integer> update = dao.updateBuilder();
        // The category is stored by its name(), so it must not be null; a null category throws
        // NullPointerException here.
        update.updateColumnValue(MailMessage.COL_NAME_TRANSACTION_CATEGORY, getParams().getCategory().name());
        update.where().eq(MailMessage.COL_NAME_ID, getParams().getMessageId());
        return new AsyncDbHandler.CommonResponse<>(update.update());
    }

    public static class Params {
        private final MailItemTransactionCategory mCategory;
        private final String mMessageId;

        public Params(MailItemTransactionCategory category, String messageId) {
            mCategory = category;
            mMessageId = messageId;
        }

        public MailItemTransactionCategory getCategory() {
            return mCategory;
        }

        public String getMessageId() {
            return mMessageId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params that = (Params) o;
            // Enum constants are single instances, so == compares categories; the message id is
            // compared in a null-safe way.
            return mCategory == that.mCategory
                    && (mMessageId != null ? mMessageId.equals(that.mMessageId) : that.mMessageId == null);
        }

        @Override
        public int hashCode() {
            // Consistent with equals, so equal params give equal hashes. For example, a null id
            // leaves 31 times the category's hash, and a null category contributes 0.
            int result = mCategory != null ? mCategory.hashCode() : 0;
            return 31 * result + (mMessageId != null ? mMessageId.hashCode() : 0);
        }
    }
}
