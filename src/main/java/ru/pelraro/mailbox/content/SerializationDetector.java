package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * Put into a saved Bundle to tell whether the Bundle went through serialization: the transient
 * flag is lost then, so a deserialized copy reports true.
 */
public class SerializationDetector implements Serializable {

    private static final long serialVersionUID = -1424879355384567716L;

    private transient boolean mInMemory = true;

    public boolean wasSerialized() {
        return !mInMemory;
    }
}
