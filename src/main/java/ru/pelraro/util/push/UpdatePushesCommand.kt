/*
 * Builds notification data for one profile's new-mail pushes as a chain of database commands run
 * inside a notifying command group. Construction starts the chain. Each step adds the next command
 * from the previous command's completion listener, so the steps run in order: group the deleted
 * pushes, load the profile's stored pushes, group those, then sort out pushes whose folder is
 * unknown. Pushes without a folder are dropped from the result and trigger a folder sync job
 * instead. The group reports OK at the end of the chain.
 */
package ru.pelraro.util.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import ru.pelraro.mailbox.cmd.NotifyingCommandGroup
import ru.pelraro.mailbox.cmd.database.QueryDaoSourceImpl
import ru.pelraro.mailbox.cmd.database.GetDataForPushesCommand
import ru.pelraro.mailbox.cmd.database.GetPushDbCommandInProfile
import ru.pelraro.mailbox.cmd.database.PushDbCommandBase
import ru.pelraro.mailbox.cmd.server.CommandStatus
import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.mailbox.content.MailBoxFolder
import ru.pelraro.mailbox.content.update.PushFolderSyncJob
import ru.pelraro.util.scheduling.JobDispatcher
import ru.pelraro.util.scheduling.JobParams
import ru.pelraro.utils.Locator

/**
 * The deleted pushes are passed on to the first command only and are not kept as a field.
 */
class UpdatePushesCommand(
    private val context: Context,
    private val profile: String,
    private val needSmartReplies: Boolean,
    deletedPushes: List<NewMailPush>
) : NotifyingCommandGroup() {

    /**
     * Stays uninitialized until the first command completes, so reading it earlier throws.
     */
    lateinit var deletedEntities: List<Entity.NotificationData>
        private set
    /**
     * Set after the stored pushes are grouped and then narrowed to entries with a known folder;
     * reading it before then throws.
     */
    lateinit var pushes: List<Entity.NotificationData>
        private set
    /**
     * Used to move the job scheduling onto the main looper from whatever thread the completion
     * listener runs on.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    init {
        startGroupingPushesToRemove(deletedPushes)
    }

    private fun startGroupingPushesToRemove(deletedPushes: List<NewMailPush>) {
        val params = GetDataForPushesCommand.GetDataForPushesParams(deletedPushes, profile, needSmartReplies)
        val command = GetDataForPushesCommand(context, params)
        addCommand(command, object : NotifyingCommandGroup.CompletionListener<GetDataForPushesCommand, AsyncDbHandler.CommonResponse<MailBoxFolder, Long>> {
            override fun onCommandComplete(result: NotifyingCommandGroup.GroupHandle?, command: GetDataForPushesCommand?, dbResult: AsyncDbHandler.CommonResponse<MailBoxFolder, Long>?) {
                // If the response is null or its obj is not a list, this becomes an empty list,
                // and the chain still continues.
                deletedEntities = (dbResult?.obj as? List<Entity.NotificationData>) ?: emptyList()
                loadActualPushesFromDb()
            }
        })
    }

    private fun loadActualPushesFromDb() {
        val loadActualPushesParams = PushDbCommandBase.ProfileParams(profile)
        addCommand(GetPushDbCommandInProfile<NewMailPush, String>(context, loadActualPushesParams, QueryDaoSourceImpl()), object : NotifyingCommandGroup.CompletionListener<GetPushDbCommandInProfile<NewMailPush, String>, AsyncDbHandler.CommonResponse<NewMailPush, String>> {
            override fun onCommandComplete(result: NotifyingCommandGroup.GroupHandle?, command: GetPushDbCommandInProfile<NewMailPush, String>?, dbResult: AsyncDbHandler.CommonResponse<NewMailPush, String>?) {
                val actualPushes = dbResult?.list
                // A null list still ends the group, with no pushes, rather than stopping the
                // chain.
                if (actualPushes != null) {
                    startGroupingActualPushes(actualPushes)
                } else {
                    pushes = emptyList()
                    refreshPushInFolders()
                }
            }
        })
    }

    private fun startGroupingActualPushes(filteredPushes: List<NewMailPush>) {
        val params = GetDataForPushesCommand.GetDataForPushesParams(filteredPushes, profile, needSmartReplies)
        val command = GetDataForPushesCommand(context, params)
        addCommand(command, object : NotifyingCommandGroup.CompletionListener<GetDataForPushesCommand, AsyncDbHandler.CommonResponse<MailBoxFolder, Long>> {
            override fun onCommandComplete(result: NotifyingCommandGroup.GroupHandle?, command: GetDataForPushesCommand?, dbResult: AsyncDbHandler.CommonResponse<MailBoxFolder, Long>?) {
                // A missing or non-list obj yields an empty list, which then reaches the folder
                // check with nothing to sync.
                pushes = (dbResult?.obj as? List<Entity.NotificationData>) ?: emptyList()
                refreshPushInFolders()
            }
        })
    }

    private fun refreshPushInFolders() {
        val allPushes = pushes
        // Only entries with a resolved folder are kept as the result; the full list is kept
        // locally to find the rest.
        pushes = allPushes.filter { it.folder != null }
        // Each entry without a folder becomes a folder and profile pair, and the set keeps equal
        // pairs from being scheduled twice.
        val foldersSyncRequired = allPushes.filter { it.folder == null }.map { PushFolderSyncJob.SyncEntry(it.push.folderId, it.push.profileId) }.toSet()
        if (foldersSyncRequired.isNotEmpty()) {
            // The job dispatcher is invoked on the main thread
            mainThreadHandler.post {
                val dispatcher = Locator.from(context).locate(JobDispatcher::class.java)
                // The job needs network, is persisted and replaces a current one.
                dispatcher.schedule(JobParams.Builder(PushFolderSyncJob(foldersSyncRequired)).setRequiresNetwork().setPersisted().setReplaceCurrent().build())
            }
        }
        // The OK result is set right after posting, without waiting for the sync job to be
        // scheduled or run.
        setResult(CommandStatus.OK<Any>())
    }
}
