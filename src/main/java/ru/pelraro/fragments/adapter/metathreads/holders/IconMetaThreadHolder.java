/*
 * Shows the meta thread's category icon, tinted per category, in the left slot and makes it a
 * selection toggle. A click asks the selection listener to flip the row, and applyColors sets the
 * icon's checked look to match the adapter's answer. The icon is found under the same view id that
 * the checkbox layouts use.
 */
package ru.pelraro.fragments.adapter.metathreads.holders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.metathreads.MetaThreadDomainsBinder;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadSelectionListener;
import ru.pelraro.fragments.view.HighlightedRoundedImageView;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.MetaThreadCategory;
import ru.pelraro.mailbox.content.folders.BaseMessagesController.MetaThreadActions;

/**
 * A meta thread row with its category icon in the avatar slot; the icon also selects the row.
 */
abstract class IconMetaThreadHolder extends BaseMetaThreadHolder {

    private final HighlightedRoundedImageView mIcon;

    IconMetaThreadHolder(ViewGroup root, Context context, MetaThreadSelectionListener selectionListener,
                         MetaThreadActions actions, MetaThreadDomainsBinder domainsBinder) {
        super(root, context, selectionListener, actions, domainsBinder);
        // Same id as the checkbox in the other layouts; here that view must be a
        // HighlightedRoundedImageView for the cast to hold.
        mIcon = (HighlightedRoundedImageView) root.findViewById(R.id.checkbox);
        mIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection();
            }
        });
    }

    @Override
    protected void bindIcon(@NonNull MetaThread item) {
        // Folders without a category clear the image, so a recycled row does not keep the previous
        // thread's icon.
        MetaThreadCategory category = MetaThreadCategory.from(item.getFolderId());
        if (category == null) {
            mIcon.setImageDrawable(null);
            return;
        }
        MetaThreadCategory.CategoryInfo info = category.getCategoryInfo();
        mIcon.setImageResource(info.getImgRes());
        // The tint is a color resource, resolved against the holder's context on each bind.
        mIcon.setColorFilter(ContextCompat.getColor(getContext(), info.getIconTint()));
    }

    @Override
    public void applyColors(boolean selected) {
        super.applyColors(selected);
        mIcon.setChecked(selected, false);
    }
}
