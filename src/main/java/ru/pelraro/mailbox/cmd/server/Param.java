/*
 * Defines a runtime-readable annotation for fields that describes how each field becomes request
 * parameters. It sets the parameter name, the HTTP method, whether the value comes from a named
 * getter, and which Type parser is used. Each Type constant turns a name and a value into a list
 * of NameValuePair items. COLLECTION tags each element with its position, so items that share a
 * name stay distinct. PARENT_OBJECT reuses COMPLEX_OBJECT and wraps its output as a single JSON
 * string.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Inherited
public @interface Param {

    /**
     * Type parser类型
     */
    Type type() default Type.STRING;

    /**
     * 是否通过{@link #getter()}指定的方法取值
     */
    boolean useGetter() default false;

    /**
     * 取值方法名，{@link #useGetter()} 为true时才起作用
     */
    String getter() default "";

    /**
     * 请求参数名称
     */
    String paramName() default "";

    /**
     * 请求方法，参见 {@link HttpMethod}
     */
    HttpMethod httpMethod() default HttpMethod.GET;

    /**
     * 字段值解析方式
     */
    enum Type {
        /**
         * Always yields exactly one pair; String.valueOf turns a null value into "null".
         */
        STRING {
            @Override
            public List<NameValuePair> parse(String name, Object value) {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new ParamNameValuePair(name, String.valueOf(value)));
                return nameValuePairs;
            }
        },
        /**
         * Handles arrays through reflection, so arrays of primitives also work. Any value that is
         * neither an array nor a Collection fails the cast with ClassCastException.
         */
        COLLECTION {
            @Override
            public List<NameValuePair> parse(String name, Object value) {
                if (value.getClass().isArray()) {
                    return parseArray(name, value);
                } else {
                    return parseCollection(name, (Collection<?>) value);
                }
            }

            // Gives each element its array position as the index. For example, name "a" with {x,
            // y} yields a=x at index 0 and a=y at index 1.
            private List<NameValuePair> parseArray(String name, Object value) {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                int length = Array.getLength(value);
                for (int i = 0; i < length; ++i) {
                    String string = String.valueOf(Array.get(value, i));
                    nameValuePairs.add(new ParamNameValuePair(name, string, i));
                }
                return nameValuePairs;
            }

            // Indexes follow the collection's iteration order, starting at 0.
            private List<NameValuePair> parseCollection(String name, Collection<?> value) {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                int i = 0;
                for (Object item : value) {
                    nameValuePairs.add(new ParamNameValuePair(name, String.valueOf(item), i++));
                }
                return nameValuePairs;
            }
        },
        /**
         * Ignores the name argument. Map entries become pairs named by their keys, a ParamsSource
         * adds its own params, and any other value yields an empty list.
         */
        COMPLEX_OBJECT {
            @Override
            List<NameValuePair> parse(String name, Object value) {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                if (value instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) value;
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        nameValuePairs.add(new ParamNameValuePair(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
                    }
                } else if (value instanceof ParamsSource) {
                    ParamsSource paramsSource = (ParamsSource) value;
                    nameValuePairs.addAll(paramsSource.createParams());
                }
                return nameValuePairs;
            }
        },
        /**
         * Packs the COMPLEX_OBJECT pairs into one JSON object sent under the name. For example,
         * name "p" with map {a=1} gives p={"a":"1"}. Repeated keys keep the last value, and a
         * JSONException drops the whole parameter.
         */
        PARENT_OBJECT {
            @Override
            List<NameValuePair> parse(String name, Object value) {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                JSONObject jsonObject = new JSONObject();
                try {
                    for (NameValuePair nameValuePair : COMPLEX_OBJECT.parse(name, value)) {
                        jsonObject.put(nameValuePair.getName(), nameValuePair.getValue());
                    }
                } catch (JSONException e) {
                    return nameValuePairs;
                }
                nameValuePairs.add(new ParamNameValuePair(name, jsonObject.toString()));
                return nameValuePairs;
            }
        };

        /**
         * Package-private, so only code in this package can run the parsers.
         */
        abstract List<NameValuePair> parse(String name, Object value);
    }
}
