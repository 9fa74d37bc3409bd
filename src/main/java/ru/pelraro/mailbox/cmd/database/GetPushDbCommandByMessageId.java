package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.util.push.NewMailPush;

/**
 * Runs the source over the stored push of the profile for one message.
 *
 * @param <T>  entity type of the response
 * @param <ID> id type of the response
 */
public class GetPushDbCommandByMessageId<T, ID> extends PushDbCommandBase<GetPushDbCommandByMessageId.MessageIdParams, QueryBuilder<NewMailPush, String>> {

    public GetPushDbCommandByMessageId(Context context, MessageIdParams params,
                                       QueryDaoSource<NewMailPush, String, QueryBuilder<NewMailPush, String>> queryDao) {
        super(context, params, queryDao);
    }

    @Override
    protected Where<NewMailPush, String> createWhere() throws SQLException {
        return createProfileWhere().and().eq(NewMailPush.COL_NAME_MESSAGE_ID, getParams().getMessageId());
    }

    public static class MessageIdParams extends ProfileParams {

        private final String mMessageId;

        public MessageIdParams(String profileId, String messageId) {
            super(profileId);
            mMessageId = messageId;
        }

        public String getMessageId() {
            return mMessageId;
        }
    }
}
