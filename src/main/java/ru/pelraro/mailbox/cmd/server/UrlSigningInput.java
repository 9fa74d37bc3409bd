/*
 * Builds the sign key for HostProvider from a URL given at construction. It sorts the URL's query
 * pairs by name, joins them as name=value with no separator, hashes the UTF-8 bytes with MD5 and
 * returns the digest as 32 lowercase hex digits.
 */
package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The sign key of a URL: md5 of its query pairs sorted by name, written "name=value" one after
 * the other.
 */
public class UrlSigningInput implements HostProvider.SignKeyProvider {

    private final Uri mUrl;

    public UrlSigningInput(Uri url) {
        mUrl = url;
    }

    public List<NameValuePair> getQueryParams(Uri url) {
        List<NameValuePair> result = new ArrayList<>();
        // Each value of a repeated name becomes its own pair: a=1&a=2 gives two pairs.
        for (String name : url.getQueryParameterNames()) {
            for (String value : url.getQueryParameters(name)) {
                result.add(new ParamNameValuePair(name, value));
            }
        }
        return result;
    }

    @Override
    public String getSignKey() {
        List<NameValuePair> params = new ArrayList<>(getQueryParams(mUrl));
        // Collections.sort is stable, so pairs sharing a name keep their URL order. Values play no
        // part in the ordering.
        Collections.sort(params, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair a, NameValuePair b) {
                return a.getName().compareTo(b.getName());
            }
        });
        StringBuilder input = new StringBuilder();
        for (NameValuePair pair : params) {
            // Pairs are concatenated with nothing between them: a=1 and b=2 give "a=1b=2".
            input.append(pair.getName()).append('=').append(pair.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.toString().getBytes(Charset.forName("UTF-8")));
            // BigInteger(1, ...) reads the digest as positive, and %032x restores the leading
            // zeros it would drop, so the key always has 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this checked exception is rethrown
            // unchecked rather than handled.
            throw new IllegalStateException(e);
        }
    }
}
