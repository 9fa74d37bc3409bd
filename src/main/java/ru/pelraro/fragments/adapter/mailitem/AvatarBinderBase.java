/*
 * Binds mail rows that carry an avatar image, on top of the common row binding in MailItemBinder.
 * setClickHandlers has to run on a holder before any bind, because it looks up the avatar view and
 * stores it in holder.avatarImage, which bindItem, bindAccessDenied and onRecycled all use. Rows
 * whose address list holds several emails get a fixed conversation image, and the others load a
 * picture through loadAvatar. Selection is drawn on the selection view as a highlighted, checkable
 * round image instead of the checkbox that the base class uses.
 */
package ru.pelraro.fragments.adapter.mailitem;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.FrameStyler;
import ru.pelraro.fragments.adapter.maillist.AdapterConfig;
import ru.pelraro.fragments.adapter.maillist.ThreadViewHolderBase;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.fragments.view.FramedImageView;
import ru.pelraro.fragments.view.HighlightedRoundedImageView;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;

abstract class AvatarBinderBase<T extends ItemView, V extends MailItem<?>, H extends ThreadViewHolderBase<T, V>>
        extends MailItemBinder<T, V, H> {

    public AvatarBinderBase(Context context, AdapterConfig<V> dataSource,
                            View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        super(context, dataSource, onClickListener, onLongClickListener);
    }

    @Override
    public void setClickHandlers(H holder, View itemView) {
        super.setClickHandlers(holder, itemView);
        // The avatar view is found by the R.id.checkbox id and cast to FramedImageView, and
        // initFrame runs here once per holder rather than on each bind.
        holder.avatarImage = (FramedImageView) itemView.findViewById(R.id.checkbox);
        holder.avatarImage.initFrame();
    }

    @Override
    public void onRecycled(H holder) {
        // Clearing the drawable keeps a recycled row from still showing the previous item's image.
        holder.avatarImage.setImageDrawable(null);
    }

    @Override
    public void bindItem(View view, H holder, V item, int position) {
        super.bindItem(view, holder, item, position);
        // getEmails reads the recipients for sent, draft and outbox items and the sender
        // otherwise. Zero or one email loads a picture, and two or more use the conversation
        // image.
        if (getEmails(item).size() > 1) {
            holder.avatarImage.setImageResource(R.drawable.avatar_conversation);
        } else{
            loadAvatar(holder, item);
        }
        // The light gray frame is applied after either branch, on every bind.
        setDefaultAvatar(holder);
    }

    private void setDefaultAvatar(H holder) {
        FrameStyler.create(holder.avatarImage, ContextCompat.getColor(holder.avatarImage.getContext(), R.color.light_gray)).apply();
    }

    @Override
    public void bindAccessDenied(View view, H holder, V item, int position) {
        super.bindAccessDenied(view, holder, item, position);
        holder.avatarImage.setImageResource(R.drawable.ic_list_access_denied_small);
    }

    /**
     * The address and name come from the recipient for outgoing items. The URL is built or reused
     * through TextCache, keyed by name, address and the request's size, and is then loaded into
     * holder.avatarImage.
     */
    public void loadAvatar(final H holder, V item) {
        final String address = getEmail(item);
        final String displayName = getName(item);
        ImageRequest request = getMailConfig().getImageRequest(address);
        String url = getTextCache().getAvatarUrl(getContext(), displayName, address, request.getSize());
        request.load(holder.avatarImage, displayName, getContext(), url);
    }

    @Override
    void bindSelectionState(View view, H holder, V item, boolean animate) {
        HighlightedRoundedImageView imageView = (HighlightedRoundedImageView) holder.views.selectionView;
        final boolean isSelected = getDataSource().isSelected(item.getId().toString());
        // Unselected rows are highlighted in edit mode (also before anything is selected) and while
        // some other item is selected, marking them as selectable.
        imageView.setHighlighted(!isSelected && (getDataSource().getSelectedCount() > 0 || getDataSource().isSelectionEnabled()));
        imageView.setChecked(isSelected, animate);
    }
}
