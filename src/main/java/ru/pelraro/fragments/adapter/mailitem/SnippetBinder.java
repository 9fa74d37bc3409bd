/*
 * Supplies rows with a text snippet and no avatar, on top of MailItemBinder's common binding.
 * setClickHandlers looks up the snippet TextView and keeps it in holder.snippet, which bindItem
 * and bindAccessDenied write, so it has to run on a holder first. The layout and holder type are
 * fixed here, and the two HolderCallback values are passed unchanged to every SnippetsItemHolder.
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
import ru.pelraro.fragments.adapter.maillist.SnippetsItemHolder;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.mailbox.content.MailItem;

public class SnippetBinder<T extends ItemView, V extends MailItem<?>>
        extends MailItemBinder<T, V, SnippetsItemHolder<T, V>> {

    private final HolderCallback<? extends MailItemHolder> firstAvatarSource;
    private final HolderCallback<? extends MailItemHolder> secondAvatarSource;

    public SnippetBinder(Context context, AdapterConfig<V> dataSource, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener,
                         HolderCallback<? extends MailItemHolder> firstAvatarSource,
                         HolderCallback<? extends MailItemHolder> secondAvatarSource) {
        super(context, dataSource, onClickListener, onLongClickListener);
        this.firstAvatarSource = firstAvatarSource;
        this.secondAvatarSource = secondAvatarSource;
    }

    @Override
    public void setClickHandlers(SnippetsItemHolder<T, V> holder, View itemView) {
        super.setClickHandlers(holder, itemView);
        holder.snippet = (TextView) itemView.findViewById(R.id.snippet);
    }

    @Override
    public void bindItem(View view, SnippetsItemHolder<T, V> holder, V item, int position) {
        super.bindItem(view, holder, item, position);
        // The base binding runs first, and setText on the snippet is skipped when the shown text
        // already equals it.
        if (!holder.snippet.getText().equals(item.getSnippet())) {
            holder.snippet.setText(item.getSnippet());
        }
    }

    @Override
    public void bindAccessDenied(View view, SnippetsItemHolder<T, V> holder, V item, int position) {
        super.bindAccessDenied(view, holder, item, position);
        // The protected-folder message takes the snippet's place after the base has hidden the
        // row's icons.
        holder.snippet.setText(getContext().getString(R.string.message_in_protected_folder));
    }

    @Override
    public void onRecycled(SnippetsItemHolder<T, V> holder) {
    }

    @Override
    public SnippetsItemHolder<T, V> createViewHolder(ViewGroup parent, T itemView) {
        return new SnippetsItemHolder<>(parent, itemView, firstAvatarSource, secondAvatarSource);
    }

    @Override
    public int getLayoutId() {
        return R.layout.mail_list_item_snippets;
    }
}
