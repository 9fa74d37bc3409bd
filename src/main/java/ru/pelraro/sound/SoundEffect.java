/*
 * Maps each app action to a system sound effect; each call returns a new Sound, which compares
 * equal to any other Sound holding the same AudioManager constant.
 */
package ru.pelraro.sound;

import android.media.AudioManager;

/**
 * The sounds of the app's actions.
 */
public final class SoundEffect {

    /**
     * No instances: only the static factories are used.
     */
    private SoundEffect() {
    }

    public static Sound move() {
        return new Sound(AudioManager.FX_KEYPRESS_RETURN);
    }

    public static Sound spam() {
        return new Sound(AudioManager.FX_KEYPRESS_DELETE);
    }

    public static Sound selection() {
        return new Sound(AudioManager.FX_KEYPRESS_STANDARD);
    }

    public static Sound click() {
        return new Sound(AudioManager.FX_KEY_CLICK);
    }
}
