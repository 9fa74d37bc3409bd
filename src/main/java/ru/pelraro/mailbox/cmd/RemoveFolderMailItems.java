/*
 * Clears a folder on the server and then in the database. The constructor queues the transport's
 * clear command. When that command returns an OK status, onExecuteCommand queues
 * DeleteFolderMessages, which deletes this account's rows in that folder. For any later command,
 * the group result saved before it runs is restored afterwards, so the overall result stays the
 * server's status.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Empties a folder (the trash, the spam) on the server; once the server did it, the folder's
 * mails are removed from the database too. The result is the server's status.
 */
public class RemoveFolderMailItems extends CommandRequestFactory {

    private final Command<?, ?> mClearCommand;
    /**
     * The login and folder id are read by DeleteFolderMessages through its params, which is this
     * object.
     */
    private final String mLogin;
    private final long mFolderId;

    public RemoveFolderMailItems(Context context, MailboxContext mailboxContext, long folderId) {
        super(context, mailboxContext);
        mLogin = mailboxContext.getProfile().getLogin();
        mFolderId = folderId;
        mClearCommand = mailboxContext.getTransport().createClearFolderCommand(context, mailboxContext, folderId);
        addCommand(mClearCommand);
    }

    @Nullable
    @CheckForNull
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        // Saved before super runs, because running a later command can replace the group result.
        CommandStatus<?> serverStatus = command == mClearCommand ? null : (CommandStatus<?>) getResult();
        T result = super.onExecuteCommand(command, executors);
        if (command == mClearCommand) {
            // If the clear fails, the local mails stay untouched.
            if (CommandStatusHelper.statusOK(result)) {
                addCommand(new DeleteFolderMessages(mContext, this));
            }
        } else {
            // The server's status stays the result of the whole command.
            setResult(serverStatus);
        }
        return result;
    }

    static class DeleteFolderMessages extends DatabaseCommand<RemoveFolderMailItems, MailMessage, Integer> {

        DeleteFolderMessages(Context context, RemoveFolderMailItems owner) {
            // The owning command serves as the params and supplies the login and the folder id.
            super(context, MailMessage.class, owner);
        }

        @Override
        public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
            DeleteBuilder<MailMessage, Integer> builder = dao.deleteBuilder();
            // Matches only this account's rows in the folder; the same folder id under another
            // login is kept.
            builder.where().eq(MailMessage.COL_NAME_ACCOUNT, getParams().mLogin)
                    .and().eq(MailMessage.COL_NAME_FOLDER, getParams().mFolderId);
            // The response holds the number of deleted rows.
            return new AsyncDbHandler.CommonResponse<>(builder.delete());
        }
    }
}
