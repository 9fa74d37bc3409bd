/*
 * Turns the current category type of the held view model into an analytics action label: "change"
 * for a transaction or meta-thread category, "add" when there is no category, and an empty string
 * for any other type.
 */
package ru.pelraro.fragments.mailbox.category;

import ru.pelraro.analytics.AnalyticsEvaluator;

public class CategoryActionEvaluator implements AnalyticsEvaluator {

    private CategoryViewModel viewModel;

    public CategoryActionEvaluator(CategoryViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public String evaluate(Object extra) {
        // The extra argument must be a String or null; any other type fails this cast with a
        // ClassCastException.
        return evaluateType((String) extra);
    }

    /**
     * The argument is ignored, and the type is read from the view model again on every call.
     */
    public String evaluateType(String extra) {
        switch (viewModel.getType()) {
            case TRANSACTION:
            case METATHREAD:
                return "change";
            case NO_CATEGORY:
                return "add";
            default:
                return "";
        }
    }

    public boolean abort() {
        return false;
    }
}
