package ru.pelraro.analytics;

/**
 * Event parameter that reports a number rounded up to a step (e.g. "100" gives 0, 100, 200 ...),
 * so analytics get a coarse value. A missing or negative value, or a step that is not a positive
 * number, is an error: the parameter gives "" and {@link #hasError()} turns true.
 */
public class AnalyticsParamEvent implements AnalyticsEvaluator<Long> {

    private final String mStep;
    private boolean mError;

    public AnalyticsParamEvent(String step) {
        mStep = step;
    }

    @Override
    public String evaluate(Long value) {
        return formatValue(value);
    }

    protected String formatValue(Long value) {
        long step = parseStep();
        if (value == null || value < 0 || step <= 0) {
            mError = true;
            return "";
        }
        long reminder = value % step;
        return Long.toString(reminder > 0 ? value - reminder + step : value);
    }

    public boolean hasError() {
        return mError;
    }

    private long parseStep() {
        try {
            return Long.parseLong(mStep);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
