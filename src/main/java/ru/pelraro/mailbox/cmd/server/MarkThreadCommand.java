/*
 * Builds the thread mark request. Builder.add sorts each thread's id into one of four lists, using
 * its local changes bitmask and current state, and also keeps the thread itself. build turns empty
 * lists into null and hands copies of the rest, together with the threads, to Params. The threads
 * go to ThreadPostBaseParams, while getMailThreadIds is overridden to return null so that only the
 * four state lists carry thread ids. Sending the request and reading its answer are left to
 * BaseThreadCommand.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Sends the read and flag states changed locally on threads: each thread goes in the list of the
 * state it has now (unread_set / unread_unset, flag_set / flag_unset).
 */
@ApiPath(value = {"api", "v1", "m", "threads", "mark"})
@LogConfig(logLevel = Level.D, logTag = "MarkThread")
public class MarkThreadCommand extends BaseThreadCommand<MarkThreadCommand.Params> {

    public MarkThreadCommand(Context context, Params params) {
        super(context, params);
    }

    public static class Params extends ThreadPostBaseParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "unread_set", type = Param.Type.COLLECTION)
        private final List<String> mUnreadSet;
        @Param(httpMethod = HttpMethod.POST, paramName = "unread_unset", type = Param.Type.COLLECTION)
        private final List<String> mUnreadUnset;
        @Param(httpMethod = HttpMethod.POST, paramName = "flag_set", type = Param.Type.COLLECTION)
        private final List<String> mFlagSet;
        @Param(httpMethod = HttpMethod.POST, paramName = "flag_unset", type = Param.Type.COLLECTION)
        private final List<String> mFlagUnset;

        /**
         * Package-private; Builder.build is the path shown here, and it passes null for any list
         * left empty.
         */
        Params(MailboxContext mailboxContext, Collection<MailThreadRepresentation> representations, List<String> unreadSet,
               List<String> unreadUnset, List<String> flagSet, List<String> flagUnset) {
            super(mailboxContext, representations);
            mUnreadSet = unreadSet;
            mUnreadUnset = unreadUnset;
            mFlagSet = flagSet;
            mFlagUnset = flagUnset;
        }

        /**
         * The ids of the representations sent.
         */
        public Collection<Integer> getIds() {
            return getRepresentationIds();
        }

        /**
         * The ids of the thread lists ("ids" of the base params) are not sent: only the lists of
         * the states are.
         */
        @Override
        public List<String> getMailThreadIds() {
            // Returning null, rather than an empty list, is what the "left out" rule for empty
            // lists relies on in the sibling mark commands.
            return null;
        }

        public static class Builder {

            private final List<MailThreadRepresentation> mThreads = new ArrayList<>();
            private final List<String> mUnreadSet = new ArrayList<>();
            private final List<String> mUnreadUnset = new ArrayList<>();
            private final List<String> mFlagSet = new ArrayList<>();
            private final List<String> mFlagUnset = new ArrayList<>();

            public Builder add(MailThreadRepresentation thread) {
                ChangesBitmask changes = new ChangesBitmask.Builder(thread.getLocalChangesBitmask()).build();
                // The id is read once and used for both lists, so a thread changed in both read
                // state and flag appears in two lists.
                String id = thread.getMailThreadId();
                if (changes.getBit(ChangesBitmask.READ_UNREAD_BIT_INDEX)) {
                    (thread.isUnread() ? mUnreadSet : mUnreadUnset).add(id);
                }
                if (changes.getBit(ChangesBitmask.FLAG_UNFLAG_BIT_INDEX)) {
                    (thread.isFlagged() ? mFlagSet : mFlagUnset).add(id);
                }
                // Every thread added is kept here, even one with neither bit set, and it goes to
                // the base params as a representation.
                mThreads.add(thread);
                return this;
            }

            public Params build(MailboxContext mailboxContext) {
                // The builder's lists are copied, so adding more threads after build does not
                // change params already built.
                return new Params(mailboxContext, mThreads, orNull(mUnreadSet), orNull(mUnreadUnset), orNull(mFlagSet), orNull(mFlagUnset));
            }

            private static List<String> orNull(List<String> ids) {
                // Worked case: an empty list gives null, and a list holding one id gives a new
                // list with that id.
                return ids.isEmpty() ? null : new ArrayList<>(ids);
            }
        }
    }
}
