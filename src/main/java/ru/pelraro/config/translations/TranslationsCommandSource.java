/*
 * Pairs a load command that produces translations with a save command that reports success as a
 * Boolean.
 */
package ru.pelraro.config.translations;

import ru.pelraro.mailbox.cmd.Command;

public interface TranslationsCommandSource {

    Command<?, Translations> createLoadCommand();

    Command<?, Boolean> createSaveCommand(Translations translations);
}
