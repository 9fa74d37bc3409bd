/*
 * Uses the first RecyclerView draw that finds visible mail ids to ask CommonDataManager to
 * prefetch those mails' contents, then stops.
 */
package ru.pelraro.fragments.mailbox;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class PrefetchDecoration extends RecyclerView.ItemDecoration {

    private boolean prefetched;
    private CommonDataManager dataManager;
    private MailsAbstractFragment.VisibleMailIdsFinder finder;

    public PrefetchDecoration(CommonDataManager dataManager) {
        this.dataManager = dataManager;
        finder = new MailsAbstractFragment.VisibleMailIdsFinder();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // Once set, prefetched stays true for this decoration's life; a draw with no visible ids
        // leaves it false so the next draw retries.
        if (!prefetched) {
            List<String> ids = finder.find(parent);
            if (!ids.isEmpty()) {
                dataManager.prefetchMailContents(ids);
                prefetched = true;
            }
        }
    }
}
