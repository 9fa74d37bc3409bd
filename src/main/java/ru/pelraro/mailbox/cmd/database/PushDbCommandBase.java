/*
 * Base for database commands on NewMailPush rows keyed by a profile id, run on the single
 * "DATABASE" executor. getWhere delegates to the subclass's createWhere. createProfileWhere gives
 * subclasses a starting condition on profile_id, built on the query builder of the same
 * QueryDaoSource handed to the parent.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.util.push.NewMailPush;

public abstract class PushDbCommandBase<T extends PushDbCommandBase.ProfileParams, B extends StatementBuilder<NewMailPush, String>> extends BaseRequestExecutorDbCmd<T, NewMailPush, String, B> {

    private final QueryDaoSource<NewMailPush, String, B> queryDao;

    public PushDbCommandBase(Context context, T params, QueryDaoSource<NewMailPush, String, B> queryDao) {
        super(context, NewMailPush.class, params, queryDao);
        this.queryDao = queryDao;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors providers) {
        return providers.getSingleCommandExecutor("DATABASE");
    }

    /**
     * Each call starts a new condition from the shared query builder and restricts it to the
     * params' profile id; callers append further terms with and().
     */
    protected Where<NewMailPush, String> createProfileWhere() throws SQLException {
        Where<NewMailPush, String> result = queryDao.getQueryBuilder().where();
        result.eq("profile_id", getParams().getProfileId());
        return result;
    }

    @Override
    protected Where<NewMailPush, String> getWhere() throws SQLException {
        return createWhere();
    }

    protected abstract Where<NewMailPush, String> createWhere() throws SQLException;

    /**
     * Holds just the profile id that createProfileWhere filters on.
     */
    public static class ProfileParams {

        private final String profileId;

        public ProfileParams(String profileId) {
            this.profileId = profileId;
        }

        public String getProfileId() {
            return profileId;
        }
    }
}
