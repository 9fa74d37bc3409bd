/*
 * Backs a list widget with a list of dialog actions, building one row per action that shows its
 * text and, when it has one, its icon. The list passed to the constructor is stored as is, not
 * copied, so the adapter reads whatever that list holds at the time a row is drawn.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.ctrl.dialogs.ActionListDialog;

public class AttachActionAdapter<T extends ActionListDialog.ListAction> extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<T> items;

    @Override
    public Object getItem(int i) {
        // Delegates to the typed getItemAt, so both accessors read the same list and throw for an
        // index outside it.
        return getItemAt(i);
    }

    public AttachActionAdapter(Context context, List<T> list) {
        this.inflater = LayoutInflater.from(context);
        this.items = list;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    public T getItemAt(int i) {
        return getItems().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so the row at index 3 has id 3.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row view is reused as it is; only a missing one is inflated, without a
        // parent.
        if (view == null) {
            view = getInflater().inflate(R.layout.add_attach_action, null);
        }
        TextView textView = (TextView) view.findViewById(R.id.add_attach_action);
        ImageView imageView = (ImageView) view.findViewById(R.id.add_attach_icon);
        T t = this.items.get(i);
        textView.setText(t.toString(getInflater().getContext()));
        if (t.getIconResId() > 0) {
            // Only a positive resource id is treated as an icon, so 0 or negative ids hide the
            // image.
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(t.getIconResId());
        } else {
            // Gone, so an item without an icon takes no space and the text shifts over.
            imageView.setVisibility(View.GONE);
        }
        // The tag is only written when the action returns one, so a reused view keeps the tag of
        // the action it showed before when the new action returns null.
        if (t.getTag(getInflater().getContext()) != null) {
            view.setTag(t.getTag(getInflater().getContext()));
        }
        return view;
    }
}
