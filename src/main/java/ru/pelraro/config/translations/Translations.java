package ru.pelraro.config.translations;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;

import ru.pelraro.mailbox.content.StringResEntry;

/**
 * Translated strings and, when they came from the server, the JSON they were read from, which is
 * what gets saved to disk.
 */
public class Translations {

    private final Collection<StringResEntry> mStrings;
    @Nullable
    private final String mJson;

    public Translations(@NonNull Collection<StringResEntry> strings, @Nullable String json) {
        mStrings = Collections.unmodifiableCollection(strings);
        mJson = json;
    }

    @NonNull
    public Collection<StringResEntry> getStrings() {
        return mStrings;
    }

    @Nullable
    public String getJson() {
        return mJson;
    }
}
