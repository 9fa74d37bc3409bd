package ru.pelraro.flexsettings.field;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One node of a settings schema: a named field of a JSON type. An object field with a child named
 * "" is a map: every key takes that child's form. An array name may carry a note on its element
 * type after " | ", which is not part of the name.
 */
public abstract class FlexField {

    private final String mName;
    @Nullable
    private Object mValue;

    FlexField(String name) {
        int note = name.indexOf(" | ");
        mName = note >= 0 ? name.substring(0, note).trim() : name;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    /**
     * The current JSON value of the field, null while unset.
     */
    @Nullable
    public Object getValue() {
        return mValue;
    }

    /**
     * Takes the value only if it has the type of this field; tells whether it did.
     */
    public boolean setValue(@Nullable Object value) {
        if (value != null && !accepts(value)) {
            return false;
        }
        mValue = value;
        return true;
    }

    /**
     * Whether a JSON value has the type of this field.
     */
    public abstract boolean accepts(@Nullable Object value);

    @NonNull
    public ObjectField asObject() {
        if (!(this instanceof ObjectField)) {
            throw new IllegalStateException(mName + " is not an object field");
        }
        return (ObjectField) this;
    }

    public static ObjectField object(String name, FlexField... children) {
        return new ObjectField(name, children);
    }

    public static FlexField array(String name) {
        return new TypedField(name, JSONArray.class);
    }

    public static FlexField bool(String name) {
        return new TypedField(name, Boolean.class);
    }

    public static FlexField integer(String name) {
        return new TypedField(name, Integer.class);
    }

    public static FlexField longNumber(String name) {
        return new TypedField(name, Long.class);
    }

    public static FlexField string(String name) {
        return new TypedField(name, String.class);
    }

    private static class TypedField extends FlexField {
        private final Class<?> mType;

        TypedField(String name, Class<?> type) {
            super(name);
            mType = type;
        }

        @Override
        public boolean accepts(@Nullable Object value) {
            if (mType == Long.class) {
                return value instanceof Integer || value instanceof Long;
            }
            return mType.isInstance(value);
        }
    }

    public static class ObjectField extends FlexField {
        private final List<FlexField> mChildren;

        ObjectField(String name, FlexField... children) {
            super(name);
            mChildren = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(children)));
        }

        @NonNull
        public List<FlexField> getChildren() {
            return mChildren;
        }

        /**
         * The child of that name, else the "" child of a map, else null.
         */
        @Nullable
        public FlexField getChild(String name) {
            FlexField anyKey = null;
            for (FlexField child : mChildren) {
                if (child.getName().equals(name)) {
                    return child;
                }
                if (child.getName().isEmpty()) {
                    anyKey = child;
                }
            }
            return anyKey;
        }

        @Override
        public boolean accepts(@Nullable Object value) {
            return value instanceof JSONObject;
        }
    }
}
