package com.telvadex.kidtvlock.util

import android.content.Context
import android.content.Intent
import com.umeng.analytics.AnalyticsConfig
import com.umeng.analytics.MobclickAgent

/** Page and event reporting through the Umeng SDK. */
object UmengAnalytics {
    fun setNormalScenario(context: Context) {
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL)
    }

    /** The SDK's real-time debug link carries its debug key (and period) as query parameters. */
    fun handleRealTimeDebugIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        val debugKey = runCatching { uri.getQueryParameter(AnalyticsConfig.DEBUG_KEY) }.getOrNull()
        if (debugKey.isNullOrBlank()) return
        val params = hashMapOf(AnalyticsConfig.DEBUG_KEY to debugKey)
        uri.getQueryParameter(AnalyticsConfig.DEBUG_MODE_PERIOD)?.let { params[AnalyticsConfig.DEBUG_MODE_PERIOD] = it }
        AnalyticsConfig.turnOnRealTimeDebug(params)
    }

    fun onResume(context: Context) {
        MobclickAgent.onResume(context)
    }

    fun onPause(context: Context) {
        MobclickAgent.onPause(context)
    }

    fun onEventObject(context: Context, eventId: String, values: Map<String, Any>) {
        MobclickAgent.onEventObject(context, eventId, values)
    }
}
