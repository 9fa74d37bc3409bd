/*
 * Holds a move of thread representations to one folder. Params adds the target folder to the
 * threads kept by ThreadPostBaseParams, and BaseThreadCommand sends them.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Collection;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Moves threads to another folder.
 */
@ApiPath(value = {"api", "v1", "m", "threads", "move"})
@LogConfig(logLevel = Level.D, logTag = "MoveThread")
public class MoveThreadCommand extends BaseThreadCommand<MoveThreadCommand.Params> {

    public MoveThreadCommand(Context context, Params params) {
        super(context, params);
    }

    public static class Params extends ThreadPostBaseParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "folder")
        private final long mFolderTo;

        public Params(MailboxContext mailboxContext, long folderTo, Collection<MailThreadRepresentation> representations) {
            super(mailboxContext, representations);
            // The folder id is taken as given; no check is made on its value here.
            mFolderTo = folderTo;
        }

        public long getFolderTo() {
            return mFolderTo;
        }

        @Override
        public boolean equals(Object o) {
            // Params are equal only when the base params match and the target folder is the same.
            return super.equals(o) && mFolderTo == ((Params) o).mFolderTo;
        }

        @Override
        public int hashCode() {
            // Uses the same long folding as Long.hashCode, so equal folders give equal hashes.
            return 31 * super.hashCode() + (int) (mFolderTo ^ (mFolderTo >>> 32));
        }
    }
}
