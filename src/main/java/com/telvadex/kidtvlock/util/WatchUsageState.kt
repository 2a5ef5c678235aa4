/*
 * Snapshot of viewing usage for one bucket: the session count plus the timing of the open session,
 * pause and break. Each timestamp uses 0 to mean unset. The derived checks read only these fields.
 */
package com.telvadex.kidtvlock.util

data class WatchUsageState(
    val bucket: String?,
    val sessionCount: Int,
    /**
     * 当前会话的起始时间，0 表示无开启中的会话。
     */
    val sessionStartedAt: Long = 0L,
    /**
     * 当前会话剩余时长。
     */
    val remainingMs: Long = 0L,
    /**
     * 暂停开始时间，0 表示未暂停。
     */
    val pausedAt: Long = 0L,
    /**
     * 休息结束时间。
     */
    val breakEndsAt: Long = 0L,
    /**
     * 当前会话的总时长（毫秒）。用于计算宽限期。
     */
    val sessionDurationMs: Long = 0L,
    /**
     * 当前会话截止时间。
     */
    val sessionExpiresAt: Long = 0L,
) {
    /**
     * The default start of 0 means no session is open.
     */
    fun hasOpenSession(): Boolean = sessionStartedAt > 0L

    val isPaused: Boolean
        get() = hasOpenSession() && pausedAt > 0L

    /** 会话宽限截止时间（2x sessionDurationMs），0 表示无开启会话或无时长基准。 */
    fun graceDeadlineMillis(): Long =
        if (sessionStartedAt <= 0L || sessionDurationMs <= 0L) {
            0L
        } else {
            sessionStartedAt + GRACE_MULTIPLIER * sessionDurationMs
        }

    companion object {
        const val GRACE_MULTIPLIER = 2L
    }
}
