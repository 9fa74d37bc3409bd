/*
 * Re-exports a chosen set of resource identifiers from the app's generated R table, in nested
 * classes named like R's own, so code in this package reaches custom-view attribute arrays and
 * plate view ids through one holder. Each field is read once from R when its nested class is
 * initialised.
 */
package ru.pelraro.mailapp;

import com.my.mail.R;

/**
 * The resource names the code reaches outside com.my.mail.R imports (custom view attributes and
 * the plate views' ids), taken from the app's R table.
 */
public final class AppResources {

    /**
     * Private so the holder is never instantiated; it and its nested classes carry only static
     * fields.
     */
    private AppResources() {
    }

    /**
     * Attribute arrays for custom views; the two taken from R are the very array objects R holds,
     * not copies, so writing into them would change R's arrays as well.
     */
    public static final class styleable {
        public static final int[] MassOperationsToolBar = R.styleable.MassOperationsToolBar;
        public static final int[] BubbleView = R.styleable.BubbleView;
        /**
         * LinearLayout's own attribute for the child that gives the baseline.
         */
        public static final int[] BaselineLayout = {android.R.attr.baselineAlignedChildIndex};

        /**
         * Private for the same reason as the outer constructor.
         */
        private styleable() {
        }
    }

    /**
     * View ids of the plate layouts, each read from the R.id field of the same name, so an id
     * dropped from the layout resources makes this class fail to compile instead of failing at run
     * time.
     */
    public static final class id {
        public static final int account = R.id.account;
        public static final int amount = R.id.amount;
        public static final int amountHidden = R.id.amountHidden;
        public static final int arrowExpandContent = R.id.arrowExpandContent;
        public static final int bought = R.id.bought;
        public static final int boughtCartText = R.id.boughtCartText;
        public static final int cartLeftPanelSpacer = R.id.cartLeftPanelSpacer;
        public static final int completeCartButton = R.id.completeCartButton;
        public static final int descriptionHidden = R.id.descriptionHidden;
        public static final int descriptionWithAmount = R.id.descriptionWithAmount;
        public static final int find_out_more = R.id.find_out_more;
        public static final int find_out_more_text = R.id.find_out_more_text;
        public static final int hiddenContentDivider = R.id.hiddenContentDivider;
        public static final int mainContent = R.id.mainContent;
        public static final int paid = R.id.paid;
        public static final int pay_button = R.id.pay_button;
        public static final int payer = R.id.payer;
        public static final int payerLabel = R.id.payerLabel;
        public static final int payment_details_caption = R.id.payment_details_caption;
        public static final int period = R.id.period;
        public static final int periodLabel = R.id.periodLabel;
        public static final int receipt_header = R.id.receipt_header;
        public static final int remindButton = R.id.remindButton;
        public static final int removeCart = R.id.removeCart;
        public static final int showReceipt = R.id.showReceipt;

        /**
         * Private; the class is only a namespace for the ids.
         */
        private id() {
        }
    }
}
