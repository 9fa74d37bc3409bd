/*
 * Thread read screen that, while preparing content, selects the thread's first message once the
 * adapter has items and then runs the parent's preparation. Its pager also allows swiping.
 */
package ru.pelraro.ui;

import ru.pelraro.fragments.view.ScrollableViewPager;
import ru.pelraro.mailbox.content.header.HeaderInfoBuilder;

public class ReadThreadFirstMailActivity extends ReadThreadMailsActivity {
    private boolean firstMailOpened = false;

    @Override
    protected void onPrepareContent() {
        // The thread fragment must exist before its adapter is read below.
        ensureThreadFragment();
        // Opens the first mail of the thread once, as soon as the thread has items
        if(!firstMailOpened && getThreadFragment().getAdapterHolder().getMessagesAdapter().getItemCount() > 0) {
            firstMailOpened = true;
            selectHeader(HeaderInfoBuilder.createFromMessage(getThreadFragment().getAdapterHolder().getMessagesAdapter().getItem(0)));
        }
        super.onPrepareContent();
    }

    @Override
    protected void setupPager(ScrollableViewPager pager) {
        super.setupPager(pager);
        pager.enableSwipe();
    }
}
