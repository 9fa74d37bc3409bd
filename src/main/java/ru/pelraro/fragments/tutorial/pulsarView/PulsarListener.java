/*
 * Callback the pulsar renderer invokes each time it turns on or off.
 */
package ru.pelraro.fragments.tutorial.pulsarView;

public interface PulsarListener {
    void onPulse();
}
