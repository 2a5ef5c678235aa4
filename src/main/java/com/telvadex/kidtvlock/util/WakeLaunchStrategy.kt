package com.telvadex.kidtvlock.util

import android.content.Context

enum class WakeLaunchStrategyResult { ACTIVATED, UNSUPPORTED, FAILED }

/** One way of getting the lock shown again when the screen turns on. */
interface WakeLaunchStrategy {
    fun activate(context: Context): WakeLaunchStrategyResult
    fun deactivate(context: Context)
}

/**
 * Activates every strategy in order and reports the best it got: ACTIVATED if any took, else
 * FAILED if any failed, else UNSUPPORTED.
 */
class WakeLaunchStrategyChain(private val strategies: List<WakeLaunchStrategy>) {
    fun activate(context: Context): WakeLaunchStrategyResult {
        val results = strategies.map { it.activate(context) }
        return when {
            WakeLaunchStrategyResult.ACTIVATED in results -> WakeLaunchStrategyResult.ACTIVATED
            WakeLaunchStrategyResult.FAILED in results -> WakeLaunchStrategyResult.FAILED
            else -> WakeLaunchStrategyResult.UNSUPPORTED
        }
    }

    fun deactivate(context: Context) {
        strategies.forEach { it.deactivate(context) }
    }
}
