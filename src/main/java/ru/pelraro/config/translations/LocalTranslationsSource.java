/*
 * Loads and saves translations through one file named "trnsls" in the app storage root, so what a
 * save writes is what the next load reads. The path is fixed once, in the constructor.
 */
package ru.pelraro.config.translations;

import android.content.Context;

import java.io.File;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.mailbox.cmd.Command;

public class LocalTranslationsSource implements TranslationsCommandSource {

    private String filePath;

    public LocalTranslationsSource(Context context) {
        File directory = AttachStorageManager.from(context).getRootDir();
        filePath = directory.getAbsolutePath() + File.separator + "trnsls";
    }

    @Override
    public Command<?, Translations> createLoadCommand() {
        return new ParseTranslationsCommand(filePath);
    }

    @Override
    public Command<?, Boolean> createSaveCommand(Translations translations) {
        return new SaveTranslationsCommand(translations, filePath);
    }
}
