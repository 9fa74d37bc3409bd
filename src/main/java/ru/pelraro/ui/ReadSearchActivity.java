/*
 * Read screen for search results. Its list fragment is built from the MailboxSearch in the
 * intent's extra_search extra, ignoring the header. The search fragment is disallowed when the
 * intent is flagged as coming from the search activity.
 */
package ru.pelraro.ui;

import android.os.Bundle;

import ru.pelraro.fragments.mailbox.BaseMailItemsFragment;
import ru.pelraro.fragments.mailbox.SearchMessagesFragment;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.header.HeaderInfo;

public class ReadSearchActivity extends ReadActivity {

    @Override
    protected boolean isSearchFragmentAllowed() {
        return super.isSearchFragmentAllowed() && !hasSearchActivityExtra();
    }

    private boolean hasSearchActivityExtra() {
        Bundle extra = getIntent() == null ? null : getIntent().getExtras();
        // False when there is no intent or no extras; a missing key also reads as false.
        return extra != null && extra.getBoolean("extra_from_search_activity");
    }

    @Override
    protected BaseMailItemsFragment createFragment(HeaderInfo headerInfo) {
        return SearchMessagesFragment.newInstance(getMailboxSearch());
    }

    public MailboxSearch getMailboxSearch() {
        return (MailboxSearch) getIntent().getSerializableExtra("extra_search");
    }
}
