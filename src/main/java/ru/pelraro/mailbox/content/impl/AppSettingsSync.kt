/*
 * Schedules settings-related server work for each mail account, with each kind of work on its own
 * cadence. A run counter is kept in the default shared preferences through the IntPreference
 * delegate, so it survives restarts. Each Sync receives the counter and fires only when the
 * counter is a multiple of that Sync's configured interval. The counter is incremented after the
 * accounts are processed. requestInitialSync acts once per instance. requestSyncSettingsForAccount
 * acts on every call. resetCounters returns the counter to 0, so the next run fires every Sync.
 */
package ru.pelraro.mailbox.content.impl

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.annotation.VisibleForTesting
import ru.pelraro.config.ConfigurationRepository
import ru.pelraro.helpers.HelperManager
import ru.pelraro.helpers.HelpersRepository
import ru.pelraro.mailbox.arbiter.ArbiterProvider
import ru.pelraro.mailbox.cmd.CommandExecutors
import ru.pelraro.mailbox.cmd.UserDataCommand
import ru.pelraro.mailbox.cmd.metathreads.MetaThreadsCommand
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory
import ru.pelraro.mailbox.cmd.server.FiltersCommand
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams
import ru.pelraro.mailbox.content.Configuration
import ru.pelraro.mailbox.content.MailFeature
import ru.pelraro.mailbox.content.MailboxContext
import ru.pelraro.mailbox.content.MailboxProfile
import ru.pelraro.mailbox.content.SettingsSync
import ru.pelraro.utils.Locator
import kotlin.reflect.KProperty

internal class AppSettingsSync @JvmOverloads internal constructor(
    private val context: Context,
    @VisibleForTesting syncs: List<Sync> = emptyList<Sync>()
) : SettingsSync {

    private val executorSelector: CommandExecutors
    /**
     * Guards requestInitialSync so that only its first call on this instance syncs anything; later
     * calls are ignored, even when they pass different accounts.
     */
    private var syncWasRequestedInSession: Boolean = false

    /**
     * Each read goes to the preference, and each write is applied asynchronously. Because the
     * value is not cached in the object, increments from any call path share one counter.
     */
    private var runsCount: Int by IntPreference(PreferenceManager.getDefaultSharedPreferences(context), RUNS_COUNT_PREF_NAME, 0)

    private val mailSyncs: List<Sync>
    private val helpersRepository: HelpersRepository

    init {
        executorSelector = ArbiterProvider.getArbiter(context)
        helpersRepository = HelperManager.from(context)
        // An injected non-empty list replaces the defaults entirely. An empty list gives the four
        // built-in syncs, which run in this order for each account.
        mailSyncs = if (syncs.isEmpty()) {
            listOf<AppSettingsSync.Sync>(MetaThreadOption(), Helpers(), MailCheck(), Filters())
        } else {
            syncs
        }
    }

    override fun requestInitialSync(accounts: List<MailboxProfile>) {
        if (!syncWasRequestedInSession) {
            syncWasRequestedInSession = true
            for (profile in accounts) {
                syncAccount(profile)
            }
            // Incremented once per call, after all accounts, so every account in the call sees the
            // same value. A fresh counter of 0 makes every Sync fire, since 0 is a multiple of any
            // interval.
            runsCount++
        }
    }

    override fun requestSyncSettingsForAccount(profile: MailboxProfile) {
        syncAccount(profile)
        // Each single-account request advances the shared counter, which shifts the cadence seen
        // by all accounts on later runs.
        runsCount++
    }

    override fun resetCounters() {
        runsCount = 0
    }

    /**
     * Builds one context per profile and reads the intervals from the current configuration on
     * every call, so configuration changes take effect at the next sync.
     */
    private fun syncAccount(profile: MailboxProfile) {
        val baseContext = BaseMailboxContext(profile)
        val configurationProvider = ConfigurationRepository.from(context)
        val configuration = configurationProvider.configuration
        val appSettingsSyncIntervals = configuration.appSettingsSyncIntervals
        for (sync in mailSyncs) {
            val mailboxContext = baseContext as MailboxContext
            sync.sync(mailboxContext, runsCount, appSettingsSyncIntervals)
        }
    }

    /**
     * Base for the per-setting jobs: subclasses supply the interval and the work, and this class
     * decides whether the work runs on the given run.
     */
    abstract class Sync {

        // Syncs only on every n-th run, n being this sync's configured interval
        internal fun sync(mailboxContext: MailboxContext, runsCount: Int, intervals: Configuration.AppSettingsSyncIntervals) {
            // Example: an interval of 3 fires at runsCount 0, 3 and 6 and skips 1, 2, 4 and 5.
            // getInterval must not return 0, because the remainder would then throw
            // ArithmeticException.
            if (runsCount % getInterval(intervals) == 0) {
                syncImpl(mailboxContext)
            }
        }

        protected abstract fun getInterval(appSettingsSyncIntervals: Configuration.AppSettingsSyncIntervals): Int

        protected abstract fun syncImpl(mailboxContext: MailboxContext)
    }

    /**
     * Declared inner so it can use the outer context and executorSelector, as the other built-in
     * syncs do.
     */
    private inner class MetaThreadOption : Sync() {
        override fun getInterval(appSettingsSyncIntervals: Configuration.AppSettingsSyncIntervals) =
            appSettingsSyncIntervals.metaThreadInterval

        override fun syncImpl(mailboxContext: MailboxContext) {
            if (mailboxContext.isFeatureSupported(MailFeature.META_THREADS)) {
                MetaThreadsCommand(context, mailboxContext).execute(executorSelector)
            }
        }
    }

    private inner class Helpers : Sync() {
        override fun getInterval(appSettingsSyncIntervals: Configuration.AppSettingsSyncIntervals) =
            appSettingsSyncIntervals.helpersInterval

        override fun syncImpl(mailboxContext: MailboxContext) {
            // Unlike the other built-in syncs, this one runs without checking a MailFeature.
            helpersRepository.sync(mailboxContext)
        }
    }

    private inner class MailCheck : Sync() {
        override fun getInterval(appSettingsSyncIntervals: Configuration.AppSettingsSyncIntervals) =
            appSettingsSyncIntervals.mailCheckInterval

        override fun syncImpl(mailboxContext: MailboxContext) {
            if (mailboxContext.isFeatureSupported(MailFeature.USER_DATA)) {
                UserDataCommand(context, mailboxContext).execute(executorSelector)
            }
        }
    }

    private inner class Filters : Sync() {
        override fun getInterval(appSettingsSyncIntervals: Configuration.AppSettingsSyncIntervals) =
            appSettingsSyncIntervals.filtersInterval

        override fun syncImpl(mailboxContext: MailboxContext) {
            if (mailboxContext.isFeatureSupported(MailFeature.FILTERS)) {
                val emailParams = ServerCommandEmailParams(mailboxContext)
                // The filters command is wrapped in a request built by CommandRequestFactory for
                // this mailbox before it is executed.
                CommandRequestFactory.createRequest(context, mailboxContext, FiltersCommand(context, emailParams))
                    .execute(executorSelector)
            }
        }
    }

    /**
     * Property delegate mapping an Int property to the preference key name; thisRef and property
     * are ignored.
     */
    private class IntPreference(private val preferences: SharedPreferences, private val name: String, private val defaultValue: Int = 0) {
        operator fun getValue(thisRef: Any, property: KProperty<*>): Int {
            return preferences.getInt(name, defaultValue)
        }

        operator fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
            preferences.edit().putInt(name, value).apply()
        }
    }

    companion object {
        private const val RUNS_COUNT_PREF_NAME = "app_sync_run_count"

        @JvmStatic
        fun from(context: Context): AppSettingsSync = Locator.from(context).locate(AppSettingsSync::class.java)
    }
}
