/*
 * Combines the saved lists of a letter's attachments into the one list it carries now. State holds
 * the lists, each null replaced by an empty list, and getEntries builds a new list from them on
 * every call, leaving out the initial entries whose index was removed. getEntries reads the
 * initial, removed-index, server, added and inline lists.
 */
package ru.pelraro.fragments.adapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.MailAttacheEntry;

/**
 * The attachments of a letter being written: those it started with (some removed by index), the
 * added ones, those already on the server, the inline ones and the money transfers.
 */
public class AttachmentsEditor {

    private final State mState;

    public AttachmentsEditor(State state) {
        mState = state;
    }

    /**
     * The attachments the letter carries now: the initial ones not removed, then those on the
     * server, the added and the inline ones.
     */
    public List<MailAttacheEntry> getEntries() {
        // A new list on each call, so callers may change it without touching the state.
        List<MailAttacheEntry> entries = new ArrayList<>();
        List<MailAttacheEntry> initial = mState.getInitialAttacheEntries();
        for (int i = 0; i < initial.size(); i++) {
            // Indexes count positions in the initial list. Example: initial A, B, C with removed
            // indexes [1] keeps A and C.
            if (!mState.getRemovedAttachedFileIndexes().contains(i)) {
                entries.add(initial.get(i));
            }
        }
        // Order of the result: kept initial ones, then those on the server, then added, then
        // inline.
        entries.addAll(mState.getAttachmentDescriptionsExistingOnServer());
        entries.addAll(mState.getAddedAttachments());
        entries.addAll(mState.getInlineAttachments());
        return entries;
    }

    /**
     * A snapshot of the editor, as kept with a queued letter. Null lists read as empty.
     */
    public static class State {
        private final List<MailAttacheEntry> mInitialAttacheEntries;
        private final List<Integer> mRemovedAttachedFileIndexes;
        private final List<MailAttacheEntry> mAddedAttachments;
        private final List<MailAttacheEntry> mRemovedAttachments;
        private final List<MailAttacheEntry> mAttachmentDescriptionsExistingOnServer;
        private final List<MailAttacheEntry> mInlineAttachments;
        private final List<AttachMoney> mAttachMoneys;

        public State(List<MailAttacheEntry> initialAttacheEntries, List<Integer> removedAttachedFileIndexes,
                     List<MailAttacheEntry> addedAttachments, List<MailAttacheEntry> removedAttachments,
                     List<MailAttacheEntry> attachmentDescriptionsExistingOnServer,
                     List<MailAttacheEntry> inlineAttachments, List<AttachMoney> attachMoneys) {
            // Lists that are not null are stored as given, not copied, so later changes to them
            // show in the state.
            mInitialAttacheEntries = orEmpty(initialAttacheEntries);
            mRemovedAttachedFileIndexes = orEmpty(removedAttachedFileIndexes);
            mAddedAttachments = orEmpty(addedAttachments);
            mRemovedAttachments = orEmpty(removedAttachments);
            mAttachmentDescriptionsExistingOnServer = orEmpty(attachmentDescriptionsExistingOnServer);
            mInlineAttachments = orEmpty(inlineAttachments);
            mAttachMoneys = orEmpty(attachMoneys);
        }

        private static <T> List<T> orEmpty(List<T> list) {
            // Collections.emptyList() cannot be added to, so a list that came in as null stays
            // read-only.
            return list == null ? Collections.<T>emptyList() : list;
        }

        public List<MailAttacheEntry> getInitialAttacheEntries() {
            return mInitialAttacheEntries;
        }

        public List<Integer> getRemovedAttachedFileIndexes() {
            return mRemovedAttachedFileIndexes;
        }

        public List<MailAttacheEntry> getAddedAttachments() {
            return mAddedAttachments;
        }

        public List<MailAttacheEntry> getRemovedAttachments() {
            return mRemovedAttachments;
        }

        public List<MailAttacheEntry> getAttachmentDescriptionsExistingOnServer() {
            return mAttachmentDescriptionsExistingOnServer;
        }

        public List<MailAttacheEntry> getInlineAttachments() {
            return mInlineAttachments;
        }

        public List<AttachMoney> getAttachMoneys() {
            return mAttachMoneys;
        }
    }
}
