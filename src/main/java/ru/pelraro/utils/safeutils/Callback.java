package ru.pelraro.utils.safeutils;

/**
 * Turns a value of one type into a value of another.
 */
public interface Callback<F, T> {

    T call(F value);
}
