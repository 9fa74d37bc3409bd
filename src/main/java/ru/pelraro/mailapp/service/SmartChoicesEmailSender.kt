/*
 * Loads a stored message by id and replies to it with the given text by queueing a new message for
 * sending. runCommand runs GetMailMessageCommand on the arbiter's executors, and
 * CompletionListener gets the result on the main thread. An OK result is turned into persist
 * params by createPersistParams and buildBodyHtml, then passed to
 * DataManager.addMessageToQueueForSending with this object as the callback. handle then gets the
 * queueing outcome and, on success, starts SendMailService with the persisted params. A failed
 * load is logged and shown as a long toast, while cancellation is ignored.
 */
package ru.pelraro.mailapp.service

import android.content.Context
import android.widget.Toast
import com.my.mail.R
import ru.pelraro.fragments.mailbox.newmail.FilledMailFragment
import ru.pelraro.fragments.mailbox.newmail.HtmlBodyFactory
import ru.pelraro.mailapp.service.sendmessage.SendMailService
import ru.pelraro.mailbox.arbiter.ArbiterProvider
import ru.pelraro.mailbox.cmd.CommandExecutors
import ru.pelraro.mailbox.cmd.CommandFuture
import ru.pelraro.mailbox.cmd.GetMailMessageCommand
import ru.pelraro.mailbox.cmd.ThreadSchedulers
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType
import ru.pelraro.mailbox.cmd.server.CommandStatus
import ru.pelraro.mailbox.cmd.server.RequestInitiator
import ru.pelraro.mailbox.content.DataManager
import ru.pelraro.mailbox.content.MailItemTransactionCategory
import ru.pelraro.mailbox.content.MailMessageContent
import ru.pelraro.mailbox.content.MailboxProfile
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl
import ru.pelraro.mailbox.content.impl.BaseMailboxContext
import ru.pelraro.util.FallbackString
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.Log
import ru.pelraro.util.log.LogConfig

@LogConfig(logLevel = Level.D, logTag = "SmartChoicesEmailSender")
class SmartChoicesEmailSender(
    val context: Context,
    private val dataManager: DataManager,
    private val account: String,
    private val msgId: String,
    private val reply: String,
) : DataManager.Callback<DataManager.SendMessageListener> {

    companion object {
        private val log = Log.getLog(SmartChoicesEmailSender::class.java)
    }

    /**
     * One factory builds the HTML body and the attach info, and its name is also stored in the
     * params as htmlBodyFactory, so the recorded factory always matches the one that produced the
     * body.
     */
    private val bodyFactory = HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REPLY

    /**
     * The observer is attached only when execute returns a future; if it returns null, nothing is
     * loaded or reported.
     */
    fun runCommand() {
        createLoadCommand()?.observe(ThreadSchedulers.mainThread(), CompletionListener())
    }

    /**
     * The arbiter must be a CommandExecutors, or the cast throws before the command runs.
     */
    private fun createLoadCommand(): CommandFuture<Any?>? =
        GetMailMessageCommand(context, BaseMailboxContext(MailboxProfile(account)), GetMailMessageCommand.MailContentParams(msgId, account), RequestInitiator.MANUAL)
                .execute(ArbiterProvider.getArbiter(context) as CommandExecutors)

    /**
     * On success the persisted params go to the sending service. Errors from queueing are
     * logged.
     */
    override fun handle(call: DataManager.Call<DataManager.SendMessageListener>) {
        call.call(object : DataManager.SendMessageListener {
            override fun onError() {
                log.e("Failed to queue reply message for sending", null)
            }
            override fun onSuccess(persistParams: SendMessagePersistParamsImpl) {
                // The application context is handed to the service so that starting the send is
                // not tied to the context this sender was built with.
                SendMailService.startSending(context.applicationContext, persistParams)
            }
        })
    }

    private inner class CompletionListener : CommandFuture.CommandObserver<Any?> {
        override fun onDone(result: Any?) {
            // Any result other than CommandStatus.OK goes to onError with a null exception, so
            // error statuses and thrown errors lead to the same log and toast.
            when (result) {
                is CommandStatus.OK<*> -> {
                    // The OK payload must be MailMessageContent, or the cast throws.
                    val content = result.data as MailMessageContent
                    createPersistParams(content)
                        .let { dataManager.addMessageToQueueForSending(it, this@SmartChoicesEmailSender) }
                }
                else -> onError(null)
            }

        }

        /**
         * A cancelled load queues nothing and shows no message.
         */
        override fun onCancelled() {
        }

        override fun onError(error: java.lang.Exception?) {
            log.e("Failed to get mail message content", error)
            Toast.makeText(context, R.string.failed_to_send_message_from_notification, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The reply goes from the account to the original message's replyTo address, with empty cc and
     * bcc. sendingModeMessageId links it to the message being answered.
     */
    private fun createPersistParams(content: MailMessageContent): SendMessagePersistParamsImpl {
        return SendMessagePersistParamsImpl.createInstance().apply {
            from = account
            to = content.replyTo
            login = account
            cc = ""
            bcc = ""
            // The subject is the original one read through FallbackString, with the localized
            // empty-subject text as its default.
            subject = FallbackString(content.subject).withDefault(context.getString(R.string.mailbox_mailmessage_empty_subject)).get()
            // The plain body is built once and reused as the source of the HTML body, so both
            // bodies carry the same reply text.
            val bodyPlain = FilledMailFragment.createBodyPlain(context, reply, account)
            messageBodyPlain = bodyPlain
            messageBodyHtml = buildBodyHtml(bodyPlain, content)
            sendDate = 0L
            htmlBodyFactory = bodyFactory.name
            transactionCategory = MailItemTransactionCategory.NO_CATEGORIES
            sendMessageType = SendMessageType.SMART_REPLY_CHOICE
            sendMessageReason = SendMessageReason.NEW_MAIL
            sendingModeMessageId = msgId
        }
    }

    /**
     * Renders the reply in the current device locale, with the original content and attach info
     * from the factory's header factory wrapped as AttachInfo.
     */
    private fun buildBodyHtml(bodyPlain: String, content: MailMessageContent): String {
        val attachMetadata = HtmlBodyFactory.AttachInfo.of(bodyFactory.headerFactory.createAttachInfo(context, content))
        return bodyFactory.getBodyHtml(context, HtmlBodyFactory.BodySource.of(bodyPlain), account, context.resources.configuration.locale, content,
            attachMetadata)
    }
}
