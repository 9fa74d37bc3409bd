/*
 * Writes translations to a file as their JSON text, creating the target's parent directory first.
 */
package ru.pelraro.config.translations;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.WriteToDiskCommand;
import ru.pelraro.utils.FileUtils;

public class SaveTranslationsCommand extends WriteToDiskCommand<Translations> {

    public SaveTranslationsCommand(Translations data, String target) {
        super(target, data);
    }

    @Override
    @Nullable
    protected String serialize(Translations translations) {
        return translations.getJson();
    }

    @Override
    protected Boolean write(CommandExecutors executors) {
        try {
            // If creating the parent directory throws, the error is ignored, the base write is
            // still attempted, and its Boolean is returned as the result.
            FileUtils.ensureDirectory(new File(getParams().getPath()).getParentFile());
        } catch (IOException e) {
            /* do nothing */
        }
        return super.write(executors);
    }
}
