/*
 * Holds the data of one assert report. Only the app key is a request param; the log and
 * description carry no Param annotation, so the parser skips them and they are read through their
 * getters.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * An assert report for the crash service: the app key (the "{key}" path segment), the log and
 * the description.
 */
public class HockeyappAssertReportParams extends BaseParams {

    @Param(httpMethod = HttpMethod.URL_PATH, paramName = "key")
    private final String mAppKey;

    private final String mLog;

    private final String mDescription;

    public HockeyappAssertReportParams(String appKey, String log, String description) {
        // Not bound to any mailbox context.
        super(null);
        mAppKey = appKey;
        mLog = log;
        mDescription = description;
    }

    public String getLog() {
        return mLog;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        HockeyappAssertReportParams that = (HockeyappAssertReportParams) o;
        // Two reports are equal only when the key, log and description all match, with nulls
        // matching nulls.
        return eq(mAppKey, that.mAppKey) && eq(mLog, that.mLog) && eq(mDescription, that.mDescription);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Each null field adds 0 to the 31-based chain, taken in the same order that equals
        // compares the fields.
        result = 31 * result + (mAppKey == null ? 0 : mAppKey.hashCode());
        result = 31 * result + (mLog == null ? 0 : mLog.hashCode());
        return 31 * result + (mDescription == null ? 0 : mDescription.hashCode());
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
