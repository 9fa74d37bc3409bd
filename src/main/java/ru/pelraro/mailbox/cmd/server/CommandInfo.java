package ru.pelraro.mailbox.cmd.server;

import android.support.annotation.StringRes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CommandInfo {
    /**
     * Name under which the command is identified.
     */
    String name();

    /**
     * A value of 0 means no resource is given.
     */
    @StringRes
    int schemeResId() default 0;
    @StringRes
    int hostResId() default 0;
    String defaultPath() default "";
    String defaultQuery() default "";

    /**
     * Host used when scheme and host above are not both given (AsyncTaskCommand), and the
     * connection flags of the host provider.
     */
    @StringRes
    int fallbackSchemeResId() default 0;
    @StringRes
    int fallbackHostResId() default 0;
    boolean secure() default true;
    boolean production() default true;
    boolean sandbox() default false;

    boolean requiresAuth() default true;
    boolean requiresSession() default true;
    boolean requiresPlatformParams() default true;
}
