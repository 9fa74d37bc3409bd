/*
 * Each constant names one destination, and parse collects the pairs for it by reflection. It walks
 * the source's class chain up to Object and keeps the fields whose Param names this constant. It
 * reads each value directly or through a getter, then lets the param's type turn it into
 * name-value pairs. The static helpers are shortcuts for each destination.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Where a {@link Param} goes: the query, the form body, a header (set or added) or a "{name}"
 * path segment. The parse methods collect the params of one place from the annotated fields of an
 * object and of its superclasses, static fields included. A null value is left out.
 */
public enum HttpMethod {
    GET,
    POST,
    HEADER_SET,
    HEADER_ADD,
    URL_PATH;

    public static List<NameValuePair> parseGetParams(Object source) {
        return GET.parse(source);
    }

    public static List<NameValuePair> parsePostParams(Object source) {
        return POST.parse(source);
    }

    public static List<NameValuePair> parseHeadersSet(Object source) {
        return HEADER_SET.parse(source);
    }

    public static List<NameValuePair> parseHeadersAdd(Object source) {
        return HEADER_ADD.parse(source);
    }

    public static List<NameValuePair> parseUrlPathParams(Object source) {
        return URL_PATH.parse(source);
    }

    public List<NameValuePair> parse(Object source) {
        List<NameValuePair> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        // Subclass fields come before superclass fields. Within one class the order is whatever
        // getDeclaredFields returns, which the platform does not fix.
        for (Class<?> clazz = source.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                Param param = field.getAnnotation(Param.class);
                if (param == null || param.httpMethod() != this) {
                    continue;
                }
                Object value = readValue(source, field, param);
                if (value != null) {
                    // An empty paramName falls back to the Java field name, so an unnamed field
                    // mName is sent as "mName".
                    String name = param.paramName().isEmpty() ? field.getName() : param.paramName();
                    // The param's type decides how the value is written and may yield more than
                    // one pair, which is why addAll is used.
                    result.addAll(param.type().parse(name, value));
                }
            }
        }
        return result;
    }

    private static Object readValue(Object source, Field field, Param param) {
        try {
            // A getter is used when useGetter is set or a getter name is given, and it is called
            // on the source with no arguments.
            if (param.useGetter() || !param.getter().isEmpty()) {
                Method getter = findMethod(source.getClass(), param.getter());
                getter.setAccessible(true);
                return getter.invoke(source);
            }
            field.setAccessible(true);
            return field.get(source);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Any reflection failure, including a getter name that matches no method, becomes an
            // unchecked IllegalArgumentException that names the field and class.
            throw new IllegalArgumentException("Can't read param " + field.getName() + " of " + source.getClass().getName(), e);
        }
    }

    private static Method findMethod(Class<?> clazz, String name) throws NoSuchMethodException {
        // Private and superclass methods count too; the first no-argument method with that name,
        // searching from the most derived class up, wins.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == 0) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
