/*
 * Downloads the mail filters and stores them locally with their destination folder names filled
 * in. It first loads the stored folders from the database, then requests the filter list from the
 * server. Each filter's destination folder id is mapped to a name from those folders, and the
 * filters are merged into the database. The folder load must succeed, because the filter request
 * is queued only from that step.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFilters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.FiltersCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class SyncFiltersCommand extends CommandRequestFactory {

    /**
     * Filled from the database before the filter request is queued, so name lookups run against
     * the loaded folders.
     */
    private List<MailBoxFolder> folders = new ArrayList<>();

    public SyncFiltersCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, FiltersCommand.class);
        addCommand(new LoadFolders(context, mailboxContext.getProfile().getLogin()));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        if (command instanceof LoadFolders && DatabaseCommand.statusOK(result)) { //load filter folders
            List<MailBoxFolder> folderList = ((AsyncDbHandler.CommonResponse) result).getList();

            // A null list counts as no folders; the filter request still goes out, and every
            // destination name then resolves to null.
            folders.addAll(folderList != null ? folderList : Collections.<MailBoxFolder>emptyList());
            ServerCommandEmailParams params = new ServerCommandEmailParams(getMailboxContext());
            addCommand(new FiltersCommand(getContext(), params));
        } else if (CommandStatusHelper.statusOK(result) && result != null) { //load filter list
            List<Filter> filters = (List<Filter>) ((CommandStatus) result).getData();
            resolveDestFolderNames(filters);
            MergeChunkToDb.Params<Filter> chunk = new MergeChunkToDb.Params<>(new ArrayList<>(filters), getMailboxContext().getProfile().getLogin());
            addCommand(new MergeFilters(getContext(), chunk));
        }
        return result;
    }

    private void resolveDestFolderNames(List<Filter> dataCollection) {
        for (Filter filter : dataCollection) {
            filter.setDestFolderName(findFolderName(filter.getDestFolder()));
        }
    }

    /**
     * Linear search by id that returns null when the destination is not among the loaded folders.
     * Example: a filter pointing at folder 7, with only folders 1 and 2 loaded, gets a null name.
     */
    private String findFolderName(long destFolder) {
        for (MailBoxFolder folder : folders) {
            if (folder.getId() == destFolder) {
                return folder.getName();
            }
        }
        return null;
    }
}
