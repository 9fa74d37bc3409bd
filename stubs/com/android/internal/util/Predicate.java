// Stands in for com.android.internal.util.Predicate, a hidden Android platform interface that the
// SDK jars no longer carry.
package com.android.internal.util;

public interface Predicate<T> {

    boolean apply(T t);
}
