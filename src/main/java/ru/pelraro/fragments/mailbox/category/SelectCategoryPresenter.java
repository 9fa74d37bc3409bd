/*
 * Contract between the category picker's presenter and its view. The presenter hands the view the
 * rows grouped by their Type, and after a pick tells the view the chosen meta thread or
 * transaction category through one of two methods. Both methods accept null. The row model extends
 * Serializable.
 */
package ru.pelraro.fragments.mailbox.category;

import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MetaThreadCategory;

/**
 * The category picker of one message.
 */
public interface SelectCategoryPresenter {

    /**
     * Shows the categories, the preset one highlighted.
     */
    void loadCategories(View.ViewModel presetSelection);

    void onCategorySelected(View.ViewModel viewModel);

    void onCancel();

    void logAction();

    interface View {

        /**
         * Rows are keyed by their Type, so one map holds the meta thread rows, the transaction
         * rows and the NO_CATEGORY rows.
         */
        void setCategories(Map<ViewModel.Type, List<ViewModel>> viewModelsMap);

        void onMetaThreadCategoryChosen(@Nullable MetaThreadCategory metaThreadCategory);

        void onTransactionCategoryChosen(@Nullable MailItemTransactionCategory mailCategory);

        /**
         * One row of the picker.
         */
        interface ViewModel extends Serializable {

            @DrawableRes
            int getIcon();

            @ColorInt
            int getIconTintColor();

            /**
             * A string resource id, not the text itself.
             */
            @StringRes
            int getName();

            Type getType();

            boolean isHighlighted();

            enum Type {
                METATHREAD, TRANSACTION, NO_CATEGORY
            }
        }
    }
}
