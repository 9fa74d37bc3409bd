/*
 * Maps a starting schema version to the cleaner that should run for it. Subclasses register
 * cleaners with addEntry, and getCleaner later returns the cleaner registered at the highest
 * version that is not above the given one.
 */
package ru.pelraro.mailbox.content.migration;

import java.util.TreeSet;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AbstractCleanUpFactory", logLevel = Level.D)
public abstract class AbstractCleanUpFactory {

    private static final Log LOG = Log.getLog(AbstractCleanUpFactory.class);

    /**
     * Entries are ordered and compared only by version, so adding a second cleaner for an existing
     * version leaves the first one in the set.
     */
    private TreeSet<CleanUpEntry> mEntries = new TreeSet<CleanUpEntry>();

    protected void addEntry(int version, Cleaner cleaner) {
        mEntries.add(new CleanUpEntry(version, cleaner));
    }

    public Cleaner getCleaner(int oldVersion) {
        LOG.d("old version : " + oldVersion);
        if (oldVersion < 0) {
            throw new IllegalArgumentException("Version is negative. Version = " + oldVersion);
        }
        // The null-cleaner entry serves only as a search key. With entries at 10 and 20,
        // oldVersion 15 finds the entry at 10 and oldVersion 5 finds nothing, so null is returned.
        CleanUpEntry entry = new CleanUpEntry(oldVersion, null);
        CleanUpEntry floor = mEntries.floor(entry);
        LOG.d("CleanUpEntry : " + floor);
        return floor != null ? floor.getCleaner() : null;
    }

    private static class CleanUpEntry implements Comparable<CleanUpEntry> {
        private final int mVersion;
        private final Cleaner mCleaner;

        CleanUpEntry(int version, Cleaner cleaner) {
            mVersion = version;
            mCleaner = cleaner;
        }

        public Cleaner getCleaner() {
            return mCleaner;
        }

        public int getVersion() {
            return mVersion;
        }

        @Override
        public int compareTo(CleanUpEntry another) {
            // Orders entries by version alone, which matches equals and hashCode below, so the
            // cleaner never affects lookup or deduplication.
            return mVersion - another.mVersion;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CleanUpEntry)) return false;

            CleanUpEntry that = (CleanUpEntry) o;

            if (mVersion != that.mVersion) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return mVersion;
        }

        @SuppressWarnings("StringBufferReplaceableByString")
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("CleanUpEntry{");
            sb.append("mVersion=").append(mVersion);
            sb.append(", mCleaner=").append(mCleaner);
            sb.append('}');
            return sb.toString();
        }
    }

}
