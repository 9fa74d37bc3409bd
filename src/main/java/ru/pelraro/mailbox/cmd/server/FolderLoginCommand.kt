package ru.pelraro.mailbox.cmd.server

import ru.pelraro.mailbox.FolderLoginParams
import ru.pelraro.mailbox.content.MailboxContext

/**
 * What the folder login requests of both APIs share: params that carry the folder's login, and
 * the result that hands it back.
 */
interface FolderLoginCommand {

    abstract class Params(mailboxContext: MailboxContext) : ServerCommandParams(mailboxContext) {
        abstract val folderLogin: FolderLoginParams
    }

    class Result(val folderLogin: FolderLoginParams)
}
