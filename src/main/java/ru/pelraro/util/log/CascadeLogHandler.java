package ru.pelraro.util.log;

import java.util.Collections;
import java.util.List;

/**
 * Общий обработчик всех логгеров: фильтрует запись текущей стратегией и раздает ее обработчикам.
 * Пока обработчики не заданы, записи идут в logcat.
 */
class CascadeLogHandler {

    private static final LogHandler LOGCAT = new LogHandler() {
        @Override
        public void log(Event event) {
            String tag = event.getTag();
            String msg = String.valueOf(event.getMessage());
            Throwable e = event.getThrowable();
            switch (event.getLevel()) {
                case V:
                    android.util.Log.v(tag, msg, e);
                    break;
                case D:
                    android.util.Log.d(tag, msg, e);
                    break;
                case I:
                    android.util.Log.i(tag, msg, e);
                    break;
                case W:
                    android.util.Log.w(tag, msg, e);
                    break;
                default:
                    android.util.Log.e(tag, msg, e);
            }
        }

        @Override
        public void commit() {
        }
    };

    private volatile List<LogHandler> mHandlers = Collections.singletonList(LOGCAT);
    private volatile FilteringStrategy<Event> mFilteringStrategy = FilteringStrategies.getFilterSensitiveDataStrategy();

    void v(String tag, String msg) {
        log(Level.V, tag, msg, null);
    }

    void v(String tag, String msg, Throwable e) {
        log(Level.V, tag, msg, e);
    }

    void d(String tag, String msg) {
        log(Level.D, tag, msg, null);
    }

    void d(String tag, String msg, Throwable e) {
        log(Level.D, tag, msg, e);
    }

    void i(String tag, String msg) {
        log(Level.I, tag, msg, null);
    }

    void i(String tag, String msg, Throwable e) {
        log(Level.I, tag, msg, e);
    }

    void w(String tag, String msg) {
        log(Level.W, tag, msg, null);
    }

    void w(String tag, String msg, Throwable e) {
        log(Level.W, tag, msg, e);
    }

    void e(String tag, String msg) {
        log(Level.E, tag, msg, null);
    }

    void e(String tag, String msg, Throwable e) {
        log(Level.E, tag, msg, e);
    }

    private void log(Level level, String tag, String msg, Throwable e) {
        Event event = mFilteringStrategy.filter(new Event(level, tag, msg, e));
        for (LogHandler handler : mHandlers) {
            handler.log(event);
        }
    }

    void commit() {
        for (LogHandler handler : mHandlers) {
            handler.commit();
        }
    }

    void setHandlers(List<LogHandler> handlers) {
        mHandlers = Collections.unmodifiableList(handlers);
    }

    void setFilterStrategy(FilteringStrategy<Event> strategy) {
        mFilteringStrategy = strategy;
    }

    FilteringStrategy<Event> getFilteringStrategy() {
        return mFilteringStrategy;
    }
}
