package ru.pelraro.mailbox.cmd;

import java.io.IOException;
import java.io.InputStream;

/**
 * Something whose content can be read as an {@link InputStream}.
 */
public interface InputStreamProvider {

    /**
     * A stream over the content; the caller closes it.
     */
    InputStream toInputStream() throws IOException;
}
