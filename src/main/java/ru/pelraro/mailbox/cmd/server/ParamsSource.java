package ru.pelraro.mailbox.cmd.server;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A param value that gives its own name/value pairs.
 */
public interface ParamsSource {
    List<NameValuePair> createParams();
}
