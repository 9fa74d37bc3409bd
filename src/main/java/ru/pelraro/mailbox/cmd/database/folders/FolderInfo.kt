/*
 * Pairs a folder id with its last update time and the last message id known from the server.
 */
package ru.pelraro.mailbox.cmd.database.folders

data class FolderInfo(val folderId: Long, val lastUpdateTime: Long, val serverLastMessageId: String)
