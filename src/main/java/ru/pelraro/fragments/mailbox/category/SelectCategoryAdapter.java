/*
 * Renders category view models as rows of the category picker list. Each row is inflated from
 * select_category_item once, and its child views are cached in a holder kept in the row's tag for
 * reuse. Binding copies the model's highlight flag, tinted icon and name into the row. Highlighted
 * items are reported as disabled, so the list does not treat them as clickable.
 */
package ru.pelraro.fragments.mailbox.category;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.fragments.adapter.SimpleListAdapter;
import ru.pelraro.fragments.adapter.metathreads.DrawableTintHelper;
import ru.pelraro.fragments.mailbox.category.SelectCategoryPresenter.View.ViewModel;
import ru.pelraro.uikit.view.HighlightedTextView;
import ru.pelraro.uikit.view.HightLightedLayout;

public class SelectCategoryAdapter extends SimpleListAdapter<ViewModel> {

    /**
     * Package-private, so only code in this package can create it; the item list is handed
     * straight to the base adapter.
     */
    SelectCategoryAdapter(Context context, List<ViewModel> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to reuse, so a new row is inflated and its
        // holder is attached as the tag. A reused row already carries its holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_category_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindView(position, holder);
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // A highlighted item returns false here, so the list ignores clicks on that row.
        return !getItem(position).isHighlighted();
    }

    private void bindView(int position, ViewHolder holder) {
        ViewModel viewModel = getItem(position);

        holder.layoutView.setHighlighted(viewModel.isHighlighted());

        // The drawable is mutated before tinting so the tint applies only to this row's copy, not
        // to the constant state shared by other drawables made from the same resource.
        Drawable iconDrawable = VectorDrawableCompat.create(holder.iconView.getResources(), viewModel.getIcon(), null).mutate();

        DrawableTintHelper.tint(iconDrawable, viewModel.getIconTintColor());
        holder.iconView.setImageDrawable(iconDrawable);

        holder.nameView.setText(viewModel.getName());

        holder.nameView.setHighlighted(viewModel.isHighlighted());
    }

    /**
     * Keeps direct references to the three child views, so binding a recycled row needs no
     * findViewById lookups.
     */
    private static class ViewHolder {

        HighlightedTextView nameView;
        ImageView iconView;
        HightLightedLayout layoutView;

        public ViewHolder(View itemView) {
            nameView = (HighlightedTextView) itemView.findViewById(R.id.category_name);
            iconView = (ImageView) itemView.findViewById(R.id.category_icon);
            layoutView = (HightLightedLayout) itemView.findViewById(R.id.category_layout);
        }
    }
}
