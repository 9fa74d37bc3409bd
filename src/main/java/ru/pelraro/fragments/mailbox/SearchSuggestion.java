package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

/**
 * A search query the server suggests for what the user typed, with its relevance score; higher
 * scores are shown first.
 */
public class SearchSuggestion implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mText;
    private final double mScore;

    public SearchSuggestion(String text, double score) {
        mText = text;
        mScore = score;
    }

    public String getText() {
        return mText;
    }

    public double getScore() {
        return mScore;
    }

    @Override
    public String toString() {
        return "SearchSuggestion{text='" + mText + "', score=" + mScore + '}';
    }
}
