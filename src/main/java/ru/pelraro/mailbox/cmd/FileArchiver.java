/*
 * Writes text files and packs files into a zip archive. writeText hands a UTF-8 PrintWriter to a
 * caller-supplied action and then flushes and closes it, even when the action throws. zipFiles
 * opens the archive and lets each ZipFileEntry add itself, in list order. An entry opens its
 * source file, starts a zip entry named after that file, and leaves the byte copying to
 * writeContent. FileCopyEntry copies raw bytes, while FilteringZipEntry rewrites each text line
 * through a chain of constraints.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import com.google.api.client.util.Charsets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.pelraro.util.log.FilteringStrategy;

class FileArchiver {

    /**
     * Returns the File it was given; an exception from the action still propagates after the
     * writer is flushed and closed.
     */
    public File writeText(File logFile,  PrintWriterAction printWriterAction) throws IOException {
        PrintWriter writer = null;
        try {
            // Opening the file truncates any existing content, and the text is encoded as UTF-8
            // whatever the platform default is.
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile), "UTF-8")));
            printWriterAction.write(writer);
        } finally {
            if (writer != null) {
                writer.flush();
                writer.close();
            }
        }
        return logFile;
    }

    public File zipFiles(File outFile, List<ZipFileEntry> entries) throws IOException {
        ZipOutputStream zipOutputStream = null;
        try {
            zipOutputStream = new ZipOutputStream(new FileOutputStream(outFile));
            // A failure in one entry ends the loop, and the partly written archive stays on disk.
            for (ZipFileEntry entry : entries) {
                entry.addToZip(zipOutputStream);
            }
            zipOutputStream.close();
        } finally {
            // A failure while finishing the archive is thrown by the close above; an error on close
            // here is only printed, so it does not hide an earlier failure.
            try {
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outFile;
    }

    /**
     * Callback that writes the text body; writeText closes the writer after the callback returns.
     */
    interface PrintWriterAction {
        void write(PrintWriter writer);
    }

    /**
     * Base for one archive member. Equality and hash depend only on the source file and the
     * concrete class, so two entries of the same class for the same file compare equal.
     */
    public static abstract class ZipFileEntry {
        protected final File file;

        protected ZipFileEntry(@NonNull File file) {
            this.file = file;
        }

        /**
         * The zip entry name is the bare file name, so two files with the same name in different
         * directories collide; ZipOutputStream rejects a duplicate name with an exception.
         */
        public void addToZip(ZipOutputStream zipOutputStream) throws IOException {
            FileInputStream fi = null;
            try {
                fi = new FileInputStream(file);
                ZipEntry zipEntry = new ZipEntry(file.getName());
                zipOutputStream.putNextEntry(zipEntry);
                writeContent(fi, zipOutputStream);
            } finally {
                // closeEntry runs even if writeContent fails, and the inner finally still closes
                // the input file if closeEntry itself throws.
                try {
                    if (zipOutputStream != null) {
                        zipOutputStream.closeEntry();
                    }
                } finally {
                    if (fi != null) {
                        fi.close();
                    }
                }
            }
        }

        /**
         * Copies from the already-open source stream into the current zip entry; closing
         * zipOutputStream here would end the whole archive, not just this entry.
         */
        public abstract void writeContent(FileInputStream fi, ZipOutputStream zipOutputStream) throws IOException;

        @Override
        public String toString() {
            return file.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ZipFileEntry that = (ZipFileEntry) o;

            return file.equals(that.file);

        }

        @Override
        public int hashCode() {
            return file.hashCode();
        }
    }

    public static class FilteringZipEntry extends ZipFileEntry {
        /**
         * Read once when the class loads; every output line ends with it, so the line endings
         * follow the platform that builds the archive.
         */
        private static final String lineSeparator = System.getProperty("line.separator");
        private final List<FilteringStrategy.Constraint> constraints;

        public FilteringZipEntry(File file, @NonNull List<FilteringStrategy.Constraint> constraints) {
            super(file);
            this.constraints = constraints;
        }

        @Override
        public void writeContent(FileInputStream fi, ZipOutputStream zipOutputStream) throws IOException {
            String line;
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(fi, Charsets.UTF_8));
                while ((line = reader.readLine()) != null) {
                    // Constraints receive the line with its separator already attached.
                    zipOutputStream.write(filter(line + lineSeparator).getBytes(Charsets.UTF_8));
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        /**
         * Applies the constraints in list order, each one receiving the previous one's output; an
         * empty list returns the line unchanged.
         */
        private String filter(String source) {
            if (source != null) {
                for (FilteringStrategy.Constraint constraint : constraints) {
                    source = constraint.apply(source);
                }
            }
            return source;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            FilteringZipEntry that = (FilteringZipEntry) o;

            return constraints.equals(that.constraints);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + constraints.hashCode();
            return result;
        }
    }

    public static class FileCopyEntry extends ZipFileEntry {

        public FileCopyEntry( File file) {
            super(file);
        }

        @Override
        public void writeContent(FileInputStream fi, ZipOutputStream zipOutputStream) throws IOException {
            int read;
            // Uses a 4 KiB buffer and writes only the bytes actually read, stopping when read
            // reports end of stream. Example: a 10000-byte file goes out as 4096, 4096 and 1808
            // bytes.
            byte[] buf = new byte[4 * 1024];
            while (true) {
                read = fi.read(buf);
                if (read < 0) break;
                zipOutputStream.write(buf, 0, read);
            }
        }
    }
}
