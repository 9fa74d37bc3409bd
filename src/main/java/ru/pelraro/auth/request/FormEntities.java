package ru.pelraro.auth.request;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Request bodies of form posts.
 */
public final class FormEntities {

    private FormEntities() {
    }

    /**
     * An application/x-www-form-urlencoded body of the pairs in the given charset.
     */
    public static class UrlEncodedFormEntity extends org.apache.http.client.entity.UrlEncodedFormEntity {
        public UrlEncodedFormEntity(List<? extends NameValuePair> params, String charset) throws UnsupportedEncodingException {
            super(params, charset);
        }
    }
}
