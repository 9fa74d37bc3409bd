/*
 * Fetches translations from the server by wrapping a server command in a local command. The fetch
 * runs on the command-group executor, where it starts the server command and blocks until its
 * status arrives. Only an OK status yields translations, taken from the status data.
 */
package ru.pelraro.config.translations;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.RBTranslationsCommand;

public class RemoteTranslationsSource implements TranslationsCommandSource {

    private Context context;

    public RemoteTranslationsSource(Context context) {
        this.context = context;
    }

    @Override
    public Command<?, Translations> createLoadCommand() {
        return new FetchTranslationsCommand(context);
    }

    @Override
    public Command<?, Boolean> createSaveCommand(Translations translations) {
        throw new IllegalStateException("not implemented");
    }

    private static class FetchTranslationsCommand extends Command<Void, Translations> {
        private Context context;

        public FetchTranslationsCommand(Context context) {
            // The command needs no parameter, so the base command gets null.
            super(null);
            this.context = context;
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
            return executors.getCommandGroupExecutor();
        }

        @Nullable
        @Override
        protected Translations onExecute(CommandExecutors executors) {
            return fetch(executors);
        }

        @Nullable
        protected Translations fetch(CommandExecutors executors) {
            try {
                // get() has no timeout, so this thread waits until the server command completes or
                // fails.
                CommandStatus status = new RBTranslationsCommand(context).execute(executors).get();
                if (CommandStatusHelper.statusOK(status)) {
                    // The status carries its data as a general object, which is cast to
                    // Translations here.
                    return (Translations) status.getData();
                }
            } catch (InterruptedException | ExecutionException e) {
                /* do nothing */
            }
            // A non-OK status, an interruption or an execution failure all return null.
            return null;
        }
    }
}
