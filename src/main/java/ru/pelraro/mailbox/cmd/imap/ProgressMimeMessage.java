/*
 * Wraps a MimeMessage so that writing it reports progress. Both writeTo methods pass the caller's
 * stream through a counting wrapper. After every successful write, the wrapper adds the byte count
 * to a running total and notifies every registered listener with that total. The total is kept for
 * the life of the object, so it keeps growing across repeated writes.
 */
package ru.pelraro.mailbox.cmd.imap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.ObserverList;
import ru.pelraro.mailbox.cmd.Observable;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.attachments.SendAttachmentsCommand;

class ProgressMimeMessage extends BaseMimeMessage implements Observable {
    private final Observable<SendAttachmentsCommand.Progress> observers = new ObserverList<SendAttachmentsCommand.Progress>();
    /**
     * Never reset. A second writeTo continues counting from the total of the first, and the atomic
     * update keeps concurrent writes from losing counts.
     */
    private final AtomicLong bytesWritten = new AtomicLong();

    public ProgressMimeMessage(MimeMessage message) {
        super(message);
    }

    @Override
    public void writeTo(OutputStream os, String[] terminatorArray) throws IOException, MessagingException {
        // Only the stream is wrapped; the terminators pass through unchanged.
        super.writeTo(new CountingOutputStream(os), terminatorArray);
    }

    @Override
    public void writeTo(OutputStream os) throws IOException, MessagingException {
        super.writeTo(new CountingOutputStream(os));
    }

    @Override
    public void addObserver(ProgressListener callback) {
        observers.addObserver(callback);
    }

    @Override
    public void removeObserver(ProgressListener callback) {
        observers.removeObserver(callback);
    }

    @Override
    public List<ProgressListener<SendAttachmentsCommand.Progress>> getObservers() {
        return observers.getObservers();
    }

    @Override
    public void notifyObservers(Object data) {
        // The data must be a SendAttachmentsCommand.Progress, or the cast throws.
        notifyProgress((SendAttachmentsCommand.Progress) data);
    }

    public void notifyProgress(SendAttachmentsCommand.Progress progress) {
        observers.notifyObservers(progress);
    }

    private class CountingOutputStream extends OutputStream {
        private final OutputStream out;

        public CountingOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void close() throws IOException {
            // Closing the wrapper closes the caller's stream.
            out.close();
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            out.write(buffer);
            // Bytes are counted only after the underlying write returns, so a write that throws is
            // never reported.
            reportBytes(buffer.length);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            reportBytes(length);
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            // Writing byte by byte sends one notification per byte.
            reportBytes(1);
        }

        private void reportBytes(int bytes) {
            // Each report carries the cumulative total, not this write's size. For example, writes
            // of 100 and then 50 bytes report 100 and then 150. The second Progress argument is
            // always null here.
            notifyProgress(new SendAttachmentsCommand.Progress(bytesWritten.addAndGet(bytes), null));
        }
    }
}
