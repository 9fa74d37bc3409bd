/*
 * Exchanges two files through a temporary backup name by running three actions in order: the first
 * file to the backup, the second to the first, then the backup to the second. swapFilesImpl
 * records each action that succeeds in a SwapResult and stops at the first failure. swapFiles then
 * asks that result to undo the recorded actions in reverse order, and to clean them up if undoing
 * fails. Subclasses can change the plan through buildActions or buildAction.
 */
package ru.pelraro.mailbox.content.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SwapFiles {

    protected static final String BACKUP_EXT = ".bck";

    public boolean swapFiles(String filename1, String filename2) {
        SwapResult result = swapFilesImpl(filename1, filename2);

        // Any failure returns false, whether or not the rollback worked; cleanUp runs only when
        // the rollback itself fails.
        if (!result.isOk()) {
            if (!result.rollback()) {
                result.cleanUp();
            }

            return false;
        }

        return true;
    }

    protected List<SwapAction> buildActions(String filename1, String filename2) {
        // first -> backup, second -> first, backup -> second
        String backupFileName = filename1 + BACKUP_EXT;
        List<SwapAction> actions = new ArrayList<SwapAction>();
        actions.add(buildAction(filename1, backupFileName));
        actions.add(buildAction(filename2, filename1));
        // The order matters: if the second action fails, only the first is recorded, so the
        // rollback reverses just that one.
        actions.add(buildAction(backupFileName, filename2));
        return actions;
    }

    protected SwapAction buildAction(String filename1, String filename2) {
        return new SwapAction(filename1, filename2);
    }

    protected SwapResult swapFilesImpl(String filename1, String filename2) {
        Iterator<SwapAction> actions = buildActions(filename1, filename2).iterator();

        SwapResult result = new SwapResult();
        while (actions.hasNext()) {
            SwapAction action = actions.next();
            if (!action.swap()) {
                // The failed action is not added, so rollback and cleanup only touch actions that
                // completed.
                return result.setResult(false);
            }

            result.addSuccessAction(action);
        }

        return result.setResult(true);
    }

    protected static class SwapResult {

        private boolean mResult;

        private List<SwapAction> mActionList = new ArrayList<SwapAction>();

        public SwapResult setResult(boolean result) {
            mResult = result;
            return this;
        }

        protected List<SwapAction> getActionsForRollback() {
            // Reverses a copy so that mActionList keeps its order; for recorded [A, B] this yields
            // [B, A], undoing the latest step first.
            ArrayList<SwapAction> actions = new ArrayList<SwapAction>(mActionList);
            Collections.reverse(actions);
            return actions;
        }

        public boolean isOk() {
            return mResult;
        }

        public void addSuccessAction(SwapAction action) {
            mActionList.add(action);
        }

        public boolean rollback() {
            Iterator<SwapAction> actions = getActionsForRollback().iterator();
            while (actions.hasNext()) {
                SwapAction action = actions.next();
                if (!action.rollback()) {
                    // Stops at the first action that cannot be undone, leaving any earlier actions
                    // in place.
                    return false;
                }
            }

            return true;
        }

        public void cleanUp() {
            Iterator<SwapAction> actions = getActionsForRollback().iterator();
            while (actions.hasNext()) {
                SwapAction action = actions.next();
                // Called on every recorded action, with no check of its result.
                action.cleanup();
            }
        }

        public List<SwapAction> getActions() {
            return mActionList;
        }

    }

}
