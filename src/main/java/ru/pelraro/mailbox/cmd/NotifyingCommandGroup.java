package ru.pelraro.mailbox.cmd;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A command group that tells a listener of each command it was given with one, right after that
 * command ends and before the next starts, so the listener can add follow-up commands.
 */
public class NotifyingCommandGroup extends CommandGroup {

    private final Map<Command<?, ?>, CompletionListener<?, ?>> mListeners = new IdentityHashMap<>();
    private final GroupHandle mHandle = new GroupHandle() {
    };

    public <C extends Command<?, ?>, R> void addCommand(C command, CompletionListener<C, R> listener) {
        synchronized (mListeners) {
            mListeners.put(command, listener);
        }
        addCommand(command);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        CompletionListener<Command<?, T>, T> listener;
        synchronized (mListeners) {
            listener = (CompletionListener<Command<?, T>, T>) mListeners.remove(command);
        }
        if (listener != null && !isCancelled()) {
            listener.onCommandComplete(mHandle, command, result);
        }
        return result;
    }

    /**
     * The group a completed command belonged to.
     */
    public interface GroupHandle {
    }

    public interface CompletionListener<C, R> {
        void onCommandComplete(GroupHandle group, C command, R result);
    }
}
