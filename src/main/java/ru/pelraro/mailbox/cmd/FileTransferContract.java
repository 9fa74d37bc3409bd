package ru.pelraro.mailbox.cmd;

import java.io.File;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * The shapes a file download passes around: what to fetch, how far it got, and the file it gave.
 */
public interface FileTransferContract {

    /**
     * The attachment to fetch: the message, its folder and the attachment itself.
     */
    interface Request {
        String getMsgId();

        String getFrom();

        AttachInformation getAttach();
    }

    /**
     * The number of bytes received so far.
     */
    class Progress {
        private final long mReceived;

        public Progress(long received) {
            mReceived = received;
        }
    }

    /**
     * The file the download was written to.
     */
    class LoadedFile {
        private final File mFile;

        public LoadedFile(File file) {
            mFile = file;
        }

        public File getFile() {
            return mFile;
        }
    }
}
