/*
 * Puts a checkbox in the left slot of a meta thread row. A click on it asks the selection listener
 * to flip the row's selection, and applyColors then mirrors the adapter's answer into both the
 * container's selected state and the checkbox's checked state.
 */
package ru.pelraro.fragments.adapter.metathreads.holders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.metathreads.MetaThreadDomainsBinder;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadSelectionListener;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.folders.BaseMessagesController.MetaThreadActions;

/**
 * A meta thread row with a checkbox that selects it.
 */
abstract class CheckBoxMetaThreadHolderBase extends BaseMetaThreadHolder {

    private final CheckBox mCheckBox;

    CheckBoxMetaThreadHolderBase(ViewGroup root, Context context, MetaThreadSelectionListener selectionListener,
                                 MetaThreadActions actions, MetaThreadDomainsBinder domainsBinder) {
        super(root, context, selectionListener, actions, domainsBinder);
        mCheckBox = (CheckBox) root.findViewById(R.id.checkbox);
        // The checkbox's own new checked state is ignored; toggleSelection works from the stored
        // state, and applyColors later sets the box to the result.
        mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection();
            }
        });
    }

    /**
     * Nothing to draw per item; the checkbox shows only what applyColors sets.
     */
    @Override
    protected void bindIcon(@NonNull MetaThread item) {
    }

    @Override
    public void applyColors(boolean selected) {
        super.applyColors(selected);
        mCheckBox.setChecked(selected);
    }
}
