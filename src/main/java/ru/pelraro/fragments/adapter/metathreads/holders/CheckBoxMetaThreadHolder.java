/*
 * Pairs the checkbox row of CheckBoxMetaThreadHolderBase with a SubjectsMetaThreadBinder, which
 * receives this holder on every bind to fill the domains area.
 */
package ru.pelraro.fragments.adapter.metathreads.holders;

import android.content.Context;
import android.view.ViewGroup;

import ru.pelraro.fragments.adapter.metathreads.SubjectsMetaThreadBinder;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadSelectionListener;
import ru.pelraro.mailbox.content.folders.BaseMessagesController.MetaThreadActions;

/**
 * Checkbox on the left; subject lines may stand in place of the domains.
 */
public class CheckBoxMetaThreadHolder extends CheckBoxMetaThreadHolderBase {

    public CheckBoxMetaThreadHolder(ViewGroup root, Context context, MetaThreadSelectionListener selectionListener, MetaThreadActions actions) {
        // The binder is created once here and reused across every rebind of this recycled row.
        super(root, context, selectionListener, actions, new SubjectsMetaThreadBinder());
    }
}
