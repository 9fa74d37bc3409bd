package ru.pelraro.util

import android.content.Context

/**
 * Whether this build runs as a beta; BetaStateKeeper answers from the stored beta state.
 */
interface BetaStateProvider {

    fun isBetaVersion(context: Context): Boolean

    /**
     * The action gets the current state, then each change.
     */
    fun observeBetaState(action: (Boolean) -> Unit)
}
