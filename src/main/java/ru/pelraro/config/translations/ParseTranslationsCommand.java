/*
 * Parses translations from a file read by the base command, using the general settings parser with
 * a no-op error reporter. Only the translation strings of the parsed settings are kept, mapped to
 * string resources. Malformed JSON or a RequiredFieldException gives null, and nothing is logged.
 */
package ru.pelraro.config.translations;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.config.NoOpConfigErrorReporter;
import ru.pelraro.config.dto.StringResMapper;
import ru.pelraro.mailapp.EmptySettingsConfig;
import ru.pelraro.mailapp.RequiredFieldException;
import ru.pelraro.mailapp.SettingsParser;
import ru.pelraro.mailbox.cmd.FileReadCommand;

public class ParseTranslationsCommand extends FileReadCommand<String, Translations> {

    public ParseTranslationsCommand(String path) {
        super(path);
    }

    @Override
    @Nullable
    protected Translations parseData(String data) {
        // Protected parse step called from the file-read hook.
        return parseTranslations(data);
    }

    @Nullable
    protected Translations parseTranslations(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            EmptySettingsConfig config = new SettingsParser(new NoOpConfigErrorReporter()).parse(jsonObject);
            Translations translations = new Translations(new StringResMapper()
                    .mapStringResources(config.getSettings().getTranslations().getStrings()), null);
            return translations;
        } catch (JSONException | RequiredFieldException e) {
            /* do nothing */
        }
        return null;
    }
}
