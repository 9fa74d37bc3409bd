/*
 * Wraps the real analytics logger and switches it on the beta state it observes. Events first go
 * to an EventLoggerCache. When beta turns on, logging swaps to ApplicationEventTracker and an
 * InitLoggerCommand gets both the new tracker and the cache. When beta turns off, logging swaps to
 * NullAnalyticsTracker, the cache is cleared and the listener is released. Each event name gets a
 * "_Beta" suffix.
 */
package ru.pelraro.util

import android.app.Application
import android.content.Context

import ru.pelraro.analytics.AnalyticsLogger
import ru.pelraro.analytics.BaseAnalyticsLogger
import ru.pelraro.analytics.NullAnalyticsTracker
import ru.pelraro.mailbox.arbiter.ArbiterProvider
import ru.pelraro.mailbox.cmd.InitLoggerCommand
import ru.pelraro.utils.Locator

class AnalyticsEventLogger(context: Context,
                           private var loggerListener: EmailInAddressBookDialog?)
    : BaseAnalyticsLogger() {

    /**
     * Volatile makes the swap done in the observer callback visible to threads calling logEvent
     * and the session methods.
     */
    @Volatile
    private var logger: AnalyticsLogger = EventLoggerCache()

    init {
        Locator.from(context).locate(BetaStateProvider::class.java).observeBetaState { isBeta ->
            if (isBeta) {
                enableLogging(context)
            } else {
                disableLogging()
            }
        }
    }

    private fun enableLogging(context: Context) {
        // Expects logger to still hold the initial EventLoggerCache; the cast throws
        // ClassCastException otherwise.
        val cache = logger as EventLoggerCache
        logger = ApplicationEventTracker(context.applicationContext as Application)
        // Runs on the arbiter from ArbiterProvider, passing both the new tracker and the cache.
        InitLoggerCommand(logger, cache).execute(ArbiterProvider.getArbiter(context))
    }

    private fun disableLogging() {
        val cache = logger as EventLoggerCache
        logger = NullAnalyticsTracker()
        // Clears the cache only after the field has switched to the null tracker.
        cache.clear()
        loggerListener?.unregister(this)
        // Nulling the listener makes later calls skip the unregister.
        loggerListener = null
    }

    override fun logEvent(eventName: String, params: Map<String, String>) {
        // For example, "open" is logged as "open_Beta".
        logger.logEvent(eventName + "_Beta", params)
    }

    override fun startSession(context: Context) {
        logger.startSession(context)
    }

    override fun endSession(context: Context) {
        logger.endSession(context)
    }
}
