/*
 * Starts MainActivity as a forced lock screen on a HOME key or a handleServiceConnected call,
 * provided a password is set and the home fallback option is on in PasswordManager. Both entry
 * points funnel into launchLockIfEnabled. That method throttles launches with a static timestamp,
 * clears the unlock session and then calls the pluggable starter. The starter and timestamp are
 * static, so all callers share one throttle window, and tests swap the starter through
 * setStarterForTest.
 */
package com.telvadex.kidtvlock.util;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.telvadex.kidtvlock.MainActivity;

public final class AccessibilityHomeFallbackController {
    public static final AccessibilityHomeFallbackController INSTANCE;
    private static final long MIN_LAUNCH_INTERVAL_MS = 500;
    private static final String TAG = "AccessibilityHomeFallback";
    /**
     * Zero means no launch yet, or a reset by setStarterForTest; any other value is the
     * elapsedRealtime of the last launch attempt.
     */
    private static long lastLaunchElapsedRealtime;
    private static LockActivityStarter starter;

    public static final class DefaultLockActivityStarter implements LockActivityStarter {
        public static final DefaultLockActivityStarter INSTANCE;

        private DefaultLockActivityStarter() {
        }

        static {
            INSTANCE = new DefaultLockActivityStarter();
        }

        @Override
        public boolean start(Context context) {
            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because the starter receives the application context rather than
            // an Activity; CLEAR_TOP closes activities above an existing MainActivity in that
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(WakeLaunchCoordinator.EXTRA_FORCE_LOCK, true);
            intent.putExtra(WakeLaunchCoordinator.EXTRA_WAKE_LOCK, true);
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "start MainActivity failed", e);
                return false;
            }
        }
    }

    public interface LockActivityStarter {
        boolean start(Context context);
    }

    static {
        INSTANCE = new AccessibilityHomeFallbackController();
        starter = DefaultLockActivityStarter.INSTANCE;
    }

    private AccessibilityHomeFallbackController() {
    }

    /**
     * Runs the same two checks that open launchLockIfEnabled, without throttling or launching;
     * handleKeyEvent uses it to decide whether to consume HOME at all.
     */
    private final boolean isEnabled(Context context) {
        PasswordManager manager = PasswordManager.Companion.create(context);
        if (!manager.hasPassword() || !manager.isAccessibilityHomeFallbackEnabled()) {
            return false;
        }
        return true;
    }

    private final boolean launchLockIfEnabled(Context context, String reason) {
        PasswordManager manager = PasswordManager.Companion.create(context);
        if (!manager.hasPassword() || !manager.isAccessibilityHomeFallbackEnabled()) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        // Attempts less than 500 ms apart are dropped. For example, with the last launch at 10000
        // and now at 10300, the gap of 300 skips the start, while at 10600 the start goes through.
        if (lastLaunchElapsedRealtime != 0 && now - lastLaunchElapsedRealtime < MIN_LAUNCH_INTERVAL_MS) {
            // A throttled call still reports true, so callers cannot tell it from a real launch.
            return true;
        }
        // The timestamp is stored before the start attempt, so a failed start also opens a new 500
        // ms window.
        lastLaunchElapsedRealtime = now;
        // The unlock session is cleared before starting, and stays cleared even if the start then
        // fails.
        manager.clearUnlockSession();
        boolean started = starter.start(context.getApplicationContext());
        if (!started) {
            Log.w(TAG, "launchLockIfEnabled failed, reason=" + reason);
        }
        return started;
    }

    /**
     * Passing null restores the default starter, and resetting the timestamp means the next launch
     * is never throttled.
     */
    public final void setStarterForTest(LockActivityStarter lockActivityStarter) {
        if (lockActivityStarter == null) {
            lockActivityStarter = DefaultLockActivityStarter.INSTANCE;
        }
        starter = lockActivityStarter;
        lastLaunchElapsedRealtime = 0;
    }

    public final boolean handleKeyEvent(Context context, KeyEvent event) {
        // A null event, or any key other than HOME, is left unconsumed.
        if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_HOME) {
            return false;
        }
        if (!isEnabled(context)) {
            return false;
        }
        // Only a key-down with no repeats launches. Every other HOME event still returns true while
        // the fallback is enabled.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            launchLockIfEnabled(context, "home_key");
        }
        return true;
    }

    /**
     * Unlike handleKeyEvent, this returns false when the fallback is disabled or the start fails,
     * and true when the call is throttled.
     */
    public final boolean handleServiceConnected(Context context) {
        return launchLockIfEnabled(context, "service_connected");
    }
}
