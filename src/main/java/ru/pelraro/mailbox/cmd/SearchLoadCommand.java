package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ItemsResponse;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SearchMailsRequestCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads one page of a server search and stores the found messages, so the local search over the
 * database shows them. The loaded item is the search itself, carrying the server's total count;
 * the folders a sync changed are reloaded by folder loads within that sync.
 */
@LogConfig(logTag = "SearchLoadCommand", logLevel = Level.D)
public class SearchLoadCommand extends BaseMailCommand<MailboxSearch, MailboxSearch, MailboxSearch> {

    private Command<?, ?> mSearchCommand;
    private List<MailMessage> mFoundMessages = Collections.emptyList();

    public SearchLoadCommand(Context context, LoadMailsParams<MailboxSearch> params, RequestInitiator initiator) {
        super(context, params, initiator);
        startLoading();
    }

    @Override
    protected void startLoading() {
        mSearchCommand = createRequestCommand(getParams());
        addCommand(mSearchCommand);
    }

    @Override
    Command<?, ?> createLoadCommand(LoadMailsParams<MailboxSearch> params, RequestInitiator initiator) {
        // The offset is passed as the page start; the transport turns it into its own paging.
        return getMailboxContext().getTransport().createSearchCommand(getContext(), getMailboxContext(),
                params.getOffset(), params.getLimit(), 0, params.getLimit(), params.getContainerId());
    }

    @Override
    Command<?, ?> createMergeMessages(List<MailboxSearch> items, int offset) {
        // A short first page of a state search (a virtual folder's) is the whole answer: the stored
        // letters it lacks no longer match on the server.
        return new StoreFoundMessages(getContext(), getParams().getAccount(), mFoundMessages, offset == 0
                && getParams().getContainerId().hasStateFilter() && mFoundMessages.size() < getParams().getLimit() ? getParams() : null);
    }

    @Override
    boolean shouldContinue(List<MailboxSearch> list, MailboxSearch container, int offset) {
        // One page per load; further pages come with the next load (getMore).
        return false;
    }

    @Override
    long getServerTimestamp() {
        return getParams().getContainerId().getServerItemsCount();
    }

    @Override
    protected List<Command> createChildCommands(Collection<Long> ids, Collection<String> threadIds) {
        // A folder sync of its own would wait for the sync executor this search's sync holds.
        List<Command> commands = new ArrayList<>();
        for (Long id : ids) {
            commands.add(SyncMailsCommand.createFolderLoader(getContext(), new LoadMailsParams<>(getMailboxContext(), id, 0, 60),
                    RequestInitiator.STANDARD, false));
        }
        return commands;
    }

    @Nullable
    @CheckForNull
    @Override
    protected <V> V onExecuteCommand(Command<?, V> command, CommandExecutors executors) {
        V result = super.onExecuteCommand(command, executors);
        if (command == mSearchCommand) {
            if (isItemsResponse(command, result)) {
                onSearchResult((ItemsResponse<?, ?>) ((CommandStatus.OK) result).getData());
            } else if (isNotModifiedResponse(command, result) || isErrorResponse(command, result)) {
                setResult(result);
            } else {
                setResult(new CommandStatus.ERROR<>());
            }
        } else if (command instanceof StoreFoundMessages) {
            AsyncDbHandler.CommonResponse<?, ?> response = (AsyncDbHandler.CommonResponse<?, ?>) result;
            if (response == null || response.isFailed()) {
                setResult(new CommandStatus.ERROR<>());
            }
        }
        return result;
    }

    private void onSearchResult(ItemsResponse<?, ?> response) {
        List<MailMessage> messages = new ArrayList<>();
        for (Object item : response.getItems()) {
            messages.add((MailMessage) item);
        }
        mFoundMessages = messages;
        MailboxSearch search = getParams().getContainerId();
        int total = response instanceof SearchMailsRequestCommand.Result
                ? ((SearchMailsRequestCommand.Result) response).getTotal()
                : getParams().getOffset() + messages.size();
        search.setServerItemsCount(total);
        List<MailboxSearch> searches = Collections.singletonList(search);
        onContainersReceived(searches);
        onItemsPrepared(searches);
        addCommand(createItemsMergeCommand(searches, getParams().getOffset()));
    }

    /**
     * Stores found messages of the account: a message already stored (by id) is updated in
     * place, a new one is added. Given the search of a whole answer, the stored letters that the
     * local search matches and the answer lacks, unless they hold changes not sent, are dropped
     * when they are letters of threads (which no folder load updates); letters that a folder's own
     * list holds (threads off, or with no thread, as IMAP's) keep their rows and lose the state searched.
     */
    static class StoreFoundMessages extends DatabaseCommand<List<MailMessage>, MailMessage, Integer> {

        private final String mAccount;
        private final LoadMailsParams<MailboxSearch> mWholeSearch;

        StoreFoundMessages(Context context, String account, List<MailMessage> messages, LoadMailsParams<MailboxSearch> wholeSearch) {
            super(context, MailMessage.class, messages);
            mAccount = account;
            mWholeSearch = wholeSearch;
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
            return executors.getSingleCommandExecutor("DATABASE");
        }

        @Override
        public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
            int count = 0;
            for (MailMessage message : getParams()) {
                message.setAccountName(mAccount);
                MailMessage stored = dao.queryBuilder().where()
                        .eq(MailMessage.COL_NAME_ID, message.getId()).and()
                        .eq(MailMessage.COL_NAME_ACCOUNT, mAccount)
                        .queryForFirst();
                if (stored != null) {
                    // Kept as a pull keeps it, and filed again in the header cache's index under its new marks.
                    MergeMailItems.updateStored(getContext(), dao, message, stored);
                    count++;
                } else {
                    count += dao.create(message);
                }
            }
            List<String> found = Arrays.asList(MailMessage.extractIds(getParams()));
            for (MailMessage stored : mWholeSearch == null ? Collections.<MailMessage>emptyList()
                    : new SearchLocalCommand(getContext(), mWholeSearch).request(dao).getList()) {
                if (!found.contains(stored.getId()) && stored.getLocalChangesBitmask() == 0) {
                    if (stored.getMailThreadId() != null && MailBoxFolder.isThreadEnabled(stored.getFolderId())
                            && ThreadPreferenceActivity.isThreadsEnabled(getContext(), mAccount)) {
                        count += dao.delete(stored);
                        continue;
                    }
                    // A real folder's list holds the letter (threads off): it keeps its row, without the state searched.
                    MailboxSearch search = mWholeSearch.getContainerId();
                    dao.getObjectCache().remove(MailMessage.class, stored.getGeneratedId());
                    stored.setUnread(stored.isUnread() && search.getUnread() == null);
                    stored.setFlagged(stored.isFlagged() && search.getFlagged() == null);
                    stored.setHasAttaches(stored.hasAttach() && search.getWithAttachments() == null);
                    count += dao.update(stored);
                    dao.getObjectCache().put(MailMessage.class, stored.getGeneratedId(), stored);
                }
            }
            return new AsyncDbHandler.CommonResponse<>(getParams(), count, null);
        }
    }
}
