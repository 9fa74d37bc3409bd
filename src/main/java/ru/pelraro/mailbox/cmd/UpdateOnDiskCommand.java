package ru.pelraro.mailbox.cmd;

import java.io.File;

/**
 * Replaces a file with the serialized item: the text goes to a temporary file beside it first and
 * is renamed over the old one, so a failed write leaves the previous copy whole.
 */
public abstract class UpdateOnDiskCommand<T> extends WriteToDiskCommand<T> {

    public UpdateOnDiskCommand(String path, T item) {
        super(path, item);
    }

    @Override
    protected boolean writeTo(String path, String data) {
        File target = new File(path);
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        File temp = new File(path + ".tmp");
        if (!super.writeTo(temp.getPath(), data)) {
            temp.delete();
            return false;
        }
        return temp.renameTo(target);
    }
}
