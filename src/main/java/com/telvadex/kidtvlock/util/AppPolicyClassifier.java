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
import java.util.List;
import java.util.Set;

import o1.i_2;
import o1.m_2;
import o1.q_2;

import z1.k_2;

/**
 * Decides whether a package is a system function: a fixed list plus the launcher and input-method
 * packages found at runtime.
 */
public final class AppPolicyClassifier {
    public static final AppPolicyClassifier INSTANCE = new AppPolicyClassifier();
    private static final Set<String> SYSTEM_FUNCTION_PACKAGES = v0.a_2.z(new String[]{
            "android",
            "com.android.systemui",
            "com.android.settings",
            "com.android.tv.settings",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller"
    });
    /**
     * 300000 ms is 5 minutes between refreshes of the runtime package lists.
     */
    private static final long CACHE_TTL_MS = 300000L;
    private static final String TAG = "AppPolicyClassifier";
    private static final DynamicPackageSource defaultSource = new DynamicPackageSource() {
        @Override
        public Set<String> homePackages(Context context) {
            Set homePackages;
            r1.b_2.g(context, "context");
            try {
                Intent homeIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME");
                r1.b_2.f(homeIntent, "addCategory(...)");
                Iterable<ResolveInfo> result = context.getPackageManager().queryIntentActivities(homeIntent, 0);
                r1.b_2.f(result, "queryIntentActivities(...)");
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
                    if (!k_2.c0(name)) {
                        nonBlankNames.add(name);
                    }
                }
                homePackages = m_2.c0(nonBlankNames);
            } catch (Exception e) {
                Log.w("AppPolicyClassifier", "home package query failed", e);
                homePackages = q_2.a;
            }
            return homePackages;
        }

        @Override
        public Set<String> inputMethodPackages(Context context) {
            Set set;
            r1.b_2.g(context, "context");
            try {
                Object service = context.getApplicationContext().getSystemService("input_method");
                InputMethodManager manager = service instanceof InputMethodManager ? (InputMethodManager) service : null;
                List<InputMethodInfo> inputMethods = manager != null ? manager.getInputMethodList() : null;
                // A missing input-method service counts the same as an empty list.
                if (inputMethods == null) {
                    set = null;
                } else {
                    List<String> packageNames = new ArrayList<>();
                    for (InputMethodInfo info : inputMethods) {
                        String p = info.getPackageName();
                        if (p != null) {
                            packageNames.add(p);
                        }
                    }
                    List<String> nonBlankNames = new ArrayList<>();
                    for (String name : packageNames) {
                        if (!k_2.c0(name)) {
                            nonBlankNames.add(name);
                        }
                    }
                    set = m_2.c0(nonBlankNames);
                }
                Set inputMethodPackages = set;
                return inputMethodPackages == null ? q_2.a : inputMethodPackages;
            } catch (Exception e) {
                Log.w("AppPolicyClassifier", "inputMethodList failed", e);
                return q_2.a;
            }
        }
    };
    private static volatile DynamicPackageSource source = defaultSource;
    private static volatile Set<String> cachedDynamicPackages;
    private static volatile long cachedAtElapsedMs;

    public interface DynamicPackageSource {
        Set<String> homePackages(Context context);

        Set<String> inputMethodPackages(Context context);
    }

    private AppPolicyClassifier() {
    }

    private final Set<String> dynamicSystemPackages(Context context) {
        // Elapsed realtime is monotonic, so wall-clock changes neither extend nor cut short the
        // cache lifetime.
        long now = SystemClock.elapsedRealtime();
        Set<String> cached = cachedDynamicPackages;
        // Within 5 minutes the earlier result is reused even if the installed launchers or
        // keyboards changed.
        if (cached != null && now - cachedAtElapsedMs < 300000) {
            return cached;
        }
        Set<String> combined = i_2.J(source.inputMethodPackages(context), source.homePackages(context));
        cachedDynamicPackages = combined;
        cachedAtElapsedMs = now;
        return combined;
    }

    public final Set<String> systemFunctionPackages(Context context) {
        r1.b_2.g(context, "context");
        return i_2.J(SYSTEM_FUNCTION_PACKAGES, dynamicSystemPackages(context));
    }

    public final boolean isSystemFunctionPackage(Context context, String packageName) {
        r1.b_2.g(context, "context");
        r1.b_2.g(packageName, "packageName");
        if (k_2.c0(packageName)) {
            return false;
        }
        // Checking the fixed list first avoids querying the package manager, and refreshing the
        // cache, for those names.
        return SYSTEM_FUNCTION_PACKAGES.contains(packageName) || dynamicSystemPackages(context).contains(packageName);
    }

    /**
     * Passing null restores the default source. The cache is cleared so the next call queries the
     * new source instead of returning stale packages.
     */
    public final void setSourceForTest$app_release(DynamicPackageSource dynamicPackageSource) {
        source = dynamicPackageSource == null ? defaultSource : dynamicPackageSource;
        resetCacheForTest$app_release();
    }

    public final void resetCacheForTest$app_release() {
        cachedDynamicPackages = null;
        cachedAtElapsedMs = 0L;
    }
}
