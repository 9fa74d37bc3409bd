/*
 * Renames one path to another and can undo the rename or delete both files. Each method returns
 * the success flag from the File operations.
 */
package ru.pelraro.mailbox.content.update;

import java.io.File;

class SwapAction {
    private final String from;
    private final String to;

    public SwapAction(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public boolean swap() {
        File fromFile = new File(from);
        File toFile = new File(to);

        return fromFile.renameTo(toFile);
    }

    public boolean rollback() {
        File fromFile = new File(from);
        File toFile = new File(to);

        // Renames the destination path back to the source path.
        return toFile.renameTo(fromFile);
    }

    public boolean cleanup() {
        File fromFile = new File(from);
        File toFile = new File(to);

        // The non-short-circuit & runs both deletions, and returns true only if both files existed
        // and were deleted.
        return remove(fromFile) & remove(toFile);
    }

    private boolean remove(File fromFile) {
        if (fromFile.exists()) {
            return fromFile.delete();
        }
        // A missing file counts as false, the same as a failed delete.
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof SwapAction)) return false;

        SwapAction that = (SwapAction) o;

        if (!from.equals(that.from)) return false;
        return to.equals(that.to);

    }

    @Override
    public int hashCode() {
        int result = from.hashCode();
        result = 31 * result + to.hashCode();
        return result;
    }
}
