package ru.pelraro.mailbox.cmd.server;

import java.util.List;

import ru.pelraro.fragments.mailbox.SearchSuggestion;

/**
 * The items a suggestions request found, in the server's order.
 */
public class AdsListResult {

    private final List<SearchSuggestion> mItems;

    public AdsListResult(List<SearchSuggestion> items) {
        mItems = items;
    }

    public List<SearchSuggestion> getItems() {
        return mItems;
    }
}
