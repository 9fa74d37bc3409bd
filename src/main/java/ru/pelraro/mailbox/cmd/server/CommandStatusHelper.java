package ru.pelraro.mailbox.cmd.server;

/**
 * Tests on command results.
 */
public final class CommandStatusHelper {

    private CommandStatusHelper() {
    }

    /**
     * True for an OK status (NOT_MODIFIED included).
     */
    public static boolean statusOK(Object status) {
        return status instanceof CommandStatus.OK;
    }
}
