package ru.pelraro.fragments.adapter.metathreads;

import android.content.Context;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.TextView;

import java.util.Iterator;

import ru.pelraro.mailbox.content.MetaThread;

/**
 * The parts of a meta thread row the domain and subject binders fill: the line of last domains, or
 * the container of one subject line per domain.
 */
public interface MetaThreadViewBinder {

    View getSubjectsContainer();

    TextView getDomainsView();

    /**
     * Fills the subject line with the given id from the next domain of the iterator; with no domain
     * left the line is hidden.
     */
    void bindSubject(Context context, @IdRes int subjectViewId, Iterator<String> domains, MetaThread item, int maxLines);
}
