/*
 * Performs BACK and HOME global accessibility actions through a performer kept in one static field
 * that may be null. connect installs a performer wrapping the service, and disconnect removes it
 * only for that same service. The trigger methods copy the field once, run the actions with
 * exceptions caught and map the outcome to AccessibilityRelockResult. triggerBackThenHome sends
 * BACK at once and HOME after a delay on the main looper, using one shared runnable so a new
 * trigger replaces any pending HOME.
 */
package com.telvadex.kidtvlock.util;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.telvadex.kidtvlock.service.KidTvLockAccessibilityService;

import java.lang.ref.WeakReference;

/**
 * 无障碍回锁控制器。
 *
 * <p>无障碍服务连接后由服务注册实际执行动作的 performer，普通业务代码通过本单例触发。</p>
 */
public final class AccessibilityRelockController {

    /**
     * Boundary between the controller and the real service: false is read as a failed action and
     * becomes FAILED for HOME.
     */
    public interface GlobalActionPerformer {
        boolean performGlobalAction(int action);
    }

    private static final String TAG = "AccessibilityRelock";
    /**
     * Gap between BACK and the delayed HOME; zero or less makes triggerBackThenHome send HOME
     * synchronously.
     */
    private static final long DEFAULT_BACK_THEN_HOME_DELAY_MS = 80L;

    public static final AccessibilityRelockController INSTANCE = new AccessibilityRelockController();

    /**
     * Bound to the main looper, so the delayed HOME runs on the main thread whichever thread
     * triggered it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance lets removeCallbacks cancel a pending HOME; it reads performer when it
     * runs, not when posted, so a disconnect in between skips the action.
     */
    private static final Runnable pendingHomeRunnable = new Runnable() {
        @Override
        public void run() {
            GlobalActionPerformer currentPerformer = performer;
            if (currentPerformer == null) {
                Log.w(TAG, "triggerBackThenHome: HOME skipped, performer unavailable");
                return;
            }
            if (performSafely(currentPerformer, AccessibilityService.GLOBAL_ACTION_HOME)) {
                Log.d(TAG, "triggerBackThenHome: HOME global action performed");
            } else {
                Log.w(TAG, "triggerBackThenHome: HOME global action failed");
            }
        }
    };
    /**
     * Null until connect or a test performer is set, and null again after a matching disconnect.
     */
    private static GlobalActionPerformer performer;
    private static long backThenHomeDelayMs = DEFAULT_BACK_THEN_HOME_DELAY_MS;

    private AccessibilityRelockController() {
    }

    private static void cancelPendingHome() {
        mainHandler.removeCallbacks(pendingHomeRunnable);
    }

    /**
     * Turns any exception from the performer into false, so a failing BACK never stops the HOME
     * step.
     */
    private static boolean performSafely(GlobalActionPerformer currentPerformer, int action) {
        try {
            return currentPerformer.performGlobalAction(action);
        } catch (Exception e) {
            Log.w(TAG, "performGlobalAction failed for action=" + action, e);
            return false;
        }
    }

    /**
     * Replaces any earlier performer without cancelling a pending HOME, which then runs against
     * the new service.
     */
    public static void connect(AccessibilityService service) {
        performer = new AccessibilityServiceActionPerformer(service);
    }

    /**
     * The performer is cleared only if it wraps this same service, so a late disconnect from an
     * older service leaves a newer connection in place.
     */
    public static void disconnect(AccessibilityService service) {
        if (performer instanceof AccessibilityServiceActionPerformer serviceActionPerformer
                && serviceActionPerformer.isFor(service)) {
            cancelPendingHome();
            performer = null;
        }
    }

    public static boolean isAvailable() {
        return performer != null;
    }

    public static boolean isServiceEnabledInSettings(Context context) {
        // A registered performer counts as enabled without reading settings.
        if (performer != null) return true;
        String enabledServices = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        );
        if (enabledServices == null) return false;
        // Builds a string such as
        // com.telvadex.kidtvlock/com.telvadex.kidtvlock.service.KidTvLockAccessibilityService and
        // checks it as a substring of the colon-separated setting.
        String expected = context.getPackageName() + "/" + KidTvLockAccessibilityService.class.getName();
        return enabledServices.contains(expected);
    }

    /**
     * Cancels any pending HOME first, so a runnable queued in an earlier test cannot fire against
     * the new performer.
     */
    public void setPerformerForTest(GlobalActionPerformer performer) {
        cancelPendingHome();
        AccessibilityRelockController.performer = performer;
    }

    public void setBackThenHomeDelayMsForTest(long backThenHomeDelayMs) {
        AccessibilityRelockController.backThenHomeDelayMs = backThenHomeDelayMs;
    }

    public static AccessibilityRelockResult triggerBackThenHome() {
        GlobalActionPerformer currentPerformer = performer;
        if (currentPerformer == null) return AccessibilityRelockResult.UNAVAILABLE;
        // A failed BACK is only logged; HOME is still attempted.
        if (performSafely(currentPerformer, AccessibilityService.GLOBAL_ACTION_BACK)) {
            Log.d(TAG, "triggerBackThenHome: BACK global action performed");
        } else {
            Log.w(TAG, "triggerBackThenHome: BACK global action failed, still attempting HOME");
        }
        // Drops any HOME left by a previous call, so calls within the delay collapse to one HOME
        // after the last BACK.
        mainHandler.removeCallbacks(pendingHomeRunnable);
        long currentDelayMs = backThenHomeDelayMs;
        if (currentDelayMs <= 0L) {
            if (performSafely(currentPerformer, AccessibilityService.GLOBAL_ACTION_HOME)) {
                Log.d(TAG, "triggerBackThenHome: HOME global action performed");
                return AccessibilityRelockResult.HOME;
            }
            Log.w(TAG, "triggerBackThenHome: HOME global action failed");
            return AccessibilityRelockResult.FAILED;
        }
        // HOME is reported once the post is queued; a later HOME failure is only logged and never
        // reaches the caller.
        mainHandler.postDelayed(pendingHomeRunnable, currentDelayMs);
        return AccessibilityRelockResult.HOME;
    }

    /**
     * Sends HOME alone, with no BACK and no delay, and leaves any HOME pending from
     * triggerBackThenHome in place.
     */
    public static AccessibilityRelockResult triggerRelock() {
        GlobalActionPerformer currentPerformer = performer;
        if (currentPerformer == null) return AccessibilityRelockResult.UNAVAILABLE;
        if (performSafely(currentPerformer, AccessibilityService.GLOBAL_ACTION_HOME)) {
            Log.d(TAG, "triggerRelock: HOME global action performed");
            return AccessibilityRelockResult.HOME;
        }
        Log.w(TAG, "triggerRelock: global HOME action failed");
        return AccessibilityRelockResult.FAILED;
    }

    public static final class AccessibilityServiceActionPerformer implements GlobalActionPerformer {
        /**
         * Weak, so a stored performer does not keep the service reachable; once the service is
         * collected, every action returns false.
         */
        private final WeakReference<AccessibilityService> serviceRef;

        public AccessibilityServiceActionPerformer(AccessibilityService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public boolean performGlobalAction(int action) {
            AccessibilityService service = serviceRef.get();
            return service != null && service.performGlobalAction(action);
        }

        public boolean isFor(AccessibilityService service) {
            // Compares by identity; after the service is collected this is false for any non-null
            // argument.
            return serviceRef.get() == service;
        }
    }
}
