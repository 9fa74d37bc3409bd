/*
 * Works through three calls in order. parse checks that the "stickers" array exists and keeps the
 * document. prepare keeps only the object entries and replaces the kept document with one that
 * holds just that array. collect reads sticker settings from whatever document is kept. Calling
 * prepare before parse throws JSONException, since the initial empty object has no "stickers" key.
 */
package ru.pelraro.mailapp;

import android.support.annotation.NonNull;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the "stickers" array of a configuration document into sticker set settings. Entries that
 * are not objects are reported to the error reporter and left out.
 */
public class StickerSetParser {

    private static final String KEY_STICKERS = "stickers";

    private final LoginCallback mErrorReporter;
    private JSONObject mJson = new JSONObject();

    public StickerSetParser(@NonNull LoginCallback errorReporter) {
        mErrorReporter = errorReporter;
    }

    public StickerSetParser parse(@NonNull JSONObject json) throws RequiredFieldException {
        if (json.optJSONArray(KEY_STICKERS) == null) {
            throw new RequiredFieldException(KEY_STICKERS);
        }
        mJson = json;
        return this;
    }

    public StickerSetParser prepare() throws JSONException {
        JSONArray stickers = mJson.getJSONArray(KEY_STICKERS);
        JSONArray prepared = new JSONArray();
        for (int i = 0; i < stickers.length(); i++) {
            Object item = stickers.opt(i);
            if (item instanceof JSONObject) {
                prepared.put(item);
            } else {
                // The index names the entry's place in the original array, so with stickers [obj,
                // 5, obj] the report says stickers[1].
                mErrorReporter.onResult(KEY_STICKERS + "[" + i + "]", "unexpected value: " + item, "entry skipped");
            }
        }
        mJson = new JSONObject().put(KEY_STICKERS, prepared);
        return this;
    }

    public List<AppSettings.AppSettingsSections.StickerSetSettings> collect() {
        return new AppSettings.AppSettingsSections(mJson).getStickers();
    }
}
