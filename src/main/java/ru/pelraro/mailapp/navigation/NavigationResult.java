package ru.pelraro.mailapp.navigation;

import android.support.annotation.NonNull;

import ru.pelraro.mailapp.navigation.launch.NavigationCommand;

/**
 * What a navigated url comes to: applied to the screen or context that asked for it.
 */
public interface NavigationResult {
    void apply(@NonNull NavigationCommand command);
}
