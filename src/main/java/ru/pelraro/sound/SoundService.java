package ru.pelraro.sound;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.Nullable;

/**
 * Plays the app's sounds through the system sound effects; the system plays them only while the
 * user has touch sounds on.
 */
public class SoundService {

    @Nullable
    private final AudioManager mAudioManager;

    private SoundService(Context context) {
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static SoundService from(Context context) {
        return new SoundService(context);
    }

    public static SoundService getInstance(Context context) {
        return from(context);
    }

    public void play(@Nullable Sound sound) {
        if (sound != null && mAudioManager != null) {
            mAudioManager.playSoundEffect(sound.getEffectType());
        }
    }
}
