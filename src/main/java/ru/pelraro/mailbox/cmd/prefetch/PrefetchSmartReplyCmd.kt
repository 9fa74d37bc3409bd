/*
 * Prefetches smart replies for recently pushed messages as a chain of sub-commands. The
 * constructor queues a database query for messages that lack smart replies. A non-empty result
 * queues a counter/time update plus one SmartRepliesRequestCommand per message id.
 * onExecuteCommand inspects each finished sub-command, counts successful requests in successCount,
 * and calls finish once no commands remain. finish then schedules a retry job or refreshes the
 * notification, and sets an OK result either way.
 */
package ru.pelraro.mailbox.cmd.prefetch

import android.content.Context

import ru.pelraro.analytics.Analytics
import ru.pelraro.analytics.AnalyticsAware
import ru.pelraro.analytics.AnalyticsTracker
import ru.pelraro.config.ConfigurationRepository
import ru.pelraro.mailbox.cmd.Command
import ru.pelraro.mailbox.cmd.CommandExecutors
import ru.pelraro.mailbox.cmd.database.GetAllMessagesWithoutSmartReplyCommand
import ru.pelraro.mailbox.cmd.database.UpdateNewMailPushCounterAndTimeCommand
import ru.pelraro.mailbox.cmd.server.CommandStatus
import ru.pelraro.mailbox.cmd.server.NetworkCommand
import ru.pelraro.mailbox.cmd.server.SmartRepliesRequestCommand
import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.mailbox.content.MailboxContext
import ru.pelraro.mailbox.content.update.PushSmartRepliesPrefetchJob
import ru.pelraro.util.push.NotificationHandler
import ru.pelraro.util.scheduling.JobDispatcher
import ru.pelraro.util.scheduling.JobParams
import ru.pelraro.utils.Locator
import ru.pelraro.utils.TimeUtils.TimeProvider

class PrefetchSmartReplyCmd(context: Context, mailboxContext: MailboxContext, timer: TimeProvider) : PrefetchCommand(context, mailboxContext) {
    /**
     * Captured once at construction; it is the base of the query cutoff and also the time passed
     * to the update command.
     */
    private val startTime: Long = timer.currentTimeMillis()
    /**
     * Set only after a non-empty query result; maps each message id to its push counter, which is
     * used for analytics buckets.
     */
    private var msgIdToIndex: Map<String, Int>? = null
    private var successCount: Int = 0

    init {
        val smartReplySettings =
                ConfigurationRepository.from(context).configuration.notificationSmartRepliesSettings
        // Looks back by the configured delay converted to milliseconds, so a 30 s delay gives
        // startTime minus 30000.
        val afterTime = startTime - smartReplySettings.requestDelaySeconds * 1000
        val smartReplyParams = GetAllMessagesWithoutSmartReplyCommand.GetAllMessagesWithoutSmartReplyParams(afterTime,
                smartReplySettings.requestAmountLimit, mailboxContext.profile.login)
        addCommand(GetAllMessagesWithoutSmartReplyCommand(context, smartReplyParams))
    }

    override fun <T : Any?> onExecuteCommand(command: Command<*, T>, executors: CommandExecutors): T {
        val response = super.onExecuteCommand(command, executors)
        // A failed database response matches neither branch, so no requests are queued and finish
        // runs with msgIdToIndex still null.
        when {
            command is GetAllMessagesWithoutSmartReplyCommand && (response as AsyncDbHandler.CommonResponse<*, *>).isSuccess ->
                handleResponse(response)
            command is SmartRepliesRequestCommand -> onSubCommandCompleted(command, response as CommandStatus<*>)
        }
        if (!hasMoreCommands()) finish()
        return response
    }

    private fun handleResponse(response: AsyncDbHandler.CommonResponse<*, *>) {
        val result = response.obj as List<PushWithSmartReplyData>
        if (result.isNotEmpty()) {
            // Duplicate ids collapse into one entry that keeps the last counter, so one request
            // and one request event go out per distinct id.
            val msgIds = result.map { it.msgId to it.counter }.toMap()
            addPrefetchCommands(msgIds.keys)
            msgIds.values.forEach { sendRequestAnalytics(context, it.bucketCount()) }
            msgIdToIndex = msgIds
        } else {
            // With nothing to prefetch the queue stays empty, so finish runs next and sets the
            // same OK result again.
            setResult(CommandStatus.OK<Any>())
        }
    }

    private fun finish() {
        msgIdToIndex?.run {
            // successCount grows only for requests whose status passes statusOK, so any failure
            // keeps it below the map size; 3 ids with 2 successes trigger a retry.
            if (size > successCount) {
                // some requests did not succeed, schedule another prefetch
                scheduleSmartReplyJob()
            } else {
                //refresh after all requests completed
                NotificationHandler.from(context).refreshNotification()
            }
        }
        // Set even when a retry was scheduled, so this command itself always reports OK.
        setResult(CommandStatus.OK<Any>())
    }

    private fun onSubCommandCompleted(command: SmartRepliesRequestCommand, status: CommandStatus<*>) {
        if (NetworkCommand.statusOK(status)) successCount++
        msgIdToIndex?.run {
            // getValue finds the id because every request command was built from this map's keys.
            sendResultAnalytics(context, getValue(command.msgId).bucketCount(), status.getStatusName())
        }
    }

    private fun addPrefetchCommands(msgIds: Iterable<String>) {
        val updateParams = UpdateNewMailPushCounterAndTimeCommand.UpdateCounterTimeParams(mailboxContext.profile.login,
                msgIds, startTime)
        // The counter/time update for all ids is added before the per-id request commands.
        addCommand(UpdateNewMailPushCounterAndTimeCommand(context, updateParams))
        msgIds.map { SmartRepliesRequestCommand(context, mailboxContext, it) }.forEach { addCommand(it) }
    }

    private fun scheduleSmartReplyJob() {
        val configuration = ConfigurationRepository.from(context).configuration
        val smartReplySettings = configuration.notificationSmartRepliesSettings
        val delaySeconds = smartReplySettings.requestDelaySeconds
        // Reschedules the prefetch job for this login after the configured delay, with the network
        // requirement and the replace-current flag set.
        Locator.from(context).locate(JobDispatcher::class.java).schedule(
                JobParams.Builder(PushSmartRepliesPrefetchJob(mailboxContext.profile.login))
                        .setDelay(delaySeconds)
                        .setRequiresNetwork()
                        .setReplaceCurrent()
                        .build())
    }

    @Analytics
    private fun sendRequestAnalytics(context: Context, count: String) {
        if (context is AnalyticsAware) return
        val data = LinkedHashMap<String, String>()
        data.put("count", count)
        AnalyticsTracker.from(context).logEvent("PrefetchSmartReplyRequest_Action", data)
    }

    @Analytics
    private fun sendResultAnalytics(context: Context,
                            count: String, status: String) {
        if (context is AnalyticsAware) return
        val data = LinkedHashMap<String, String>()
        data.put("count", count)
        data.put("status", status)
        AnalyticsTracker.from(context).logEvent("PrefetchSmartReplyRequest_Result", data)
    }

    /**
     * Buckets counters for analytics: 0 or less gives "0", 51 gives "Over50", and 7 stays "7".
     */
    private fun Int.bucketCount(): String =
            when {
                this <= 0 -> "0"
                this > 50 -> "Over50"
                else -> toString()
            }

    /**
     * Reports a status by the simple name of its runtime class.
     */
    private fun CommandStatus<*>.getStatusName() = javaClass.simpleName

    /**
     * Row shape cast from the database query result: a message id and its push counter.
     */
    data class PushWithSmartReplyData(val msgId: String, val counter: Int)

}
