package ru.pelraro.mailbox.cmd.server;

import java.io.File;
import java.util.Collections;

import ru.pelraro.mailbox.cmd.DeleteFilesCommand;

/**
 * Removes the local picture file an avatar change was made from, once the upload is done.
 */
public class DeleteAccountConfirmResult extends DeleteFilesCommand {

    public DeleteAccountConfirmResult(String filePath) {
        super(Collections.singleton(new File(filePath)));
    }
}
