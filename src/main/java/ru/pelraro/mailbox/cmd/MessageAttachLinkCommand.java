/*
 * A command group that runs the given attachment-link load command and, when it returns OK,
 * appends a database command that replaces the message's stored links with the loaded ones. The
 * replace deletes every link row tied to the message's generated id and creates one row per new
 * link, attached to the message. A failed load queues no replace, so the stored links are left
 * untouched.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Fetches the cloud attachment links of a message anew and stores them in place of the old
 * ones; the result is the database response holding the stored links.
 */
public class MessageAttachLinkCommand extends CommandRequestFactory {

    private final MailMessageContent mMessage;

    public MessageAttachLinkCommand(Context context, MailboxContext mailboxContext, MailMessageContent message,
                                    AttachLinkLoadCommand loadCommand) {
        super(context, mailboxContext, AttachLinkLoadCommand.class, ReplaceAttachLinks.class);
        mMessage = message;
        addCommand(loadCommand);
    }

    @Nullable
    @CheckForNull
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        // The cast relies on an OK result of the load command carrying a list of links; a null
        // list becomes an empty one, which clears the stored links.
        if (command instanceof AttachLinkLoadCommand && CommandStatusHelper.statusOK(result)) {
            List<AttachLink> links = ((CommandStatus.OK<List<AttachLink>>) result).getData();
            addCommand(new ReplaceAttachLinks(mContext, new ReplaceParams(mMessage,
                    links == null ? new ArrayList<AttachLink>() : links)));
        }
        return result;
    }

    static class ReplaceParams {
        final MailMessageContent mMessage;
        final List<AttachLink> mLinks;

        ReplaceParams(MailMessageContent message, List<AttachLink> links) {
            mMessage = message;
            mLinks = links;
        }
    }

    static class ReplaceAttachLinks extends DatabaseCommand<ReplaceParams, AttachLink, Integer> {

        ReplaceAttachLinks(Context context, ReplaceParams params) {
            super(context, AttachLink.class, params);
        }

        @Override
        public AsyncDbHandler.CommonResponse<AttachLink, Integer> request(Dao<AttachLink, Integer> dao) throws SQLException {
            MailMessageContent message = getParams().mMessage;
            // Deleting before inserting means links no longer returned by the server disappear,
            // and running the replace again does not duplicate rows.
            DeleteBuilder<AttachLink, Integer> old = dao.deleteBuilder();
            old.where().eq(AttachLink.COL_NAME_MESSAGE_CONTENT, message.getGeneratedId());
            old.delete();
            for (AttachLink link : getParams().mLinks) {
                // Each link is pointed at the message before create, so its foreign key column
                // matches the one the delete above filters on.
                link.setMessageContent(message);
                dao.create(link);
            }
            // Responds with the stored links and their count; e.g. three loaded links give a count
            // of 3.
            return new AsyncDbHandler.CommonResponse<>(getParams().mLinks, getParams().mLinks.size());
        }
    }
}
