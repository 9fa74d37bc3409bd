package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.util.push.NewMailPush;

/**
 * Runs the source over the stored pushes of the profile that came to one folder.
 *
 * @param <T>  entity type of the response
 * @param <ID> id type of the response
 */
public class GetPushDbCommandInFolder<T, ID> extends PushDbCommandBase<GetPushDbCommandInFolder.FolderParams, QueryBuilder<NewMailPush, String>> {

    public GetPushDbCommandInFolder(Context context, FolderParams params,
                                    QueryDaoSource<NewMailPush, String, QueryBuilder<NewMailPush, String>> queryDao) {
        super(context, params, queryDao);
    }

    @Override
    protected Where<NewMailPush, String> createWhere() throws SQLException {
        return createProfileWhere().and().eq(NewMailPush.COL_NAME_FOLDER_ID, getParams().getFolderId());
    }

    public static class FolderParams extends ProfileParams {

        private final long mFolderId;

        public FolderParams(String profileId, long folderId) {
            super(profileId);
            mFolderId = folderId;
        }

        public long getFolderId() {
            return mFolderId;
        }
    }
}
