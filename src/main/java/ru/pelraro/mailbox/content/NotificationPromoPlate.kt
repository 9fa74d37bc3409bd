/*
 * Decides whether a promo plate may be shown in a mail view or a contact view, and records shows
 * and closes. Configuration is read once in init, so an instance does not see later changes. The
 * mail path checks the configured rules and a from-push rule; the contact path checks only a
 * marker keyed by PLATE_ID.
 */
package ru.pelraro.mailbox.content

import android.content.Context
import ru.pelraro.config.ConfigurationRepository
import ru.pelraro.fragments.adapter.MailPlateMarker
import ru.pelraro.mailbox.content.plates.CompositeShowRuleAnd
import ru.pelraro.mailbox.content.plates.FromPushRule
import ru.pelraro.mailbox.content.plates.ShowRule
import ru.pelraro.mailbox.content.plates.StorageProviderImpl
import ru.pelraro.presentation.EventsAcceptor

class NotificationPromoPlate(val context: Context) {

    private val compositeRule: ShowRule
    private val fromPushRule: FromPushRule
    private val isPromoEnabled: Boolean
    private val isFeatureEnabled: Boolean

    init {
        val memStorage = StorageProviderImpl.from(context).getInMemoryStorage(PLATE_ID, "")
        fromPushRule = FromPushRule(memStorage)
        val config = ConfigurationRepository.from(context).configuration
        compositeRule = CompositeShowRuleAnd(*config.notificationPromoRules.toTypedArray())
        isPromoEnabled = config.isNotificationPromoEnabled
        isFeatureEnabled = config.isNotificationFilterEnabled
    }

    fun notifyAppStartedFromPush(messageId: String) {
        fromPushRule.setOpenPushMessageId(messageId)
    }

    fun notifyShow() {
        compositeRule.accept(EventsAcceptor.Event.IMPRESSION)
        fromPushRule.notifyShow()
    }

    fun canBeShown(messageId: String, isEnabled: Boolean): Boolean {
        // Short-circuit order: when either flag is off no rule is consulted, but isEnabled comes
        // last, so the rules are still queried when the caller passes false.
        return isFeatureEnabled && isPromoEnabled && compositeRule.canBeShown(context) && fromPushRule.canBeShown(messageId) && isEnabled
    }

    fun canBeShownInContact(): Boolean {
        return isFeatureEnabled && isPromoEnabled && !MailPlateMarker(context, PLATE_ID).isMarked()
    }

    fun notifyShowInContact() {
        MailPlateMarker(context, PLATE_ID).mark()
    }

    /**
     * Marks the same key as notifyShowInContact, so after either call canBeShownInContact returns
     * false; canBeShown does not read this marker.
     */
    fun closePlate() {
        MailPlateMarker(context, PLATE_ID).mark()
    }

    companion object {

        const val PLATE_ID = "mute_notification_plate_id"
    }
}
