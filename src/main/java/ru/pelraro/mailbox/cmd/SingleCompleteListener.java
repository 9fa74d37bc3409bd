/*
 * Callback told of each child command's result, typed to that command.
 */
package ru.pelraro.mailbox.cmd;

public interface SingleCompleteListener {

	<T> void onSingleComplete(Command<?, T> command, T result);
}
