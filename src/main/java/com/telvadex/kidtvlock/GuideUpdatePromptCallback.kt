/*
 * Takes update info and has the activity show its update prompt, but only while the guide screen
 * is showing; otherwise the info is dropped.
 */
package com.telvadex.kidtvlock

import com.telvadex.kidtvlock.util.AppUpdateInfo

internal class GuideUpdatePromptCallback(private val activity: MainActivity) : (AppUpdateInfo) -> Unit {
    override fun invoke(updateInfo: AppUpdateInfo) {
        if (activity.isShowingGuideScreen()) {
            activity.showGuideUpdatePrompt(updateInfo)
        }
    }
}
