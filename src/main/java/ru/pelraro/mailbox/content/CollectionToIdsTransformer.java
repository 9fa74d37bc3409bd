package ru.pelraro.mailbox.content;

import org.apache.commons.collections4.Transformer;

/**
 * Maps a profile to its id, the login, e.g. for collecting ids of a profile list.
 */
public class CollectionToIdsTransformer implements Transformer<MailboxProfile, String> {

    @Override
    public String transform(MailboxProfile profile) {
        return profile.getLogin();
    }
}
