package ru.pelraro.mailbox.content.cache;

import java.util.Collection;

import ru.pelraro.mailbox.content.StringResEntry;

/**
 * Puts downloaded string variants into the app resources; with overriding on, they also take the
 * place of the bundled strings.
 */
public class StringsMerger {

    private final MailResources mResources;
    private final boolean mOverriding;

    public StringsMerger(MailResources resources, boolean overriding) {
        mResources = resources;
        mOverriding = overriding;
    }

    public void mergeStrings(Collection<StringResEntry> strings) {
        if (mOverriding) {
            mResources.enableOverriding();
        }
        mResources.putStrings(strings);
    }
}
