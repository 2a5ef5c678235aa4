/*
 * Supports making this app the default home screen. It checks whether the HOME intent currently
 * resolves to this app. It also opens the home settings screen, the general settings screen or the
 * HOME chooser, each launch guarded so that failure returns false instead of throwing.
 */
package com.telvadex.kidtvlock.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.Objects;

public final class DefaultHomeSettingsNavigator {
    public static final DefaultHomeSettingsNavigator INSTANCE = new DefaultHomeSettingsNavigator();

    private DefaultHomeSettingsNavigator() {
    }

    /**
     * Resolution is checked before starting, so an absent screen returns false without an
     * exception; the catch still covers launches that fail after resolving.
     */
    private static final boolean openIntent(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final boolean isKidTvLockDefaultHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ComponentName resolveActivity = intent.resolveActivity(context.getPackageManager());
        String packageName = resolveActivity != null ? resolveActivity.getPackageName() : null;
        // A null resolution makes Objects.equals false, so a device with no resolvable home
        // activity reports false.
        return Objects.equals(packageName, context.getPackageName());
    }

    public static final boolean openBestEffort(Context context) {
        if (openIntent(context, new Intent(Settings.ACTION_HOME_SETTINGS))) {
            return true;
        }
        if (openIntent(context, new Intent(Settings.ACTION_SETTINGS))) {
            return true;
        }
        return false;
    }

    public final boolean openHomeResolverBestEffort(Context context) {
        // Clears the preferred activities recorded for this app's own package before sending HOME,
        // so a stored preference for this app does not pick the destination.
        context.getPackageManager().clearPackagePreferredActivities(context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        return openIntent(context, intent);
    }
}
