/*
 * Holds four groups of conditions keyed by field, namely AND and OR groups of selectors and
 * AND-NOT and OR-NOT groups of plain values, plus an order comparator, an offset and a limit.
 * Builder collects them in mutable insertion-ordered maps, and build copies every map and set into
 * unmodifiable ones, so later calls on the builder never change a built query. toBuilder goes the
 * other way, copying the conditions into a fresh builder so a variant can be made from an existing
 * query. Plain values given to and or or are wrapped in Equals, whose value equality lets a set
 * hold one condition per value.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable query over indexed fields, made with {@link Builder}.
 */
public class IndexQuery implements Query<IndexField<?, ?>> {

    /**
     * Unmodifiable copies that keep the builder's insertion order of fields and of selectors
     * within a field.
     */
    private final Map<IndexField<?, ?>, Set<IndexSelector<?>>> mAndParams;
    private final Map<IndexField<?, ?>, Set<IndexSelector<?>>> mOrParams;
    /**
     * The NOT groups keep raw values rather than selectors.
     */
    private final Map<IndexField<?, ?>, Set<Object>> mAndNotParams;
    private final Map<IndexField<?, ?>, Set<Object>> mOrNotParams;
    /**
     * Null when the builder never set an order.
     */
    private final Comparator<?> mOrderBy;
    /**
     * Both stay 0 when the builder never set them; MailThreadRepresentationCache reads a limit of
     * 0 as no limit.
     */
    private final int mOffset;
    private final int mLimit;

    private IndexQuery(Builder builder) {
        mAndParams = copySelectors(builder.mAndParams);
        mOrParams = copySelectors(builder.mOrParams);
        mAndNotParams = copyValues(builder.mAndNotParams);
        mOrNotParams = copyValues(builder.mOrNotParams);
        mOrderBy = builder.mOrderBy;
        mOffset = builder.mOffset;
        mLimit = builder.mLimit;
    }

    @Override
    public Map<IndexField<?, ?>, Set<IndexSelector<?>>> getAndParams() {
        return mAndParams;
    }

    @Override
    public Map<IndexField<?, ?>, Set<IndexSelector<?>>> getOrParams() {
        return mOrParams;
    }

    @Override
    public Map<IndexField<?, ?>, Set<Object>> getAndNotParams() {
        return mAndNotParams;
    }

    @Override
    public Map<IndexField<?, ?>, Set<Object>> getOrNotParams() {
        return mOrNotParams;
    }

    @Override
    public Comparator<?> getOrderByParams() {
        return mOrderBy;
    }

    @Override
    public int getOffset() {
        return mOffset;
    }

    @Override
    public int getLimit() {
        return mLimit;
    }

    /**
     * A builder holding this query's conditions, to add more to a copy.
     */
    public Builder toBuilder() {
        Builder builder = new Builder();
        for (Map.Entry<IndexField<?, ?>, Set<IndexSelector<?>>> entry : mAndParams.entrySet()) {
            // Going through selectors and values gives each field a fresh mutable set, so adding
            // to the new builder cannot reach this query's unmodifiable sets.
            builder.selectors(builder.mAndParams, entry.getKey()).addAll(entry.getValue());
        }
        for (Map.Entry<IndexField<?, ?>, Set<IndexSelector<?>>> entry : mOrParams.entrySet()) {
            builder.selectors(builder.mOrParams, entry.getKey()).addAll(entry.getValue());
        }
        for (Map.Entry<IndexField<?, ?>, Set<Object>> entry : mAndNotParams.entrySet()) {
            builder.values(builder.mAndNotParams, entry.getKey()).addAll(entry.getValue());
        }
        for (Map.Entry<IndexField<?, ?>, Set<Object>> entry : mOrNotParams.entrySet()) {
            builder.values(builder.mOrNotParams, entry.getKey()).addAll(entry.getValue());
        }
        // The comparator is shared by reference, not copied.
        builder.mOrderBy = mOrderBy;
        builder.mOffset = mOffset;
        builder.mLimit = mLimit;
        return builder;
    }

    @Override
    public String toString() {
        // The and and or groups print only their field names, since Equals has no toString of its
        // own; the NOT groups print their values.
        return "IndexQuery{and=" + mAndParams.keySet() + ", or=" + mOrParams.keySet() + ", andNot=" + mAndNotParams
                + ", orNot=" + mOrNotParams + ", offset=" + mOffset + ", limit=" + mLimit + "}";
    }

    private static Map<IndexField<?, ?>, Set<IndexSelector<?>>> copySelectors(Map<IndexField<?, ?>, Set<IndexSelector<?>>> source) {
        Map<IndexField<?, ?>, Set<IndexSelector<?>>> copy = new LinkedHashMap<>();
        for (Map.Entry<IndexField<?, ?>, Set<IndexSelector<?>>> entry : source.entrySet()) {
            // Copying into a new LinkedHashSet keeps order and detaches the set from the builder;
            // wrapping both levels stops anyone adding fields or conditions after build.
            copy.put(entry.getKey(), Collections.unmodifiableSet(new LinkedHashSet<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(copy);
    }

    private static Map<IndexField<?, ?>, Set<Object>> copyValues(Map<IndexField<?, ?>, Set<Object>> source) {
        Map<IndexField<?, ?>, Set<Object>> copy = new LinkedHashMap<>();
        for (Map.Entry<IndexField<?, ?>, Set<Object>> entry : source.entrySet()) {
            copy.put(entry.getKey(), Collections.unmodifiableSet(new LinkedHashSet<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(copy);
    }

    public static class Builder {

        private final Map<IndexField<?, ?>, Set<IndexSelector<?>>> mAndParams = new LinkedHashMap<>();
        private final Map<IndexField<?, ?>, Set<IndexSelector<?>>> mOrParams = new LinkedHashMap<>();
        private final Map<IndexField<?, ?>, Set<Object>> mAndNotParams = new LinkedHashMap<>();
        private final Map<IndexField<?, ?>, Set<Object>> mOrNotParams = new LinkedHashMap<>();
        private Comparator<?> mOrderBy;
        private int mOffset;
        private int mLimit;

        public Builder() {
        }

        /**
         * Starts with one "and" condition: field equals value.
         */
        public Builder(IndexField<?, ?> field, Object value) {
            // Same as calling and(field, value) on an empty builder.
            and(field, value);
        }

        public Builder and(IndexField<?, ?> field, Object value) {
            // Adding the same field and value twice leaves one condition, because Equals compares
            // by value; and(FOLDER, 5L) twice gives FOLDER mapped to one Equals(5L).
            selectors(mAndParams, field).add(new Equals(value));
            return this;
        }

        public Builder and(IndexField<?, ?> field, IndexSelector<?> selector) {
            // A selector passed directly is deduplicated only if its own equals says two are the
            // same.
            selectors(mAndParams, field).add(selector);
            return this;
        }

        public Builder or(IndexField<?, ?> field, Object value) {
            selectors(mOrParams, field).add(new Equals(value));
            return this;
        }

        public Builder or(IndexField<?, ?> field, IndexSelector<?> selector) {
            selectors(mOrParams, field).add(selector);
            return this;
        }

        public Builder andNot(IndexField<?, ?> field, Object value) {
            // Values are kept in a set, so repeating one has no effect.
            values(mAndNotParams, field).add(value);
            return this;
        }

        public Builder orNot(IndexField<?, ?> field, Object value) {
            values(mOrNotParams, field).add(value);
            return this;
        }

        public Builder orderBy(Comparator<?> comparator) {
            mOrderBy = comparator;
            return this;
        }

        public Builder offset(int offset) {
            // There is no range check here; a negative offset or limit is stored as given and left
            // to the code that runs the query.
            mOffset = offset;
            return this;
        }

        public Builder limit(int limit) {
            mLimit = limit;
            return this;
        }

        public IndexQuery build() {
            return new IndexQuery(this);
        }

        /**
         * Creates the field's set on first use, so a field appears in the map only once it has a
         * condition.
         */
        private Set<IndexSelector<?>> selectors(Map<IndexField<?, ?>, Set<IndexSelector<?>>> params, IndexField<?, ?> field) {
            Set<IndexSelector<?>> selectors = params.get(field);
            if (selectors == null) {
                selectors = new LinkedHashSet<>();
                params.put(field, selectors);
            }
            return selectors;
        }

        private Set<Object> values(Map<IndexField<?, ?>, Set<Object>> params, IndexField<?, ?> field) {
            Set<Object> values = params.get(field);
            if (values == null) {
                values = new LinkedHashSet<>();
                params.put(field, values);
            }
            return values;
        }
    }

    /**
     * Selects what the index matches for one value.
     */
    private static class Equals implements IndexSelector<Object> {

        private final Object mValue;

        Equals(Object value) {
            mValue = value;
        }

        @Override
        public <T> Collection<? extends List<T>> select(Index<Object, T> index) {
            // The match depends on the index: a HashMapIndex gives the one key's list, an
            // EqualsAndGreaterIndex gives that key and every greater one.
            return index.select(mValue);
        }

        @Override
        public boolean equals(Object o) {
            // Two Equals of null are equal, so and(field, null) twice also keeps one condition.
            return o instanceof Equals && (mValue == null ? ((Equals) o).mValue == null : mValue.equals(((Equals) o).mValue));
        }

        @Override
        public int hashCode() {
            // Matches equals, as the LinkedHashSet in the builder needs.
            return mValue == null ? 0 : mValue.hashCode();
        }
    }
}
