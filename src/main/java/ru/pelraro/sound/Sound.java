package ru.pelraro.sound;

import java.io.Serializable;

/**
 * A short sound the app plays after an action (a move, a spam mark, a selection): one of the
 * system's sound effects ({@link android.media.AudioManager} FX_ constants).
 */
public class Sound implements Serializable {

    private static final long serialVersionUID = 4721032811564931071L;

    private final int mEffectType;

    public Sound(int effectType) {
        mEffectType = effectType;
    }

    public int getEffectType() {
        return mEffectType;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Sound && ((Sound) o).mEffectType == mEffectType;
    }

    @Override
    public int hashCode() {
        return mEffectType;
    }
}
