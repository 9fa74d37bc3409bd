package ru.pelraro.utils.serialization;

import android.content.Intent;

import java.io.Serializable;
import java.net.URISyntaxException;

/**
 * An Intent kept as its intent: URI, so it can be serialized with a job. Extras of simple types
 * (strings, numbers, booleans) survive; two wrappers are equal when their URIs are.
 */
public class SerializableIntent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mUri;

    public SerializableIntent(Intent intent) {
        mUri = intent.toUri(Intent.URI_INTENT_SCHEME);
    }

    public Intent value() {
        try {
            return Intent.parseUri(mUri, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Broken intent uri " + mUri, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof SerializableIntent && mUri.equals(((SerializableIntent) o).mUri);
    }

    @Override
    public int hashCode() {
        return mUri.hashCode();
    }
}
