/*
 * Stores folders, messages and threads through the app's database commands on a real executor, and
 * reads them back with the loader commands in the content provider's database. The tests pin down
 * the merge rules: which rows a message chunk inserts, updates or deletes, and how the two merge
 * flags widen deletion. They also check which folders a folder merge keeps per account, and that a
 * failing custom request reaches its completion hook.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.DefaultCommandExecutor;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MailCommandsDbTest {

    @Before
    public void setUp() {
        // The provider of this test's application, not one kept from an earlier test.
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
    }

    private static final String ACCOUNT = "a@mail.ru";
    private static final long INBOX = 0;

    /**
     * One executor and the mailbox parameters for the INBOX folder of ACCOUNT serve every command
     * in a test.
     */
    private final DefaultCommandExecutor executors = new DefaultCommandExecutor();
    private final Context context = RuntimeEnvironment.getApplication();
    private final LoadMailsParams<Long> inbox = new LoadMailsParams<>(
            new BaseMailboxContext(new MailboxProfile(ACCOUNT)), INBOX, 0, 60);

    /**
     * Waits up to 10 s for the command and fails on any error in the response, so callers only
     * ever get successful responses.
     */
    private <T> AsyncDbHandler.CommonResponse<T, Integer> run(DatabaseCommand<?, T, Integer> command) throws Exception {
        AsyncDbHandler.CommonResponse<T, Integer> response = command.execute(executors).get(10, TimeUnit.SECONDS);
        assertEquals(null, response.getError());
        return response;
    }

    private static MailBoxFolder folder(long id, String name, int index) {
        MailBoxFolder folder = new MailBoxFolder(name, id);
        folder.setIndex(index);
        return folder;
    }

    private static MailMessage message(String id, String subject, long date) {
        MailMessage message = new MailMessage();
        message.setId(id);
        message.setSubject(subject);
        message.setDate(new Date(date));
        return message;
    }

    private static List<String> ids(List<MailMessage> messages) {
        List<String> ids = new ArrayList<>();
        for (MailMessage message : messages) {
            // id:subject pairs make order and content checkable in one list comparison.
            ids.add(message.getId() + ":" + message.getSubject());
        }
        return ids;
    }

    @Test
    public void storedFoldersAndMessagesAreReadBackByLoaders() throws Exception {
        // Folders go in as Sent, Inbox and come back as Inbox, Sent, following their index 1 and 2
        // rather than insertion order.
        run(new MergeFolders(context, new MergeChunkToDb.Params<>(
                Arrays.asList(folder(500, "Sent", 2), folder(INBOX, "Inbox", 1)), ACCOUNT)));
        run(new MergeMessages(context, new MergeMailItems.Params<>(
                Arrays.asList(message("10", "old", 1000), message("20", "new", 2000)), inbox, 0)));

        List<MailBoxFolder> folders = run(new LoadFolders(context, ACCOUNT)).getList();
        assertEquals(2, folders.size());
        assertEquals("Inbox", folders.get(0).getName());
        assertEquals("Sent", folders.get(1).getName());
        // Messages come back newest first: 20 with date 2000 before 10 with date 1000.
        assertEquals(Arrays.asList("20:new", "10:old"), ids(run(new LoadMails(context, inbox)).getList()));
    }

    @Test
    public void mergeUpdatesInsertsAndDeletesWithinTheChunkRange() throws Exception {
        run(new MergeMessages(context, new MergeMailItems.Params<>(Arrays.asList(message("050", "below", 50),
                message("100", "a", 100), message("200", "b", 200), message("300", "c", 300),
                message("400", "d", 400), message("500", "above", 500)), inbox, 0)));

        // The chunk's dates span 100 to 400. Trace: 400 and 100 exist and are updated, and 250 is
        // new and inserted. 200 and 300 lie inside the span but are missing, so they are deleted,
        // while 50 and 500 lie outside it and stay.
        AsyncDbHandler.CommonResponse<MailMessage, Integer> merged = run(new MergeMessages(context,
                new MergeMailItems.Params<>(Arrays.asList(message("400", "d2", 400), message("250", "e", 250),
                        message("100", "a", 100)), inbox, 0)));

        MergeMailItems.MergeInfo info = ((MergeMailItems.MergeResult) merged.getObj()).getMergeInfo();
        assertEquals(1, info.getInserted());
        assertEquals(2, info.getUpdated());
        assertEquals(2, info.getDeleted());
        assertEquals(Arrays.asList("500:above", "400:d2", "250:e", "100:a", "050:below"),
                ids(run(new LoadMails(context, inbox)).getList()));
    }

    @Test
    public void firstPageDropsNewerMessagesAndCompleteListDropsAllOthers() throws Exception {
        run(new MergeMessages(context, new MergeMailItems.Params<>(Arrays.asList(message("100", "a", 100),
                message("200", "b", 200), message("300", "c", 300), message("400", "d", 400)), inbox, 0)));

        // With the first flag set, stored messages newer than the chunk are dropped: 400 goes, and
        // 100 stays because it is below the chunk.
        run(new MergeMessages(context, new MergeMailItems.MergeParams<>(Arrays.asList(message("300", "c", 300),
                message("200", "b", 200)), inbox, true, false, null, null)));
        assertEquals(Arrays.asList("300:c", "200:b", "100:a"), ids(run(new LoadMails(context, inbox)).getList()));

        // With the second flag set, the chunk is the whole list, so every message not in it is
        // deleted, leaving only 200.
        run(new MergeMessages(context, new MergeMailItems.MergeParams<>(Arrays.asList(message("200", "b", 200)),
                inbox, false, true, null, null)));
        assertEquals(Arrays.asList("200:b"), ids(run(new LoadMails(context, inbox)).getList()));
    }

    @Test
    public void folderMergeKeepsRowIdsAndDropsFoldersTheServerNoLongerLists() throws Exception {
        List<MailBoxFolder> first = run(new MergeFoldersGetChanged(context, new MergeChunkToDb.Params<>(
                Arrays.asList(folder(INBOX, "Inbox", 1), folder(500, "Sent", 2)), ACCOUNT))).getList();
        // The same folder id under another account is a separate row and must survive the next
        // merge for ACCOUNT.
        run(new MergeFoldersGetChanged(context, new MergeChunkToDb.Params<>(
                Arrays.asList(folder(INBOX, "Inbox", 1)), "b@mail.ru")));

        // Folder 0 is renamed in place and keeps its generated row id, Sent is gone because the
        // list omits it, and Spam is new.
        run(new MergeFoldersGetChanged(context, new MergeChunkToDb.Params<>(
                Arrays.asList(folder(INBOX, "Incoming", 1), folder(950, "Spam", 3)), ACCOUNT)));

        List<MailBoxFolder> folders = run(new LoadFolders(context, ACCOUNT)).getList();
        assertEquals(2, folders.size());
        assertEquals("Incoming", folders.get(0).getName());
        assertEquals(first.get(0).getGeneratedId(), folders.get(0).getGeneratedId());
        assertEquals("Spam", folders.get(1).getName());
        assertEquals(1, run(new LoadFolders(context, "b@mail.ru")).getList().size());

        // The folder of a list page is merged alone; the others stay.
        run(new MergeFolders(context, new MergeChunkToDb.Params<>(Arrays.asList(folder(950, "Junk", 4)), ACCOUNT)));
        assertEquals(2, run(new LoadFolders(context, ACCOUNT)).getList().size());
    }

    @Test
    public void withThreadsOnTheDraftsFolderListsItsStoredMessages() throws Exception {
        // Same mailbox context as inbox but another folder id; one message is stored there before
        // listing.
        LoadMailsParams<Long> drafts = new LoadMailsParams<>(inbox.getMailboxContext(), 500001L, 0, 60);
        run(new MergeMessages(context, new MergeMailItems.Params<>(Arrays.asList(message("30", "draft", 3000)), drafts, 0)));

        // The command's response type is not fixed here, so it is cast to read the count.
        AsyncDbHandler.CommonResponse<?, ?> listed = (AsyncDbHandler.CommonResponse<?, ?>)
                new MailsAndThreadsDbCmd(context, drafts, false).execute(executors).get(10, TimeUnit.SECONDS);
        assertEquals(1, listed.getCount());
    }

    @Test
    public void aFolderWhoseCountChangedIsReportedChanged() throws Exception {
        MailBoxFolder before = folder(INBOX, "Inbox", 1);
        before.setMessagesCount(1);
        // Stores the folder with one message first, so the merge below sees a count of 2 that
        // differs from the stored 1.
        run(new MergeFoldersGetChanged(context, new MergeChunkToDb.Params<>(Arrays.asList(before), ACCOUNT)));
        MailBoxFolder after = folder(INBOX, "Inbox", 1);
        after.setMessagesCount(2);

        assertEquals(1, run(new MergeFoldersGetChanged(context, new MergeChunkToDb.Params<>(Arrays.asList(after), ACCOUNT))).getList().size());
    }

    @Test
    public void onlyTheAccountsThreadsWithLocalChangesAreCounted() throws Exception {
        for (String account : Arrays.asList(ACCOUNT, ACCOUNT, "b@mail.ru")) {
            MailThread thread = new MailThread();
            // Ids are the account name plus the current row count, so they end in 0, 1 and 2 and
            // never collide.
            thread.setId(account + MailContentProvider.getDao(context, MailThread.class).countOf());
            thread.setAccountName(account);
            MailContentProvider.getDao(context, MailThread.class).create(thread);
            MailThreadRepresentation representation = new MailThreadRepresentation();
            representation.setMailThread(thread);
            MailContentProvider.getThreadRepresentationDao(context).create(representation);
        }
        // Relies on the three representations having row ids 1 to 3. This marks the second ACCOUNT
        // thread and the other account's thread as changed, leaving exactly one changed thread for
        // ACCOUNT.
        MailContentProvider.getThreadRepresentationDao(context).updateRaw("UPDATE mail_thread_representation SET changes = 1 WHERE _id <> 1");

        assertEquals(1, run(new CountLocalChangedThreadsDbCmd(context, new CountLocalChangedThreadsDbCmd.AccountParams(ACCOUNT))).getCount());
    }

    @Test
    public void aCustomRequestThatFailsOnTheWorkerHandsItsErrorToTheHook() throws Exception {
        final List<AsyncDbHandler.CommonResponse<?, ?>> answers = new ArrayList<>();
        // The request throws on the worker, and the test expects the hook to receive a failed
        // response for it.
        new AsyncDbHandler() {
            @Override
            protected void onCustomRequestComplete(int token, Object cookie, AsyncDbHandler.CommonResponse<?, ?> data) {
                answers.add(data);
            }
        }.startCustomRequest(MailContentProvider.getDao(context, MailMessage.class),
                new AsyncDbHandler.CustomRequest<MailMessage, Object>() {
                    @Override
                    public AsyncDbHandler.CommonResponse<MailMessage, Object> request(Dao<MailMessage, Object> dao) throws SQLException {
                        throw new SQLException("no table");
                    }
                }, 1, null);
        // Each round sleeps 10 ms and runs the main looper's queued work, for up to 200 rounds
        // (about 2 s), until the hook has been called.
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }

        assertTrue(answers.get(0).isFailed());
    }
}
