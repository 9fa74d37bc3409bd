/*
 * Sums the on-disk lengths of a set of files, running on the executor the selector returns for
 * "COMPUTATION"; onExecute just delegates to computeTotalSize.
 */
package ru.pelraro.mailbox.cmd.prefetch

import java.io.File

import ru.pelraro.mailbox.cmd.Command
import ru.pelraro.mailbox.cmd.CommandExecutor
import ru.pelraro.mailbox.cmd.CommandExecutors

class FileSizeCommand(params: Set<File>) : Command<Set<File>, Long>(params) {

    override fun onExecute(executorSelector: CommandExecutors): Long {
        return computeTotalSize(executorSelector)
    }

    override fun selectCodeExecutor(executorSelector: CommandExecutors): CommandExecutor {
        return executorSelector.getSingleCommandExecutor("COMPUTATION")
    }

    protected fun computeTotalSize(executorSelector: CommandExecutors): Long {
        // Files that do not exist are skipped and an empty set gives 0; files of 10 and 5 bytes
        // give 15.
        return params.asSequence().filter { it.exists() }.fold(0L) { total, file -> total + file.length() }
    }
}
