/*
 * Pairs the checkbox row of CheckBoxMetaThreadHolderBase with a DefaultMetaThreadBinder; the two
 * concrete checkbox holders differ only in this binder.
 */
package ru.pelraro.fragments.adapter.metathreads.holders;

import android.content.Context;
import android.view.ViewGroup;

import ru.pelraro.fragments.adapter.metathreads.DefaultMetaThreadBinder;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadSelectionListener;
import ru.pelraro.mailbox.content.folders.BaseMessagesController.MetaThreadActions;

/**
 * Checkbox on the left; always the line of last domains.
 */
public class CheckBoxSendersMetaThreadHolder extends CheckBoxMetaThreadHolderBase {

    public CheckBoxSendersMetaThreadHolder(ViewGroup root, Context context, MetaThreadSelectionListener selectionListener, MetaThreadActions actions) {
        // The binder is fixed at construction, so one holder always fills its domains the same
        // way.
        super(root, context, selectionListener, actions, new DefaultMetaThreadBinder());
    }
}
