/*
 * Describes a command by a value and a CommandType class. One subclass wraps a given command with
 * a chosen or default type, and the other stands for itself with the default type.
 */
package ru.pelraro.mailbox.cmd;

public abstract class CommandDescriptor {
    public abstract Object getValue();
    public abstract Class<? extends CommandType> getCommandClass();

    public static class CommandInstanceDescriptor extends CommandDescriptor {
        private final Command<?,?> command;
        private final Class<? extends CommandType> commandClass;

        public CommandInstanceDescriptor(Command<?, ?> command) {
            this.command = command;
            // Without an explicit class this falls back to DefaultCommandType, the same type
            // DefaultCommandDescriptor reports.
            this.commandClass = DefaultCommandType.class;
        }

        public CommandInstanceDescriptor(Command<?, ?> command, Class<? extends CommandType> commandClass) {
            this.command = command;
            this.commandClass = commandClass;
        }
        @Override
        public Object getValue() {
            return command;
        }

        @Override
        public Class<? extends CommandType> getCommandClass() {
            return commandClass;
        }
    }

    public static class DefaultCommandDescriptor extends CommandDescriptor{
        @Override
        public Class<? extends CommandType> getCommandClass() {
            return DefaultCommandType.class;
        }

        @Override
        public Object getValue() {
            // Returns the descriptor itself, since it wraps no command.
            return this;
        }
    }
}
