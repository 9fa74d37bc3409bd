package ru.pelraro;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The small shared parts of the mail commands: the page size of a load and the formatter of
 * message snippets.
 */
public class AppComponents {

    /**
     * Items one load request asks for; the same page size the loaders use for child loads.
     */
    static final int LOAD_LIMIT = 60;

    private final Context mContext;
    private final SnippetFormatter mSnippetFormatter = new SnippetFormatter();

    private AppComponents(Context context) {
        mContext = context.getApplicationContext();
    }

    public static AppComponents from(Context context) {
        return new AppComponents(context);
    }

    public static AppComponents get(Context context) {
        return from(context);
    }

    public int getLoadLimit() {
        return LOAD_LIMIT;
    }

    /**
     * The factory of the commands that load mail lists.
     */
    public LoadMailsCommandFactory getRequestFactory() {
        return LoadMailsCommandFactory.from(mContext);
    }

    @NonNull
    public SnippetFormatter getSnippetFormatter() {
        return mSnippetFormatter;
    }

    /**
     * Makes the one-line preview of a message text: runs of white space become one space and
     * the text is cut to {@link #MAX_LENGTH} characters.
     */
    public static class SnippetFormatter {

        static final int MAX_LENGTH = 200;

        @NonNull
        public String format(String text) {
            if (text == null) {
                return "";
            }
            String snippet = text.replaceAll("\\s+", " ").trim();
            return snippet.length() > MAX_LENGTH ? snippet.substring(0, MAX_LENGTH) : snippet;
        }
    }
}
