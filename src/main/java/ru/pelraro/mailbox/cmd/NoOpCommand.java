package ru.pelraro.mailbox.cmd;

/**
 * Declares no members.
 */
public class NoOpCommand {

}
