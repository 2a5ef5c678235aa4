/*
 * Decides whether a package counts as a system function. It uses a fixed list of core system,
 * settings, package installer and permission controller packages, plus a dynamic list of installed
 * input methods and home launchers. The dynamic list comes from a swappable DynamicPackageSource
 * and is cached in static fields for five minutes, so repeated checks do not query the system
 * services each time. The default source logs query failures and yields empty sets, which leaves
 * only the fixed list in effect.
 */
package com.telvadex.kidtvlock.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class AppPolicyClassifier {
    public static final AppPolicyClassifier INSTANCE = new AppPolicyClassifier();
    private static final Set<String> SYSTEM_FUNCTION_PACKAGES = Set.of(
            "android",
            "com.android.systemui",
            "com.android.settings",
            "com.android.tv.settings",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller"
    );
    /**
     * Five minutes in milliseconds, compared against SystemClock.elapsedRealtime, which does not
     * move with wall-clock changes.
     */
    private static final long CACHE_TTL_MS = 300000L;
    private static final String TAG = "AppPolicyClassifier";
    /**
     * Each query catches its own failure and returns an empty set, so one failing lookup does not
     * empty the other.
     */
    private static final DynamicPackageSource defaultSource = new DynamicPackageSource() {
        @Override
        public Set<String> homePackages(Context context) {
            Set<String> homePackages;
            try {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
                Iterable<ResolveInfo> result = context.getPackageManager().queryIntentActivities(homeIntent, 0);
                List<String> packageNames = new ArrayList<>();
                for (ResolveInfo info : result) {
                    ActivityInfo activityInfo = info.activityInfo;
                    String name = activityInfo != null ? activityInfo.packageName : null;
                    if (name != null) {
                        packageNames.add(name);
                    }
                }
                List<String> nonBlankNames = new ArrayList<>();
                for (String name : packageNames) {
                    if (!name.isBlank()) {
                        nonBlankNames.add(name);
                    }
                }
                homePackages = new LinkedHashSet<>(nonBlankNames);
            } catch (Exception e) {
                Log.w(TAG, "home package query failed", e);
                homePackages = Collections.emptySet();
            }
            return homePackages;
        }

        @Override
        public Set<String> inputMethodPackages(Context context) {
            Set<String> inputMethodPackages;
            try {
                Object service = context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                InputMethodManager manager = service instanceof InputMethodManager ? (InputMethodManager) service : null;
                List<InputMethodInfo> inputMethods = manager != null ? manager.getInputMethodList() : null;
                if (inputMethods == null) {
                    inputMethodPackages = null;
                } else {
                    List<String> packageNames = new ArrayList<>();
                    for (InputMethodInfo info : inputMethods) {
                        String packageName = info.getPackageName();
                        if (packageName != null) {
                            packageNames.add(packageName);
                        }
                    }
                    List<String> nonBlankNames = new ArrayList<>();
                    for (String name : packageNames) {
                        if (!name.isBlank()) {
                            nonBlankNames.add(name);
                        }
                    }
                    inputMethodPackages = new LinkedHashSet<>(nonBlankNames);
                }
                return inputMethodPackages == null ? Collections.emptySet() : inputMethodPackages;
            } catch (Exception e) {
                Log.w(TAG, "inputMethodList failed", e);
                return Collections.emptySet();
            }
        }
    };
    /**
     * Volatile so that a replaced source or a refreshed cache is visible across threads.
     */
    private static volatile DynamicPackageSource source = defaultSource;
    private static volatile Set<String> cachedDynamicPackages;
    private static volatile long cachedAtElapsedMs;

    public interface DynamicPackageSource {
        Set<String> homePackages(Context context);

        Set<String> inputMethodPackages(Context context);
    }

    private AppPolicyClassifier() {
    }

    /**
     * Returns the cached set while it is younger than the TTL; otherwise rebuilds it from input
     * method packages, then home packages. Example: cached at 1,000 ms, a call at 250,000 ms
     * reuses it (age 249,000), while a call at 301,000 ms rebuilds (age 300,000 is not below
     * 300,000). The starting timestamp of 0 never matters, because a null cache always rebuilds.
     * An empty result from a failed query is cached for the full TTL as well.
     */
    private final Set<String> dynamicSystemPackages(Context context) {
        long now = SystemClock.elapsedRealtime();
        Set<String> cached = cachedDynamicPackages;
        if (cached != null && now - cachedAtElapsedMs < CACHE_TTL_MS) {
            return cached;
        }
        Set<String> combined = new LinkedHashSet<>(source.inputMethodPackages(context));
        combined.addAll(source.homePackages(context));
        cachedDynamicPackages = combined;
        cachedAtElapsedMs = now;
        return combined;
    }

    /**
     * Returns a fresh set, so callers may modify it without altering the cache.
     */
    public final Set<String> systemFunctionPackages(Context context) {
        Set<String> all = new LinkedHashSet<>(SYSTEM_FUNCTION_PACKAGES);
        all.addAll(dynamicSystemPackages(context));
        return all;
    }

    /**
     * Blank names are never system packages. The fixed list is checked first, so its names never
     * touch the cache or query the system.
     */
    public final boolean isSystemFunctionPackage(Context context, String packageName) {
        if (packageName.isBlank()) {
            return false;
        }
        return SYSTEM_FUNCTION_PACKAGES.contains(packageName) || dynamicSystemPackages(context).contains(packageName);
    }

    /**
     * Null restores the default source, and the cache is cleared so the next check queries the new
     * source instead of returning earlier results.
     */
    public final void setSourceForTest(DynamicPackageSource dynamicPackageSource) {
        source = dynamicPackageSource == null ? defaultSource : dynamicPackageSource;
        resetCacheForTest();
    }

    public final void resetCacheForTest() {
        cachedDynamicPackages = null;
        cachedAtElapsedMs = 0L;
    }
}
