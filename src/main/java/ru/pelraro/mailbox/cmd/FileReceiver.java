/*
 * Streams an incoming attachment into its prefetch file on disk and reports progress to listeners.
 * The target file is resolved lazily from the profile login and the request's message id, sender
 * and attachment. receive copies the input in chunks and notifies observers with the running byte
 * count after each successful write. The output stream is guarded by the object's monitor, so
 * abort can close it and delete the file while a copy is running; the copy loop then ends instead
 * of throwing. On other failures the partial file is deleted and the error is rethrown.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.FileUtils;

@LogConfig(logTag = "FileReceiver")
public class FileReceiver implements Observable {

    private final FileTransferContract.Request attachInfo;
    private final Context context;
    private final MailboxContext mailboxContext;
    private File file;
    private FileOutputStream outputStream;
    /**
     * Set by abort and checked after every chunk, both to end the copy and to suppress the
     * write-failure error.
     */
    private boolean aborted;
    /**
     * Reflects only the latest writeChunk call: true after a successful write, false after an
     * IOException.
     */
    private boolean written;

    private static final Log log = Log.getLog(FileReceiver.class);

    private final List<ProgressListener<FileTransferContract.Progress>> observers = new CopyOnWriteArrayList<>();

    public FileReceiver(Context context, MailboxContext mailboxContext, FileTransferContract.Request attachInfo) {
        this.attachInfo = attachInfo;
        this.context = context;
        this.mailboxContext = mailboxContext;
    }

    /**
     * Can be called repeatedly, because the stream is nulled after closing; errors on close are
     * only logged.
     */
    private void closeStream() {
        synchronized (this) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    log.d("error", e);
                }
                outputStream = null;
            }
        }
    }

    private File resolveFile() {
        return AttachmentHelper.getAttachPrefetchedFile(context, mailboxContext.getProfile().getLogin(), attachInfo.getMsgId(), attachInfo.getFrom(), attachInfo.getAttach());
    }

    /**
     * Does nothing when no file can be resolved. Catching Throwable also covers runtime errors:
     * the stream is closed and the partial file is removed before the original error is rethrown,
     * unless the delete itself fails.
     */
    public void receive(InputStream stream) throws IOException {
        if(file == null) {
            file = resolveFile();
        }
        if(file != null) {
            // The parent directory is created first, because FileOutputStream fails when it is
            // missing.
            FileUtils.ensureDirectory(file.getParentFile());
            try {
                synchronized (this) {
                    outputStream = new FileOutputStream(file);
                }
                copyStream(stream);
            } catch (Throwable e) {
                closeStream();
                if (!file.delete()) {
                    log.w("Cannot delete file " + file.getAbsoluteFile());
                }
                throw e;
            }
            closeStream();
        }
    }

    /**
     * A zero-length file counts as absent, so an empty prefetch file is not reported as available.
     */
    public boolean hasFile() {
        if(file == null) {
            file = resolveFile();
        }
        return file.exists() && file.length() > 0;
    }

    public boolean isWritten() {
        synchronized (this) {
            return written;
        }
    }

    private void copyStream(InputStream input) throws IOException {
        // 16 << 10 is 16384 bytes.
        int chunkSize = 16 << 10;
        long offset = 0;
        byte[] buffer = new byte[chunkSize];
        int bytesRead;
        do {
            bytesRead = input.read(buffer, 0, chunkSize);
            // Only a negative count, meaning end of stream, skips the write. A read of 0 bytes is
            // still written, and then the while condition ends the loop.
            if (bytesRead >= 0) {
                offset += bytesRead;
                // offset is cumulative, so reads of 16384 and then 1000 bytes report progress of
                // 16384 and then 17384.
                writeChunk(bytesRead, offset, buffer);
                // A failed write ends the transfer with an IOException, unless abort caused the
                // failure by closing the stream.
                if (!written && !aborted) {
                    throw new IOException("Cannot write to file " + file);
                }
            }
        } while (!aborted && bytesRead > 0);
    }

    /**
     * Swallows the IOException and records the outcome in written for copyStream to act on;
     * observers hear only about successful writes.
     */
    private void writeChunk(int bytesRead, long offset, byte[] buffer) {
        try {
            synchronized (this) {
                outputStream.write(buffer, 0, bytesRead);
            }
            notifyProgress(new FileTransferContract.Progress(offset));
            written = true;
        } catch (IOException e) {
            e.printStackTrace();
            written = false;
        }
    }

    /**
     * Holds the monitor, so closing and deleting cannot interleave with a chunk write. The stream
     * is closed but not nulled, so the next write fails and copyStream stops.
     */
    public void abort() {
        log.d("Abort file receive");
        synchronized (this) {
            aborted = true;
            try {
                if (outputStream != null) outputStream.close();
            } catch(Throwable t) {
                t.printStackTrace();
            }
            if (file != null && !file.delete()) {
                log.w("Cannot delete file " + file);
            }
        }
    }

    public File getFile() {
        return file;
    }

    @Override
    public void addObserver(ProgressListener listener) {
        observers.add(listener);
    }

    @Override
    public void removeObserver(ProgressListener listener) {
        observers.remove(listener);
    }

    @Override
    public List<ProgressListener<FileTransferContract.Progress>> getObservers() {
        return observers;
    }

    /**
     * The event must be a FileTransferContract.Progress; anything else fails the cast.
     */
    @Override
    public void notifyObservers(Object event) {
        notifyProgress((FileTransferContract.Progress) event);
    }

    /**
     * The copy-on-write list lets listeners add or remove observers during a callback without
     * disturbing this loop; null entries are skipped.
     */
    public void notifyProgress(FileTransferContract.Progress progress) {
        for (ProgressListener<FileTransferContract.Progress> observer : observers) {
            if(observer != null){
                observer.updateProgress(progress);
            }
        }
    }
}
