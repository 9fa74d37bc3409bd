/*
 * Pair of start and stop calls with no arguments or results.
 */
package ru.pelraro.fragments.adapter;

public interface Lifecycle {

    void start();
    void stop();

}
