/*
 * Replays locally recorded thread moves to the server. A database select, given the login and a
 * mask with bit 4 set, returns thread representations; each thread's folder history is its payload
 * folders followed by its current folder. Histories become spam, NoSpamThreadCommand, hop-by-hop
 * move and remove requests, which ChangesBatcher enqueues as server commands of at most 100
 * representations. As requests finish, their ids are kept or dropped by outcome. Once the queue
 * empties, a ClearThreadsMarksAndPayloadDbCmd is queued for the kept ids, followed by an
 * UpdateFolderSyncStatusDbCmd for the kept folder ids.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.ClearThreadsMarksAndPayloadDbCmd;
import ru.pelraro.mailbox.cmd.database.ClearThreadsMarksDbCmd;
import ru.pelraro.mailbox.cmd.database.SelectLocalChangedThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.folders.UpdateFolderSyncStatusDbCmd;
import ru.pelraro.mailbox.cmd.server.BaseThreadCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.MoveThreadCommand;
import ru.pelraro.mailbox.cmd.server.NoSpamThreadCommand;
import ru.pelraro.mailbox.cmd.server.RemoveThreadCommand;
import ru.pelraro.mailbox.cmd.server.SpamThreadCommand;
import ru.pelraro.mailbox.cmd.server.ThreadPostBaseParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.utils.CollectionHelpers;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SyncMovedThreadsCmd")
public class SyncMovedThreadsCommand extends CommandRequestFactory {

    private static final Log LOG = Log.getLog(SyncMovedThreadsCommand.class);

    /**
     * Mask with only bit 4 set; it is used both for the select and for the
     * ClearThreadsMarksAndPayloadDbCmd queued by flushMarks.
     */
    private final ChangesBitmask changesMask = new ChangesBitmask.Builder(0).setBit(4, true).build();

    /**
     * Holds all planning and batching state; it enqueues its commands on this command through
     * addCommand.
     */
    private final ChangesBatcher changesBatcher;

    public SyncMovedThreadsCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        changesBatcher = new ChangesBatcher(mailboxContext, context, this);
        // Only the select is queued up front; every other command is added later, from
        // onExecuteCommand.
        addCommand(new SelectLocalChangedThreadsDbCmd(context, new SelectLocalChangedThreadsDbCmd.ChangedThreadsParams(mailboxContext.getProfile().getLogin(), changesMask)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executor) {
        T result = super.onExecuteCommand(command, executor);
        if (command instanceof SelectLocalChangedThreadsDbCmd) {
            AsyncDbHandler.CommonResponse<MailThreadRepresentation, ?> threadsResponse = (AsyncDbHandler.CommonResponse<MailThreadRepresentation, ?>) result;
            // A null response or a cancelled select leaves nothing planned, so no server commands
            // are queued.
            if (threadsResponse != null && !command.isCancelled()) {
                List<MailThreadRepresentation> mailThreadRepresentations = threadsResponse.getList();
                for (MailThreadRepresentation mailThreadRepresentation : mailThreadRepresentations) {
                    // Per-thread spam, un-spam and trash decisions come first;
                    // processChangedThreads then plans hop moves over the whole list.
                    applyMovesForThread(changesBatcher, mailThreadRepresentation);
                    applyTrashForThread(changesBatcher, mailThreadRepresentation);
                }
                processChangedThreads(changesBatcher, mailThreadRepresentations);
                // Flush order fixes queue order: spam requests, then NoSpamThreadCommand requests,
                // then hop moves, then removals.
                changesBatcher.flushSpam();
                changesBatcher.flushMoveToTrash();
                changesBatcher.flushMoves();
                changesBatcher.flushTrash();
            }
        } else if (command instanceof BaseThreadCommand) {
            BaseThreadCommand threadCommand = (BaseThreadCommand) command;
            // An OK result keeps the request's representation ids for mark clearing and its folder
            // ids for the later folder sync update.
            if (CommandStatusHelper.statusOK(threadCommand.getResult())) {
                changesBatcher.addMarkedIds(((ThreadPostBaseParams) threadCommand.getParams()).getRepresentationIds());
                changesBatcher.addFolderIds(((ThreadPostBaseParams) threadCommand.getParams()).getFolderRepresentationIds());
            } else if (!SyncMailItemsCommand.isFinalFailure(threadCommand)) {
                changesBatcher.addMarkedIds(((ThreadPostBaseParams) threadCommand.getParams()).getRepresentationIds());
            } else {
                // Otherwise both the representation ids and the folder ids are dropped, so
                // flushMarks and flushFolderSync will not include them.
                changesBatcher.removeMarkedIds(((ThreadPostBaseParams) threadCommand.getParams()).getRepresentationIds());
                changesBatcher.removeFolderIds(((ThreadPostBaseParams) threadCommand.getParams()).getFolderRepresentationIds());
            }
            // Marks are flushed only once the last queued command has finished, so a single
            // database command covers all results so far.
            if (!hasMoreCommands()) {
                changesBatcher.flushMarks();
            }
        } else if (command instanceof ClearThreadsMarksAndPayloadDbCmd && !hasMoreCommands()) {
            changesBatcher.flushFolderSync();
        }
        return result;
    }

    @Override
    protected void onExecutionComplete() {
        super.onExecutionComplete();
        // The group reports OK however the individual requests ended; their outcomes only decide
        // which ids are cleared.
        setResult(new CommandStatus.OK());
    }

    /**
     * Decides spam and un-spam requests for one thread. Only the first -1 is removed, and a
     * trailing 500002 is dropped before testing. Example: [3, 950, 500002] becomes [3, 950], which
     * ends with 950, so a spam request is built for folder 3. [3, 950, 7] does not end in 500002
     * and contains 950, so one representation in folder 950 goes to the NoSpamThreadCommand list.
     */
    private void applyMovesForThread(ChangesBatcher changesBatcher, MailThreadRepresentation mailThreadRepresentation) {
        LinkedList<Long> folders = getHistoryFolders(mailThreadRepresentation);
        folders.remove(Long.valueOf(-1L));
        boolean endsInTrash = folders.getLast().equals(500002L);
        if (endsInTrash) {
            folders.removeLast();
        }
        if (endsWithSpamFolder(folders)) {
            // Every folder before the final 950 becomes a source representation; the subList
            // leaves out the 950 itself.
            Collection<MailThreadRepresentation> moveThreads = buildRepresentations(mailThreadRepresentation, folders.subList(0, folders.size() - 1));
            changesBatcher.addSpam(moveThreads);
            changesBatcher.collectMarkedIds(moveThreads);
        } else if (!endsInTrash && containsSpamWithoutTrash(folders)) {
            // Only one representation is built here, in folder 950, whatever else the history
            // holds.
            List<Long> bottomFolders = Collections.singletonList(950L);
            Collection<MailThreadRepresentation> moveThreads = buildRepresentations(mailThreadRepresentation, bottomFolders);
            changesBatcher.addMove(moveThreads);
            changesBatcher.collectMarkedIds(moveThreads);
        }
    }

    private boolean endsWithSpamFolder(LinkedList<Long> folders) {
        return !folders.isEmpty() && folders.getLast().equals(950L);
    }

    /**
     * Payload folders come in payload order with the current folder appended last; an empty
     * payload gives a one-element list.
     */
    private LinkedList<Long> getHistoryFolders(MailThreadRepresentation mailThreadRepresentation) {
        LinkedList<Long> folders = new LinkedList<>();
        folders.addAll(mailThreadRepresentation.getPayloadAsFoldersList());
        folders.add(mailThreadRepresentation.getFolderId());
        return folders;
    }

    /**
     * Plans hop-by-hop moves for threads that moved at least once and do not end in 950. A 950
     * inside a history whose last folder is neither 500002 nor -1 is rewritten: it is replaced by
     * 0, or dropped if 0 is already present. Example: [3, 950, 7] becomes [3, 0, 7], giving hops
     * (3, 0) at index 0 and (0, 7) at index 1. [0, 950, 7] becomes [0, 7] and gives a single hop.
     * Nodes from all threads are then sorted by hop index and handed to the batcher.
     */
    void processChangedThreads(ChangesBatcher batcher, List<MailThreadRepresentation> representations) {
        List<IndexFoldersThreadNode> groupTree = new ArrayList<>();
        LOG.d("representations : " + representations);
        for (MailThreadRepresentation representation : representations) {
            LinkedList<Long> history = getHistoryFolders(representation);
            history.remove(Long.valueOf(-1L));
            LOG.d("history string : " + representation.getLocalChangesPayload());
            LOG.d("history origin : " + Arrays.toString(history.toArray()));
            // A one-folder history has no move, and a history ending in 950 is handled as spam in
            // applyMovesForThread.
            if (history.size() >= 2 && !(history.getLast().equals(950L))) {
                if (containsSpamWithoutTrash(history)) {
                    if (history.contains(0L)) {
                        history.remove(Long.valueOf(950L));
                    } else {
                        history.set(history.indexOf(950L), 0L);
                    }
                }
                // These source representations serve only to collect marked ids; the actual moves
                // come from the nodes.
                Collection<MailThreadRepresentation> moveGroup = buildRepresentations(representation, history.subList(0, history.size() - 1));
                LOG.d("history modified : " + Arrays.toString(history.toArray()));
                // The generated id becomes the row id carried by each node, and later the id of
                // the rebuilt representation.
                List<IndexFoldersThreadNode> pairs = buildNodes(history, representation.getMailThread().getId(), representation.getLastMessageId(), representation.getGeneratedId());
                LOG.d("separated nodes : " + Arrays.toString(pairs.toArray()));
                groupTree.addAll(pairs);
                batcher.collectMarkedIds(moveGroup);
            }
        }
        // Collections.sort is stable and compares only the hop index, so every first hop is
        // enqueued before any second hop, and so on.
        Collections.sort(groupTree);
        LOG.d("groupTree : " + groupTree);
        enqueueNodes(batcher, groupTree);
    }

    private void enqueueNodes(ChangesBatcher batcher, List<IndexFoldersThreadNode> nodes) {
        for (IndexFoldersThreadNode node : nodes) {
            batcher.addMoveNode(node);
        }
    }

    /**
     * Splits the chain into pairs; for [1, 0, 5] this expects (1, 0) and (0, 5), with the index as
     * the hop number. This relies on CollectionHelpers.split producing overlapping windows of size
     * 2.
     */
    private List<IndexFoldersThreadNode> buildNodes(List<Long> chain, String threadId, String lastMsgId, int rowId) {
        List<IndexFoldersThreadNode> pairs = new ArrayList<>();
        List<List<Long>> splitForBinaryTree = CollectionHelpers.split(chain, 2, ArrayList.class);
        for (int i = 0; i < splitForBinaryTree.size(); i++) {
            List<Long> pair = splitForBinaryTree.get(i);
            SrcDstFolderPair folderPair = new SrcDstFolderPair(pair.get(0), pair.get(1));
            ThreadTuple tuple = new ThreadTuple(threadId, lastMsgId, rowId);
            FoldersThreadNode node = new FoldersThreadNode(folderPair, tuple);
            // The hop index i is the sort key, while the folder pair is what groups hops in the
            // batcher.
            IndexFoldersThreadNode position = new IndexFoldersThreadNode(i, node);
            pairs.add(position);
        }
        return pairs;
    }

    /**
     * True when 950 appears anywhere and the last folder is neither 500002 nor -1; both callers
     * pass histories with the first -1 already removed.
     */
    private boolean containsSpamWithoutTrash(LinkedList<Long> folders) {
        return folders.contains(950L) && !folders.getLast().equals(500002L) && !folders.getLast().equals(-1L);
    }

    /**
     * Passes the original thread together with each listed folder to RepresentationsBuilder, one
     * add per folder, in list order.
     */
    private Collection<MailThreadRepresentation> buildRepresentations(MailThreadRepresentation original, List<Long> folders) {
        ThreadPostBaseParams.RepresentationsBuilder collector = new ThreadPostBaseParams.RepresentationsBuilder();
        for (Long folder : folders) {
            collector.add(original, folder);
        }
        return collector.build();
    }

    /**
     * Identifies the thread a hop belongs to: thread id and last message id as the pair, plus the
     * row id.
     */
    private static class ThreadTuple extends Pair<String, String> {

        private final int rowId;

        public ThreadTuple(String first, String second, int generatedId) {
            super(first, second);
            rowId = generatedId;
        }

        String getThreadId() {
            return first;
        }

        String getLastMsgId() {
            return second;
        }

        int getRowId() {
            return rowId;
        }

        @Override
        public String toString() {
            return "ThreadTuple{" +
                    "threadId=" + getThreadId() +
                    ", lastMsgId=" + getLastMsgId() +
                    ", mRowId=" + rowId +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Equality needs both pair fields and the row id to match; hashCode mixes the same
            // three values.
            if (!super.equals(o)) return false;
            ThreadTuple that = (ThreadTuple) o;
            return rowId == that.rowId;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + rowId;
            return result;
        }
    }

    /**
     * Uses the raw history with -1 still present: a thread whose current folder is -1 and whose
     * previous folder is 500002 is queued for removal. Example: payload [4, 500002] with current
     * folder -1 gives [4, 500002, -1], which qualifies.
     */
    private void applyTrashForThread(ChangesBatcher changesBatcher, MailThreadRepresentation mailThreadRepresentation) {
        LinkedList<Long> folders = getHistoryFolders(mailThreadRepresentation);
        if (folders.size() >= 2 && folders.getLast().equals(-1L) && folders.get(folders.size() - 2).equals(500002L)) {
            // The original representation is queued unchanged; flushTrash later pairs it with
            // folder 500002.
            changesBatcher.addTrash(Collections.singletonList(mailThreadRepresentation));
            changesBatcher.collectMarkedIds(Collections.singletonList(mailThreadRepresentation));
        }
    }

    /**
     * Source and destination folder of one hop; the extra fields hold the same values as first and
     * second.
     */
    private static class SrcDstFolderPair extends Pair<Long, Long> implements Comparable<SrcDstFolderPair> {

        private final Long srcFolder;

        private final Long dstFolder;

        public SrcDstFolderPair(Long srcFolder, Long dstFolder) {
            super(srcFolder, dstFolder);
            this.srcFolder = srcFolder;
            this.dstFolder = dstFolder;
        }

        Long getSrcFolder() {
            return first;
        }

        Long getDstFolder() {
            return second;
        }

        @Override
        public int compareTo(@NonNull SrcDstFolderPair o) {
            int cmpValue = compareLongs(getDstFolder(), o.getDstFolder());
            if (cmpValue == 0) {
                return compareLongs(getSrcFolder(), o.getSrcFolder());
            } else {
                return cmpValue;
            }
        }

        private static int compareLongs(long left, long right) {
            return left < right ? -1 : (left == right ? 0 : 1);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SrcDstFolderPair)) return false;

            SrcDstFolderPair that = (SrcDstFolderPair) o;

            if (srcFolder != null ? !srcFolder.equals(that.srcFolder) : that.srcFolder != null)
                return false;
            return dstFolder != null ? dstFolder.equals(that.dstFolder) : that.dstFolder == null;
        }

        @Override
        public int hashCode() {
            int result = srcFolder != null ? srcFolder.hashCode() : 0;
            result = 31 * result + (dstFolder != null ? dstFolder.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "SrcDstFolderPair{" +
                    "src=" + getSrcFolder() +
                    ", dst=" + getDstFolder() +
                    '}';
        }
    }

    /**
     * One hop of one thread. Equality and hashCode look only at the folder pair, so hops of
     * different threads between the same two folders are equal.
     */
    private static class FoldersThreadNode extends Pair<SrcDstFolderPair, ThreadTuple> {

        private final SrcDstFolderPair pair;

        private final ThreadTuple info;

        public FoldersThreadNode(SrcDstFolderPair pair, ThreadTuple info) {
            super(pair, info);
            this.pair = pair;
            this.info = info;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FoldersThreadNode)) return false;
            FoldersThreadNode that = (FoldersThreadNode) o;
            return this.first.equals(that.first);
        }

        @Override
        public int hashCode() {
            return first.hashCode();
        }

        @Override
        public String toString() {
            return "FoldersThreadNode{" +
                    "mFirst=" + pair +
                    ", mSecond=" + info +
                    '}';
        }
    }

    /**
     * A hop together with its index in the thread's history. Equality needs the same index and an
     * equal node, which means the same folder pair. In the batcher's map, hops of different
     * threads with the same index and pair therefore share one key, while ordering uses the index
     * alone.
     */
    static class IndexFoldersThreadNode extends Pair<Integer, FoldersThreadNode> implements Comparable<IndexFoldersThreadNode> {

        private final Integer position;

        private final FoldersThreadNode node;

        public IndexFoldersThreadNode(Integer position, FoldersThreadNode node) {
            super(position, node);
            this.position = position;
            this.node = node;
        }

        Integer getPosition() {
            return first;
        }

        FoldersThreadNode getNode() {
            return second;
        }

        @Override
        public int compareTo(@NonNull IndexFoldersThreadNode another) {
            // Only the index is compared, so nodes with equal index compare as 0 even when their
            // folder pairs differ.
            return compareInts(getPosition(), another.getPosition());
        }

        private static int compareInts(int left, int right) {
            return left < right ? -1 : (left == right ? 0 : 1);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof IndexFoldersThreadNode)) return false;

            IndexFoldersThreadNode that = (IndexFoldersThreadNode) o;
            return !(position != null ? !position.equals(that.position) : that.position != null)
                    && !(node != null ? !node.equals(that.node) : that.node != null);
        }

        @Override
        public int hashCode() {
            int result = position != null ? position.hashCode() : 0;
            result = 31 * result + (node != null ? node.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "IndexFoldersThreadNode{" +
                    "position=" + getPosition() +
                    ", FoldersThreadNode=" + getNode() +
                    '}';
        }

        /**
         * Rebuilds a minimal representation for a move request: thread id, last message id, the
         * hop's source folder as its folder, and the row id as its id; all other fields keep their
         * defaults.
         */
        MailThreadRepresentation toRepresentation() {
            MailThreadRepresentation representation = new MailThreadRepresentation();
            MailThread mailThread = new MailThread();
            mailThread.setId(getNode().second.getThreadId());
            representation.setLastMessageId(getNode().second.getLastMsgId());
            representation.setMailThread(mailThread);
            representation.setFolderId(getNode().first.getSrcFolder());
            representation.setId(getNode().second.getRowId());
            return representation;
        }
    }

    /**
     * Collects the planned changes of one SyncMovedThreadsCommand and turns them into commands
     * queued on that owner. Each flush method splits its list into batches, enqueues one command
     * per batch and clears the list. The mark and folder id sets are TreeSets, so ids stay sorted
     * and free of duplicates.
     */
    static class ChangesBatcher {

        private final MailboxContext mailboxContext;

        private final Context appContext;

        private final SyncMovedThreadsCommand owner;

        /**
         * Cap on representations per enqueued server command, applied by partition.
         */
        private int batchSize = 100;

        /**
         * Sent as SpamThreadCommand requests by flushSpam.
         */
        private Collection<MailThreadRepresentation> spamRepresentations = new ArrayList<>();

        /**
         * Sent as NoSpamThreadCommand requests by flushMoveToTrash.
         */
        private Collection<MailThreadRepresentation> moveRepresentations = new ArrayList<>();

        /**
         * Keyed by hop index plus folder pair; insertion follows the sorted nodes, so flushMoves
         * enqueues lower hop indices first.
         */
        private Map<IndexFoldersThreadNode, Collection<MailThreadRepresentation>> movesByFolder = new LinkedHashMap<>();

        /**
         * Sent as RemoveThreadCommand requests with folder 500002 by flushTrash.
         */
        private Collection<MailThreadRepresentation> trashRepresentations = new ArrayList<>();

        /**
         * Representation ids whose marks flushMarks clears; filled during planning and adjusted by
         * server results.
         */
        private Collection<Integer> markedThreadIds = new TreeSet<>();

        /**
         * Folder ids from successful requests, sent to UpdateFolderSyncStatusDbCmd by
         * flushFolderSync.
         */
        private Collection<Long> folderIds = new TreeSet<>();

        ChangesBatcher(@NonNull MailboxContext mailboxContext, @NonNull Context appContext, @NonNull SyncMovedThreadsCommand owner) {
            this.mailboxContext = mailboxContext;
            this.appContext = appContext;
            this.owner = owner;
        }

        public void addSpam(Collection<MailThreadRepresentation> representations) {
            spamRepresentations.addAll(representations);
        }

        public void addMove(Collection<MailThreadRepresentation> representations) {
            moveRepresentations.addAll(representations);
        }

        public void addMoveNode(IndexFoldersThreadNode indexedNode) {
            // A node equal to an existing key (same index and folder pair) adds its thread to that
            // key's list instead of creating an entry; the first node seen stays as the key.
            Collection<MailThreadRepresentation> mailThreadRepresentations = movesByFolder.get(indexedNode);
            if (mailThreadRepresentations == null) {
                mailThreadRepresentations = new ArrayList<>();
                movesByFolder.put(indexedNode, mailThreadRepresentations);
            }
            mailThreadRepresentations.add(indexedNode.toRepresentation());
        }

        public void addTrash(Collection<MailThreadRepresentation> representations) {
            trashRepresentations.addAll(representations);
        }

        /**
         * Collects the ids of representations built during planning; repeated ids collapse in the
         * TreeSet.
         */
        public void collectMarkedIds(Collection<MailThreadRepresentation> representations) {
            for (MailThreadRepresentation r : representations) {
                markedThreadIds.add(r.getId());
            }
        }

        public void addMarkedIds(Set<Integer> representationIds) {
            markedThreadIds.addAll(representationIds);
        }

        public void addFolderIds(Set<Long> representationIds) {
            folderIds.addAll(representationIds);
        }

        public void removeFolderIds(Collection<Long> folders) {
            folderIds.removeAll(folders);
        }

        public void removeMarkedIds(Collection<Integer> representationIds) {
            markedThreadIds.removeAll(representationIds);
        }

        public void flushTrash() {
            Collection<Collection<MailThreadRepresentation>> batches = partition(trashRepresentations);
            for (Collection<MailThreadRepresentation> group : batches) {
                ThreadPostBaseParams.RepresentationsBuilder collector = new ThreadPostBaseParams.RepresentationsBuilder();
                for (MailThreadRepresentation representation : group) {
                    // Every trashed representation is sent with folder 500002, whatever its own
                    // folder.
                    collector.add(representation, 500002L);
                }
                sendRemoveThread(collector);
            }
            trashRepresentations.clear();
        }

        void sendRemoveThread(ThreadPostBaseParams.RepresentationsBuilder collector) {
            owner.addCommand(new RemoveThreadCommand(appContext, new ThreadPostBaseParams(mailboxContext, collector.build())));
        }

        public void flushMoves() {
            // Each key yields its own batches, so a single request never mixes destination folders
            // or hop indices.
            for (Map.Entry<IndexFoldersThreadNode, Collection<MailThreadRepresentation>> entry : movesByFolder.entrySet()) {
                Collection<Collection<MailThreadRepresentation>> batches = partition(entry.getValue());
                // The hop's destination is the target folder, and each representation already
                // carries the source folder.
                Long dstFolderId = entry.getKey().getNode().first.getDstFolder();
                for (Collection<MailThreadRepresentation> batch : batches) {
                    sendMove(dstFolderId, batch);
                }
            }
            movesByFolder.clear();
        }

        void sendMove(Long folderId, Collection<MailThreadRepresentation> group) {
            owner.addCommand(new MoveThreadCommand(appContext, new MoveThreadCommand.Params(mailboxContext, folderId, group)));
        }

        /**
         * Sends the representations added by addMove as NoSpamThreadCommand requests, at most
         * batchSize per request.
         */
        public void flushMoveToTrash() {
            Collection<Collection<MailThreadRepresentation>> batches = partition(moveRepresentations);
            for (Collection<MailThreadRepresentation> group : batches) {
                sendMoveToTrash(group);
            }
            moveRepresentations.clear();
        }

        private void sendMoveToTrash(Collection<MailThreadRepresentation> group) {
            owner.addCommand(new NoSpamThreadCommand(appContext, new ThreadPostBaseParams(mailboxContext, group)));
        }

        public void flushSpam() {
            Collection<Collection<MailThreadRepresentation>> batches = partition(spamRepresentations);
            for (Collection<MailThreadRepresentation> group : batches) {
                sendSpam(group);
            }
            spamRepresentations.clear();
        }

        private void sendSpam(Collection<MailThreadRepresentation> group) {
            owner.addCommand(new SpamThreadCommand(appContext, new SpamThreadCommand.Params(mailboxContext, group)));
        }

        /**
         * Nothing is enqueued when no ids remain, and then the follow-up folder sync step is not
         * triggered by this command either.
         */
        public void flushMarks() {
            if (!markedThreadIds.isEmpty()) {
                owner.addCommand(new ClearThreadsMarksAndPayloadDbCmd(appContext, new ClearThreadsMarksDbCmd.ClearMarksParams(markedThreadIds, owner.changesMask)));
                markedThreadIds.clear();
            }
        }

        void flushFolderSync() {
            if (!folderIds.isEmpty()) {
                // The ids are copied into a new TreeSet before the field is cleared, so clearing
                // cannot empty the set handed to the params.
                UpdateFolderSyncStatusDbCmd.FolderSyncStatusParams params = new UpdateFolderSyncStatusDbCmd.FolderSyncStatusParams(mailboxContext.getProfile().getLogin(), new TreeSet<>(folderIds), true);
                owner.addCommand(new UpdateFolderSyncStatusDbCmd(appContext, params));
                folderIds.clear();
            }
        }

        /**
         * Splits into chunks of batchSize; for example 250 items with a batch size of 100 give
         * chunks of 100, 100 and 50. An exact multiple such as 200 gives two full chunks and no
         * empty one.
         */
        public <T> Collection<Collection<T>> partition(Collection<T> values) {
            // No values give no batches, so a flush of an empty list enqueues nothing.
            if (values.isEmpty()) {
                return Collections.emptyList();
            } else if (values.size() <= batchSize) {
                // Up to batchSize values travel as one batch: the input collection itself, wrapped
                // in a singleton list.
                return Collections.singletonList(values);
            }
            ArrayList<Collection<T>> batches = new ArrayList<>();
            int index = 0;
            // Ceiling division: 101 values with a batch size of 100 give (101 + 99) / 100 = 2
            // lists.
            for (int i = 0; i < (values.size() + batchSize - 1) / batchSize; i++) {
                batches.add(new ArrayList<T>(batchSize));
            }
            for (T item : values) {
                // index / batchSize picks the target list; for example, the item at index 150 goes
                // into list 1.
                batches.get(index / batchSize).add(item);
                index++;
            }
            return batches;
        }
    }
}
