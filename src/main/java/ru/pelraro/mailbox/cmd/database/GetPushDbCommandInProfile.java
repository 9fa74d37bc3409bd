package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.util.push.NewMailPush;

/**
 * Runs the source over all stored pushes of the profile.
 *
 * @param <T>  entity type of the response
 * @param <ID> id type of the response
 */
public class GetPushDbCommandInProfile<T, ID> extends PushDbCommandBase<PushDbCommandBase.ProfileParams, QueryBuilder<NewMailPush, String>> {

    public GetPushDbCommandInProfile(Context context, ProfileParams params,
                                     QueryDaoSource<NewMailPush, String, QueryBuilder<NewMailPush, String>> queryDao) {
        super(context, params, queryDao);
    }

    @Override
    protected Where<NewMailPush, String> createWhere() throws SQLException {
        return createProfileWhere();
    }
}
