/*
 * Keeps the app's beta state. When the application's configuration future resolves, it does one of
 * three things: fetches the beta build number and expiry from the server, reuses the copy saved in
 * default shared preferences, or resets both to -1. Each outcome becomes a CommandFuture in
 * betaStateResult, and observers of observeBetaState receive a Boolean from isBetaActive on the
 * main thread. Observers that arrive before any future exists wait in pendingObservers until
 * publishRequest or publishState sets one. Every saved state also stores the derived flag that
 * isBetaVersion reads synchronously.
 */
package ru.pelraro.beta

import android.content.Context
import android.preference.PreferenceManager
import ru.pelraro.config.ConfigurationRepository
import ru.pelraro.InitConfigurationManager
import ru.pelraro.MailApplication
import ru.pelraro.config.ConfigurationLoadCallback
import ru.pelraro.mailbox.arbiter.ArbiterProvider
import ru.pelraro.mailbox.cmd.CommandFuture
import ru.pelraro.mailbox.cmd.CommandFuture.CommandObserver
import ru.pelraro.mailbox.cmd.ImmediateResultFuture
import ru.pelraro.mailbox.cmd.ThreadSchedulers
import ru.pelraro.mailbox.cmd.server.NetworkCommand
import ru.pelraro.mailbox.cmd.server.RequestBetaStateCommand
import ru.pelraro.mailbox.content.Configuration
import ru.pelraro.util.BetaStateProvider
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.LogConfig
import ru.pelraro.utils.TimeUtils.TimeProvider

@LogConfig(logLevel = Level.D, logTag = "BetaStateKeeperImpl")
class BetaStateKeeper(private val context: Context, time: TimeProvider) : BetaStateProvider {

    /**
     * Captured once at construction and in seconds, so every expiry check compares against the
     * keeper's creation time, not the moment of the check.
     */
    private val currentTimeSeconds: Long = time.currentTimeMillis() / 1000
    /**
     * Null until the first configuration callback and then replaced by each publish; an observer
     * attaches to whichever future is stored here when it registers.
     */
    private var betaStateResult: CommandFuture<BetaState?>? = null
    /**
     * Guarded by this object's lock together with betaStateResult, and emptied each time a future
     * is published.
     */
    private val pendingObservers = arrayListOf<StateObserver>()

    init {
        val listener = object : InitConfigurationManager.ApplicationConfigListener {
            override fun onApplicationReady(application: MailApplication?, repository: ConfigurationRepository) {
                // Configuration results arrive on the main thread at ConfigListener, which chooses
                // between a server request, the stored state and a reset.
                repository.configurationFuture
                        .observe(ThreadSchedulers.mainThread(), ConfigListener())
            }
        }
        InitConfigurationManager.from(context).addApplicationListener(listener)
    }

    private fun resetState() {
        // Both -1 values match the defaults read when nothing is stored, so a reset state is never
        // active and counts as outdated on the next enabled configuration.
        val resetState = BetaState(-1, -1)
        saveState(resetState)
        publishState(resetState)
    }

    private fun getCurrentState() = BetaState(
            PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt(KEY_BETA_CURRENT_BUILD_VERSION, -1),
            PreferenceManager.getDefaultSharedPreferences(context)
                    .getLong(KEY_BETA_EXPIRATION_DATE, -1)
    )

    private fun saveState(state: BetaState) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(KEY_BETA_CURRENT_BUILD_VERSION, state.buildNumber)
                .putLong(KEY_BETA_EXPIRATION_DATE, state.expiredDate)
                .putBoolean(KEY_IS_BETA_VERSION ,isBetaActive(state))
                .apply()
    }

    @Synchronized
    private fun publishRequest(context: Context) {
        val stateResult = requestBetaState(context)
        betaStateResult = stateResult
        // Queued observers are attached to the new future once and then dropped, so a later
        // publish reaches only observers registered after it.
        pendingObservers.apply {
            forEach { stateResult.observe(ThreadSchedulers.mainThread(), it) }
            clear()
        }
    }

    private fun publishState(state: BetaState) {
        synchronized(this) {
            val stateResult = ImmediateResultFuture<BetaState?>(state)
            betaStateResult = stateResult
            pendingObservers.apply {
                forEach { stateResult.observe(ThreadSchedulers.mainThread(), it) }
                clear()
            }
        }
        saveState(state)
    }

    /**
     * Reads only the flag written by saveState, so it returns false until some state has been
     * saved.
     */
    override fun isBetaVersion(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_IS_BETA_VERSION, false)
    }

    /**
     * Example: with nothing saved the build reads as -1, which is below 25916, so the server is
     * asked.
     */
    private fun isBuildOutdated(state: BetaState) = state.buildNumber < 25916

    /**
     * Example: build 25916 with expiredDate an hour past currentTimeSeconds is active, while a
     * higher build or a passed date is not.
     */
    private fun isBetaActive(state : BetaState?) = state != null && state.buildNumber == 25916
            && currentTimeSeconds < state.expiredDate

    private fun requestBetaState(context: Context): CommandFuture<BetaState?> {
        return RequestBetaStateCommand(context)
                .execute(ArbiterProvider.getArbiter(context))
                .map { status ->
                    if (NetworkCommand.statusOK(status)) {
                        // Only a successful status is cast and saved; any other status yields
                        // null, which observers turn into false.
                        val beta = status.data as BetaState
                        beta.also(this::saveState)
                    } else null
                }

    }

    @Synchronized
    override fun observeBetaState(action: (Boolean) -> Unit) {
        val betaStateResult = betaStateResult
        val observer = StateObserver(this, action)
        if (betaStateResult == null) {
            pendingObservers += observer
        } else {
            betaStateResult.observe(ThreadSchedulers.mainThread(), observer)
        }
    }

    private class StateObserver(private val keeper: BetaStateKeeper,
                                private val action: (Boolean) -> Unit) : CommandObserver<BetaState?> {

        override fun onDone(result: BetaState?) {
            notifyState(result)
        }

        /**
         * Cancellation and errors count as no beta, so the action always receives a Boolean.
         */
        override fun onCancelled() {
            notifyState(null)
        }

        override fun onError(exception: Exception) {
            notifyState(null)
        }

        fun notifyState(result: BetaState?) {
            action(keeper.isBetaActive(result))
        }
    }

    /**
     * A disabled beta flag, a failed load and a cancelled load all reset the state; only an
     * enabled configuration can keep a stored state or fetch a new one.
     */
    private inner class ConfigListener : ConfigurationLoadCallback() {
        override fun onConfigurationUpdated(configuration: Configuration) {
            when {
                configuration.isBetaStateEnabled -> {
                    val state = getCurrentState()
                    if (isBuildOutdated(state)) {
                        publishRequest(context)
                    } else {
                        publishState(state)
                    }
                }
                else -> resetState()
            }
        }

        override fun onError(exception: Exception) {
            resetState()
        }

        override fun onCancelled() {
            resetState()
        }
    }

    companion object {
        private const val KEY_BETA_CURRENT_BUILD_VERSION = "key_pref_beta_build_version_number"
        private const val KEY_BETA_EXPIRATION_DATE = "key_pref_beta_expired_date"
        private const val KEY_IS_BETA_VERSION = "key_pref_is_beta_version"
    }

}
