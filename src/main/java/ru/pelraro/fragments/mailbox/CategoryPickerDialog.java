/*
 * Shows a dialog listing the transaction categories for search, highlights the category passed in,
 * and sends the tapped category back to the result receiver. newInstance stores the current
 * category in the arguments. onCreateDialog loads the configuration, builds the adapter from it,
 * and attaches a click listener that reads the category array from the same configuration. Because
 * the listener indexes its array by the clicked row position, both reads must return the
 * categories in the same order. The result is RESULT_OK with an Intent carrying the chosen
 * category under "selected_category".
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.my.mail.R;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.config.strings.StringFormatter;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;
import ru.pelraro.uikit.view.HighlightedTextView;
import ru.pelraro.utils.Locator;

public class CategoryPickerDialog extends ResultReceiverDialog {

    /**
     * Assigned in onCreateDialog before createAdapter and the click listener read it.
     */
    private Configuration configuration;

    public static CategoryPickerDialog newInstance(MailItemTransactionCategory category) {
        Bundle data = new Bundle();
        data.putSerializable("transaction_category", category);
        CategoryPickerDialog dialog = new CategoryPickerDialog();
        dialog.setArguments(data);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ConfigurationRepository provider = Locator.from(getContext()).locate(ConfigurationRepository.class);
        // The configuration is reloaded each time the dialog is created, including after
        // recreation.
        configuration = provider.getConfiguration();

        DialogBuilder builder = new DialogBuilder(getContext());

        // A null category matches no row, so nothing is highlighted.
        MailItemTransactionCategory category = (MailItemTransactionCategory) getArguments().getSerializable("transaction_category");
        ListAdapter adapter = createAdapter(category);

        builder.setAdapter(adapter, new CategoryClickListener(configuration));
        builder.setTitle(R.string.advanced_search_transaction_category);
        return builder.create().getDialog();
    }

    private ListAdapter createAdapter(MailItemTransactionCategory category) {
        return new CategoryAdapter(getContext(), configuration, category);
    }

    private class CategoryClickListener implements DialogInterface.OnClickListener {

        MailItemTransactionCategory[] categories;

        CategoryClickListener(Configuration configuration) {
            // Read once, when the listener is created.
            categories = configuration.getTransactionCategoriesForSearch();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent();
            intent.putExtra("selected_category", categories[which]);
            sendResult(Activity.RESULT_OK, intent);
        }
    }

    private static class CategoryAdapter extends BaseAdapter {

        private MailItemTransactionCategory[] categories;
        private LayoutInflater inflater;
        private MailItemTransactionCategory selectedCategory;
        private Context context;

        public CategoryAdapter(Context context, Configuration configuration, MailItemTransactionCategory selectedCategory) {
            categories = configuration.getTransactionCategoriesForSearch();
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.selectedCategory = selectedCategory;
        }

        @Override
        public int getCount() {
            return categories.length;
        }

        @Override
        public Object getItem(int position) {
            return categories[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is the category's hashCode rather than its position.
            return categories[position].hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when there is no recycled view. Their children are cached in
            // the tag, so reused rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.category_list_item, null);
                CategoryViewHolder holder = new CategoryViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.category_icon);
                holder.nameView = (HighlightedTextView) convertView.findViewById(R.id.category_name);
                convertView.setTag(holder);
            }
            CategoryViewHolder holder = (CategoryViewHolder) convertView.getTag();
            bindName(position, holder.nameView);
            bindIcon(position, holder.iconView);
            return convertView;
        }

        private void bindName(int position, HighlightedTextView nameView) {
            MailItemTransactionCategory category = categories[position];
            MailItemTransactionCategory.TransactionInfo info = category.getTransactionInfo();
            // Without transaction info, the name view is left as it was.
            if (info != null) {
                // Selection is tested by reference equality with the category passed in.
                nameView.setTextColor(createTextColor(info.getColorResId(), selectedCategory == category));
                StringFormatter.setText(nameView, info.getNameResourceId());
                nameView.setHighlighted(selectedCategory == category);
            }
        }

        private void bindIcon(int position, ImageView iconView) {
            MailItemTransactionCategory category = categories[position];
            MailItemTransactionCategory.TransactionInfo info = category.getTransactionInfo();
            if (info != null) {
                iconView.setImageDrawable(createIcon(info.getDrawableResId(), info.getColorResId(), selectedCategory == category));
            }
        }

        /**
         * Builds a state list drawable. The pressed state always shows the icon tinted with the
         * category color at full alpha. The default state shows that same tinted icon when the row
         * is selected, and otherwise a black icon at alpha 89 of 255, about 35% opacity.
         */
        private Drawable createIcon(int drawableResId, int colorResId, boolean selected) {
            StateListDrawable stateListDrawable = new StateListDrawable();

            // mutate gives each copy its own state, so the two copies can carry different tints
            // and alphas without affecting other users of the resource.
            Drawable activeIcon = context.getDrawable(drawableResId).mutate();
            activeIcon.setTint(ContextCompat.getColor(context, colorResId));
            activeIcon.setAlpha(255);
            // The pressed state must be added first, because StateListDrawable uses the first
            // matching entry and the empty state set matches everything.
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, activeIcon);

            Drawable normalIcon = context.getDrawable(drawableResId).mutate();
            normalIcon.setTint(ContextCompat.getColor(context, R.color.black));
            normalIcon.setAlpha(89); //opacity=0.35

            if (selected) {
                stateListDrawable.addState(new int[]{}, activeIcon);
            } else {
                stateListDrawable.addState(new int[]{}, normalIcon);
            }

            return stateListDrawable;
        }

        /**
         * Builds the name color. An unselected row uses the category color when pressed or
         * selected and black otherwise. A selected row uses the category color in every state. The
         * result is scaled to alpha 204 of 255, about 80% opacity.
         */
        private ColorStateList createTextColor(int colorResId, boolean selected) {
            // The empty state set comes last as the catch-all, for the same first-match reason as
            // the icon.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{android.R.attr.state_selected},
                    new int[]{}
            };
            int activeColor = ContextCompat.getColor(context, colorResId);
            int[] colors = new int[]{
                    activeColor,
                    activeColor,
                    ContextCompat.getColor(context, R.color.black)
            };
            if (selected) {
                // A single catch-all entry replaces the three states, so the color never changes
                // with press.
                states = new int[][] {
                        new int[]{},
                };
                colors = new int[] {
                        activeColor
                };
            }
            return new ColorStateList(states, colors).withAlpha(204); //opacity=0.8
        }

        private static class CategoryViewHolder {
            ImageView iconView;
            HighlightedTextView nameView;
        }

    }

}
