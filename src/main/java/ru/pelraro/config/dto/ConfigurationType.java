package ru.pelraro.config.dto;

/**
 * The configuration sources. A lower priority value wins when settings are merged: the local
 * settings file over the experiment (omicron) configuration over the common (RB) one. Downloadable
 * types come from the server and are kept on disk under their file names.
 */
public enum ConfigurationType {
    SETTINGS(0, false, "settings_configuration.json"),
    OMICRON(1, true, "omicron_configuration.json"),
    RB(2, true, "rb_configuration.json");

    private final int mPriority;
    private final boolean mDownloadable;
    private final String mFileName;

    ConfigurationType(int priority, boolean downloadable, String fileName) {
        mPriority = priority;
        mDownloadable = downloadable;
        mFileName = fileName;
    }

    public int getPriority() {
        return mPriority;
    }

    public boolean isDownloadable() {
        return mDownloadable;
    }

    public String getFileName() {
        return mFileName;
    }
}
