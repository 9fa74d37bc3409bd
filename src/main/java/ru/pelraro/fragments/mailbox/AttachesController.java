package ru.pelraro.fragments.mailbox;

import java.util.Collection;

import ru.pelraro.mailbox.content.Attach;

/**
 * Shows the attachments of a message.
 */
public class AttachesController {

    /**
     * Where the controller takes the attachments it shows from.
     */
    public interface AttachProvider {

        Collection<Attach> getAttaches();
    }
}
