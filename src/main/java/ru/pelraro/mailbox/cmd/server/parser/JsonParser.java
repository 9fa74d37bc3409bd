package ru.pelraro.mailbox.cmd.server.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the JSON answer of a request into its result object.
 */
public abstract class JsonParser {

    public abstract Object parse(JSONObject jsonObject) throws JSONException;
}
