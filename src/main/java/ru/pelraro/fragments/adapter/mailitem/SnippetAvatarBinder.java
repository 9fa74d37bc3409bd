/*
 * Supplies rows with both an avatar and a text snippet: the avatar and common binding come from
 * AvatarBinderBase, and this class adds the snippet view. setClickHandlers stores the snippet
 * TextView in holder.snippet, which bindItem and bindAccessDenied then write, so it must run on a
 * holder before either bind. Recycling is inherited, so the avatar image is cleared when a row is
 * recycled. The two HolderCallback values go unchanged to each SnippetsAvatarsItemHolder.
 */
package ru.pelraro.fragments.adapter.mailitem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.HolderCallback;
import ru.pelraro.fragments.adapter.maillist.AdapterConfig;
import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.fragments.adapter.maillist.SnippetsAvatarsItemHolder;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.mailbox.content.MailItem;

public class SnippetAvatarBinder<T extends ItemView, V extends MailItem<?>>
        extends AvatarBinderBase<T, V, SnippetsAvatarsItemHolder<T, V>> {

    private final HolderCallback<? extends MailItemHolder> firstAvatarSource;
    private final HolderCallback<? extends MailItemHolder> secondAvatarSource;

    public SnippetAvatarBinder(Context context, AdapterConfig<V> dataSource, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener,
                               HolderCallback<? extends MailItemHolder> firstAvatarSource,
                               HolderCallback<? extends MailItemHolder> secondAvatarSource) {
        super(context, dataSource, onClickListener, onLongClickListener);
        this.firstAvatarSource = firstAvatarSource;
        this.secondAvatarSource = secondAvatarSource;
    }

    @Override
    public void setClickHandlers(SnippetsAvatarsItemHolder<T, V> holder, View itemView) {
        super.setClickHandlers(holder, itemView);
        holder.snippet = (TextView) itemView.findViewById(R.id.snippet);
    }

    @Override
    public void bindItem(View view, SnippetsAvatarsItemHolder<T, V> holder, V item, int position) {
        super.bindItem(view, holder, item, position);
        // After all base binding, including the avatar, the snippet is only set when the view's
        // current text does not equal it.
        if (!holder.snippet.getText().equals(item.getSnippet())) {
            holder.snippet.setText(item.getSnippet());
        }
    }

    @Override
    public void bindAccessDenied(View view, SnippetsAvatarsItemHolder<T, V> holder, V item, int position) {
        super.bindAccessDenied(view, holder, item, position);
        // Access-denied rows replace the snippet with the protected-folder message, after the base
        // has hidden the icons and set the denied avatar.
        holder.snippet.setText(getContext().getString(R.string.message_in_protected_folder));
    }

    @Override
    public SnippetsAvatarsItemHolder<T, V> createViewHolder(ViewGroup parent, T itemView) {
        return new SnippetsAvatarsItemHolder<>(parent, itemView, firstAvatarSource, secondAvatarSource);
    }

    @Override
    public int getLayoutId() {
        return R.layout.mail_list_item_snippets_avatars;
    }
}
