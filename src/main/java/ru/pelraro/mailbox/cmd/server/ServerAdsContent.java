/*
 * Holds one server answer's ad contents and parameters as a read-only pair.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;

/**
 * The ads the server gave in one answer: the contents per place and the parameters (how long
 * they stay fresh).
 */
public class ServerAdsContent {

    private final Collection<AdvertisingContent> mAdvertisingContents;
    private final AdvertisingParameters mParameters;

    public ServerAdsContent(Collection<AdvertisingContent> advertisingContents, AdvertisingParameters parameters) {
        // The contents are copied into a new list and wrapped read-only. Later changes to the
        // caller's collection don't show here, and callers of the getter can't modify the list. A
        // null collection throws at the copy.
        mAdvertisingContents = Collections.unmodifiableList(new ArrayList<>(advertisingContents));
        mParameters = parameters;
    }

    public Collection<AdvertisingContent> getAdvertisingContents() {
        return mAdvertisingContents;
    }

    public AdvertisingParameters getParameters() {
        return mParameters;
    }

    @Override
    public String toString() {
        // Prints only the number of contents, not the contents themselves.
        return "ServerAdsContent{contents=" + mAdvertisingContents.size() + ", parameters=" + mParameters + "}";
    }
}
