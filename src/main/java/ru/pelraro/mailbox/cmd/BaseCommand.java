package ru.pelraro.mailbox.cmd;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A command that reports itself to the analytics log: an event name, a param name and the params
 * collected while it ran.
 */
public abstract class BaseCommand<P, R> extends Command<P, R> {

    private final Map<String, String> mParamsForLogger = new LinkedHashMap<>();

    public BaseCommand(P params) {
        super(params);
    }

    public Map<String, String> getParamsForLogger() {
        return mParamsForLogger;
    }

    public String getLoggerEventName() {
        return getClass().getSimpleName();
    }

    public String getLoggerParamName() {
        return getClass().getSimpleName();
    }
}
