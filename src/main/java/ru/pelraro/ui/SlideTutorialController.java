package ru.pelraro.ui;

import ru.pelraro.fragments.tutorial.AvatarParams;

/**
 * Runs the avatar slide tutorial of the edit mode over the screen, placed at the given avatar.
 */
public interface SlideTutorialController {

    void show(AvatarParams params);

    void hide(AvatarParams params);

    /**
     * Brings back the slide tutorial that was on screen before a recreation.
     */
    void restore();
}
