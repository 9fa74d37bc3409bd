/*
 * Handles a smart reply as a service event. When access is granted, it may mark the message, then
 * sends the reply through SmartChoicesEmailSender. Marking happens only if the
 * notificationSmartRepliesSettings in the configuration ask for it. Sending always happens. equals
 * and hashCode use only account, msgId and reply, so two events carrying the same reply to the
 * same message compare equal.
 */
package ru.pelraro.mailapp.service

import android.content.Context
import ru.pelraro.config.ConfigurationRepository
import ru.pelraro.mailbox.cmd.MarkOperation
import ru.pelraro.mailbox.content.AccessCallBackHolder
import ru.pelraro.mailbox.content.DataManager
import ru.pelraro.mailbox.content.EditorFactory
import ru.pelraro.mailbox.content.MailboxProfile
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.Log
import ru.pelraro.util.log.LogConfig

@LogConfig(logLevel = Level.D, logTag = "SmartReplyEvent")
class SmartReplyEvent(service: MailServiceImpl,
                      val context: Context,
                      val dataManager: DataManager,
                      val account: String,
                      val msgId: String,
                      val reply: String) : MailServiceImpl.BaseServiceEvent(service) {

    companion object {
        private val log = Log.getLog(SmartReplyEvent::class.java)
    }

    override fun access(holder: AccessCallBackHolder) {
        log.d("Access started in SmartReplyEvent")
        val notificationSmartRepliesSettings = ConfigurationRepository.from(context).configuration.notificationSmartRepliesSettings
        if (notificationSmartRepliesSettings.isShouldMarkRead) {
            // The mark edit covers only this message id, with an empty second list. It runs under
            // the account's profile and skips the access check for the common data manager's
            // current folder.
            EditorFactory.MailsEditorFactory(arrayOf(msgId), emptyList())
                    .edit(service.commonDataManager)
                    .withCustomProfile(MailboxProfile(account, null))
                    .withCompleteListener(this)
                    .withAccessCallBack(holder)
                    .withoutAccessCheck(service.commonDataManager.getCurrentFolderId())
                    .mark(MarkOperation.UNREAD_UNSET)
        }
        // sendReply runs as soon as the mark call returns; the send is not chained to the mark's
        // completion.
        sendReply()
        log.d("Access finished in SmartReplyEvent")
    }

    private fun sendReply() {
        SmartChoicesEmailSender(context, dataManager, account, msgId, reply).runCommand()
    }

    /**
     * context, dataManager and service are left out of the comparison, so equality depends only on
     * the reply's content and target.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }
        val reply1 = other as SmartReplyEvent
        if (account != reply1.account) {
            return false
        }
        if (msgId != reply1.msgId) {
            return false
        }
        return reply == reply1.reply
    }

    override fun hashCode(): Int {
        // Combines the same three fields as equals with multiplier 31, so equal events always hash
        // alike.
        return (account.hashCode() * 31 + msgId.hashCode()) * 31 + reply.hashCode()
    }
}
