package ru.pelraro.utils.streams;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

/**
 * A string as a stream of its bytes in the given charset.
 */
public class CharsetStringBody extends ByteArrayInputStream {

    public CharsetStringBody(String text, Charset charset) {
        super(text == null ? new byte[0] : text.getBytes(charset));
    }
}
