package ru.pelraro.utils;

/**
 * Creates a detachable from its parameters when none is kept for them yet.
 */
public interface DetachableFactory<P, D> {

    D create(P params);
}
