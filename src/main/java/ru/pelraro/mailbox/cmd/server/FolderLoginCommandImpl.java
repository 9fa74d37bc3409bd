/*
 * Posts the folder id and password taken from the FolderLoginParams to api/v1/folders/open. Any ok
 * answer becomes a Result that hands the same FolderLoginParams back; the body itself is never
 * read.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Opens a password-protected folder for this session on the api/v1 API. A wrong password is a bad
 * request.
 */
@ApiPath(value = {"api", "v1", "folders", "open"})
@LogConfig(logLevel = Level.D, logTag = "FolderLoginCommandImpl")
public class FolderLoginCommandImpl extends ServerCommand<FolderLoginCommandImpl.Params, FolderLoginCommand.Result> {

    public FolderLoginCommandImpl(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected FolderLoginCommand.Result onPostExecuteRequest(NetworkResponse response) {
        return new FolderLoginCommand.Result(getParams().getFolderLogin());
    }

    public static class Params extends FolderLoginCommand.Params {

        private final FolderLoginParams mFolderLogin;

        /**
         * These fields only carry the annotations. useGetter makes the param parser call
         * getFolderId and getPassword, so the 0 and null written here are never what is sent.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "id", useGetter = true, getter = "getFolderId")
        private final long mFolderId = 0;

        @Param(httpMethod = HttpMethod.POST, paramName = "password", useGetter = true, getter = "getPassword")
        private final String mPassword = null;

        public Params(MailboxContext mailboxContext, FolderLoginParams folderLogin) {
            super(mailboxContext);
            mFolderLogin = folderLogin;
        }

        @Override
        public FolderLoginParams getFolderLogin() {
            return mFolderLogin;
        }

        public long getFolderId() {
            return mFolderLogin.getFolderId();
        }

        /**
         * FolderLoginParams keeps the folder's password under getLogin().
         */
        public String getPassword() {
            return mFolderLogin.getLogin();
        }

        @Override
        public boolean equals(Object o) {
            // Equal when the folder id and password match. hashCode uses only the folder id, which
            // equal params share, so the two stay consistent.
            return super.equals(o) && mFolderLogin.getFolderId() == ((Params) o).mFolderLogin.getFolderId()
                    && java.util.Objects.equals(getPassword(), ((Params) o).getPassword());
        }

        @Override
        public int hashCode() {
            // The cast keeps the low 32 bits of the id, so 4294967301 hashes like 5.
            return 31 * super.hashCode() + (int) mFolderLogin.getFolderId();
        }
    }
}
