/*
 * Each Log carries a tag built once from a LogConfig annotation and forwards every level call with
 * that tag to one shared static CascadeLogHandler. The static methods configure that same handler:
 * its downstream handler list, its filtering strategy chosen through ConstraintsMode, extra
 * constraints, and commit. The handler is shared, so any configuration change reaches every Log
 * instance, including loggers created before the change.
 */
package ru.pelraro.util.log;

import android.text.TextUtils;

import java.util.Collection;
import java.util.List;

/**
 * Класс для логирования дыр и эксепшенов.
 */
public class Log {

    /**
     * Tag used when no LogConfig annotation is found; it is package-private, so other classes in
     * this package can read it.
     */
    static final String DBG_TAG_DEFAULT = "MailApplication";

    /**
     * The one handler behind every instance, so loggers differ only in the tag they pass.
     */
    private static final CascadeLogHandler FIRST_LEVEL_HANDLER = new CascadeLogHandler();

    /**
     * Fully formatted tag from getTagString, fixed for the life of this logger.
     */
    private final String mTag;

    private Log(String tag) {
        this.mTag = tag;
    }

    public void v(String msg) {
        FIRST_LEVEL_HANDLER.v(mTag, msg);
    }

    public void v(String msg, Throwable e) {
        FIRST_LEVEL_HANDLER.v(mTag, msg, e);
    }

    public void i(String msg) {
        FIRST_LEVEL_HANDLER.i(mTag, msg);
    }

    public void i(String msg, Throwable e) {
        FIRST_LEVEL_HANDLER.i(mTag, msg, e);
    }

    public void d(String msg) {
        FIRST_LEVEL_HANDLER.d(mTag, msg);
    }

    public void d(String msg, Throwable e) {
        FIRST_LEVEL_HANDLER.d(mTag, msg, e);
    }

    public void w(String msg) {
        FIRST_LEVEL_HANDLER.w(mTag, msg);
    }

    public void w(String msg, Throwable e) {
        FIRST_LEVEL_HANDLER.w(mTag, msg, e);
    }

    public void e(String msg) {
        FIRST_LEVEL_HANDLER.e(mTag, msg);
    }

    public void e(String msg, Throwable e) {
        FIRST_LEVEL_HANDLER.e(mTag, msg, e);
    }

    public static void commit() {
        FIRST_LEVEL_HANDLER.commit();
    }

    /**
     * Each call creates a new MailExceptionHandler and hands it the previous default handler.
     */
    public static Thread.UncaughtExceptionHandler createUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        return new MailExceptionHandler(defaultHandler);
    }

    public static void setHandlers(List<LogHandler> handlers) {
        FIRST_LEVEL_HANDLER.setHandlers(handlers);
    }

    /**
     * Each constant maps to a FilteringStrategy taken from FilteringStrategies, and
     * setConstraintMode installs it on the shared handler.
     */
    public enum ConstraintsMode {
        NON_MODIFY {
            @Override
            FilteringStrategy<Event> getStrategy() {
                return FilteringStrategies.getNonModifyingFilteringStrategy();
            }
        }, FILTER {
            @Override
            FilteringStrategy<Event> getStrategy() {
                return FilteringStrategies.getFilterSensitiveDataStrategy();
            }
        }, FATAL {
            @Override
            FilteringStrategy<Event> getStrategy() {
                return FilteringStrategies.getFatalSensitiveDataStrategy();
            }
        };

        abstract FilteringStrategy<Event> getStrategy();
    }

    /**
     * Задает набор констрейнтов в соответствии с выбранным режимом
     *
     * @param mode режим констрейнтов
     */
    public static void setConstraintMode(ConstraintsMode mode) {
        FIRST_LEVEL_HANDLER.setFilterStrategy(mode.getStrategy());
    }

    /**
     * Добавляет констрейнт в текущую стратегию фильтрации логов
     */
    public static void addConstraint(FilteringStrategy.Constraint constraint) {
        // Acts on the strategy object the handler holds at the moment of the call, so constraints
        // should be added after the mode has been chosen.
        FIRST_LEVEL_HANDLER.getFilteringStrategy().addConstraint(constraint);
    }

    /**
     * Констрейнты текущей стратегии фильтрации.
     */
    public static Collection<FilteringStrategy.Constraint> getConstraints() {
        return FIRST_LEVEL_HANDLER.getFilteringStrategy().getConstraints();
    }

    /**
     * Reads the annotation only through the given class and adds no instance suffix, so every
     * logger made for one class gets the same tag; for example, logTag BaseNotificationCleaner
     * with logCategory DB gives "[DB] BaseNotificationCleaner".
     */
    public static Log getLog(Class<?> clazz) {
        LogConfig logConfig = clazz.getAnnotation(LogConfig.class);
        return new Log(getTagString(logConfig == null ? DBG_TAG_DEFAULT : logConfig.logTag(),
                logConfig == null ? "" : logConfig.logCategory(), null));
    }

    /**
     * Appends the identity hash so that log lines from different instances can be told apart, as
     * in "[DB] BaseNotificationCleaner@12345"; obj must not be null, because getClass is called on
     * it.
     */
    public static Log getLog(Object obj) {
        LogConfig logConfig = findLogData(obj);
        return new Log(getTagString(logConfig == null ? DBG_TAG_DEFAULT : logConfig.logTag(),
                logConfig == null ? "" : logConfig.logCategory(), String.valueOf(System.identityHashCode(obj))));
    }

    /**
     * Walks from the runtime class up to, but not including, Object; the first annotated class
     * wins, so a subclass annotation overrides a superclass one, and null means no class in the
     * chain is annotated.
     */
    private static LogConfig findLogData(Object obj) {
        Class<?> clazz = obj.getClass();
        for (; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            LogConfig logData = clazz.getAnnotation(LogConfig.class);
            if (logData != null) {
                return logData;
            }
        }
        return null;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a missing category drops the "[...] " prefix
     * and missing info drops the "@..." suffix; tag "T" with category "C" and info "7" gives "[C]
     * T@7".
     */
    private static String getTagString(String logTag, String logCategory, String additionalInfo) {

        StringBuilder stringBuilder = new StringBuilder();

        if (!TextUtils.isEmpty(logCategory)) {
            stringBuilder.append("[").append(logCategory).append("] ");
        }
        stringBuilder.append(logTag);

        if (!TextUtils.isEmpty(additionalInfo)) {
            stringBuilder.append("@").append(additionalInfo);
        }
        return stringBuilder.toString();
    }

}
