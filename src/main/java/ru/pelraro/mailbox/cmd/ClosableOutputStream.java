/*
 * Collects bytes written through the standard OutputStream API, either in memory or in a file, and
 * gives them back as an InputStream once writing is done. The base class keeps a single closed
 * flag guarded by the instance lock. Because of that flag, close does its work only once and flush
 * does nothing after close. Each subclass forwards writes to its own sink and closes that sink
 * before the base marks the stream closed. toInputStream flushes and closes first, so reading
 * never begins on a stream that is still open for writing.
 */
package ru.pelraro.mailbox.cmd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.pelraro.util.log.Log;

/**
 * Output stream whose written data can be read back as an {@link InputStream} once it is closed.
 */
public abstract class ClosableOutputStream extends OutputStream implements InputStreamProvider {
    private static final Log log = Log.getLog(ClosableOutputStream.class);

    /**
     * Set only by the base close and read under the same lock by each subclass guard, which keeps
     * repeated close and flush calls harmless.
     */
    private boolean closed;

    public synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized void close() throws IOException {
        if(isClosed()) {
            return;
        }
        closed = true;
        super.close();
    }

    @Override
    public synchronized void flush() throws IOException {
        if(isClosed()) {
            return;
        }
        super.flush();
    }

    /**
     * The whole content stays in memory in the ByteArrayOutputStream until toInputStream copies it
     * out.
     */
    public static class ByteArrayBackedOutputStream extends ClosableOutputStream{
        private final ByteArrayOutputStream buffer;

        public ByteArrayBackedOutputStream(ByteArrayOutputStream buffer) {
            this.buffer = buffer;
        }

        public ByteArrayBackedOutputStream() {
            this(new ByteArrayOutputStream(0));
        }

        @Override
        public synchronized void write(int oneByte) throws IOException {
            buffer.write(oneByte);
        }

        @Override
        public synchronized void write(byte[] buffer) throws IOException {
            this.buffer.write(buffer);
        }

        @Override
        public synchronized void write(byte[] buffer, int offset, int len) throws IOException {
            this.buffer.write(buffer, offset, len);
        }

        @Override
        public synchronized void close() throws IOException {
            if(isClosed()) {
                return;
            }
            buffer.close();
            super.close();
        }

        @Override
        public synchronized void flush() throws IOException {
            if(isClosed()) {
                return;
            }
            buffer.flush();
            super.flush();
        }

        /**
         * An IOException from flush or close is logged, not thrown, and the bytes gathered so far
         * are still returned. Each call copies the array again, so repeated calls give separate
         * streams over the same bytes.
         */
        @Override
        public synchronized InputStream toInputStream() {
            try {
                flush();
                close();
            } catch (IOException e) {
                log.e("error", e);
            }
            return new ByteArrayInputStream(buffer.toByteArray());
        }
    }


    public static final class FileBackedOutputStream extends ClosableOutputStream {
        private final File file;
        private final OutputStream delegate;

        /**
         * FileOutputStream opens the file straight away, creating or truncating it, so a path that
         * cannot be opened throws FileNotFoundException from the constructor.
         */
        public FileBackedOutputStream(File file) throws FileNotFoundException {
            this.file = file;
            delegate = new BufferedOutputStream(new FileOutputStream(file));
        }

        @Override
        public synchronized void write(int oneByte) throws IOException {
            delegate.write(oneByte);
        }

        @Override
        public synchronized void write(byte[] buffer, int offset, int len) throws IOException {
            delegate.write(buffer, offset, len);
        }

        @Override
        public synchronized void write(byte[] buffer) throws IOException {
            delegate.write(buffer);
        }

        @Override
        public synchronized void close() throws IOException {
            if(isClosed()) {
                return;
            }
            // The base flag is set only after the delegate closes. If delegate.close throws, the
            // stream still counts as open and a later close tries again.
            delegate.close();
            super.close();
        }

        @Override
        public synchronized void flush() throws IOException {
            if(isClosed()) {
                return;
            }
            delegate.flush();
            super.flush();
        }

        /**
         * Flushing and closing push every buffered byte into the file before it is reopened. Each
         * call opens a new FileInputStream, and the caller must close it.
         */
        @Override
        public synchronized InputStream toInputStream() throws IOException {
            flush();
            close();
            return new BufferedInputStream(new FileInputStream(file));
        }

        @Override
        public String toString() {
            return "PersistentByteArrayOutputStream{" +
                    "mSrcFile=" + file +
                    '}';
        }

        public File getFile() {
            return file;
        }
    }
}
