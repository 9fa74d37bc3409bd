package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.config.NoOpConfigErrorReporter;
import ru.pelraro.config.dto.StringResMapper;
import ru.pelraro.config.translations.Translations;
import ru.pelraro.mailapp.EmptySettingsConfig;
import ru.pelraro.mailapp.RequiredFieldException;
import ru.pelraro.mailapp.SettingsParser;

/**
 * A request for strings kept on the RB server: the answer has the form of the configuration, and
 * its translations become the result, with the answer text kept for saving.
 */
public abstract class BaseCommand<P> extends CommandStatusHelper<P, Translations> {

    public BaseCommand(Context context, P params) {
        super(context, params);
    }

    @Override
    protected Translations onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        String text = response.getText();
        try {
            EmptySettingsConfig config = new SettingsParser(new NoOpConfigErrorReporter()).parse(new JSONObject(text));
            return new Translations(new StringResMapper()
                    .mapStringResources(config.getSettings().getTranslations().getStrings()), text);
        } catch (JSONException | RequiredFieldException e) {
            throw new PostExecuteException(e);
        }
    }
}
