/*
 * Opens a settings screen where the user can let this app start automatically. It tries three
 * routes: vendor auto-start or battery managers, this app's details page, and the general settings
 * screen. Their order depends on whether the device runs in television mode. Each route either
 * launches an activity and reports success or fails quietly, so openBestEffort returns false only
 * when all three fail. The manufacturer label is used only for logging.
 */
package com.telvadex.kidtvlock.util;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public final class AutoStartSettingsNavigator {
    public static final AutoStartSettingsNavigator INSTANCE = new AutoStartSettingsNavigator();
    private static final String TAG = "AutoStartSettings";
    /**
     * Tried in list order; the first entry that resolves and starts wins. The first entry targets
     * an action rather than a component, so log lines print a null component for it. The entries
     * are shared static Intents, and openAutoStartSettings adds a flag to them in place.
     */
    private static final List<Intent> candidateIntents = List.of(new Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT), new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")), new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")), new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")), new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")), new Intent().setComponent(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")), new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")), new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity")), new Intent().setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")), new Intent().setComponent(new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.battery.BatteryActivity")), new Intent().setComponent(new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")), new Intent().setComponent(new ComponentName("com.sonyericsson.android.settings", "com.sonyericsson.android.settings.SettingsActivity")), new Intent().setComponent(new ComponentName("com.sony.tv.settings", "com.sony.tv.settings.SettingsActivity")), new Intent().setComponent(new ComponentName("com.tcl.settings", "com.tcl.settings.SettingsActivity")), new Intent().setComponent(new ComponentName("com.tcl.tvsettings", "com.tcl.tvsettings.SettingsActivity")), new Intent().setComponent(new ComponentName("com.hisense.settings", "com.hisense.settings.SettingsActivity")), new Intent().setComponent(new ComponentName("com.hisense.tvsettings", "com.hisense.tvsettings.SettingsActivity")), new Intent().setComponent(new ComponentName("com.skyworth.settings", "com.skyworth.settings.SettingsActivity")), new Intent().setComponent(new ComponentName("com.skyworth.tv.settings", "com.skyworth.tv.settings.SettingsActivity")), new Intent().setComponent(new ComponentName("com.changhong.settings", "com.changhong.settings.SettingsActivity")), new Intent().setComponent(new ComponentName("com.konka.settings", "com.konka.settings.SettingsActivity")), new Intent().setComponent(new ComponentName("com.sharp.settings", "com.sharp.settings.SettingsActivity")), new Intent().setComponent(new ComponentName("com.philips.tv.settings", "com.philips.tv.settings.SettingsActivity")));

    /**
     * Matches substrings of the lower-cased Build.MANUFACTURER in a fixed order and returns the
     * first label hit, or null. Locale.ROOT keeps the lower-casing independent of the device
     * language. Example: "HONOR" becomes "honor" and maps to "Huawei"; an unlisted maker returns
     * null.
     */
    private final String detectTvManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        String m = manufacturer.toLowerCase(Locale.ROOT);
        if (m.contains("sony")) {
            return "Sony";
        }
        if (m.contains("tcl")) {
            return "TCL";
        }
        if (m.contains("hisense")) {
            return "Hisense";
        }
        if (m.contains("skyworth")) {
            return "Skyworth";
        }
        if (m.contains("changhong")) {
            return "Changhong";
        }
        if (m.contains("konka")) {
            return "Konka";
        }
        if (m.contains("sharp")) {
            return "Sharp";
        }
        if (m.contains("philips")) {
            return "Philips";
        }
        if (m.contains("xiaomi") || m.contains("redmi")) {
            return "Xiaomi";
        }
        if (m.contains("huawei") || m.contains("honor")) {
            return "Huawei";
        }
        if (m.contains("oppo")) {
            return "OPPO";
        }
        if (m.contains("vivo")) {
            return "vivo";
        }
        if (m.contains("samsung")) {
            return "Samsung";
        }
        if (m.contains("oneplus")) {
            return "OnePlus";
        }
        return null;
    }

    private AutoStartSettingsNavigator() {
    }

    /**
     * Television means the UiModeManager reports the television mode type; a missing service
     * counts as not a television.
     */
    private final boolean isTelevision(Context context) {
        Object systemService = context.getSystemService(Context.UI_MODE_SERVICE);
        UiModeManager manager = systemService instanceof UiModeManager ? (UiModeManager) systemService : null;
        return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Skips candidates that do not resolve on this device. If a resolved one throws while
     * starting, the loop moves on, so a vendor screen that exists but will not launch does not end
     * the search. FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity.
     */
    private final boolean openAutoStartSettings(Context context) {
        PackageManager pm = context.getPackageManager();
        for (Intent intent : candidateIntents) {
            if (intent.resolveActivity(pm) != null) {
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    Log.d(TAG, "Opened auto-start settings: " + intent.getComponent());
                    return true;
                } catch (Exception e) {
                    Log.w(TAG, "Failed to open: " + intent.getComponent() + ", trying next");
                }
            }
        }
        Log.d(TAG, "No auto-start settings found, will fallback");
        return false;
    }

    /**
     * Opens the system app details page for this app's own package through a package: URI. There
     * is no resolve check; any launch failure is caught and reported as false.
     */
    private final boolean openAppDetails(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Last route: the top-level settings screen, with the same catch-and-return-false handling.
     */
    private final boolean openGeneralSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Short-circuit || stops at the first route that succeeds. On a television the vendor screens
     * come first, with app details as the fallback; elsewhere app details come first. Example: a
     * television with no matching vendor activity falls through to app details, and only if that
     * fails to general settings.
     */
    public final boolean openBestEffort(Context context) {
        String manufacturer = detectTvManufacturer();
        boolean isTv = isTelevision(context);
        Log.d(TAG, "openBestEffort: isTv=" + isTv + ", manufacturer=" + manufacturer);
        if (isTv) {
            return openAutoStartSettings(context) || openAppDetails(context) || openGeneralSettings(context);
        }
        return openAppDetails(context) || openAutoStartSettings(context) || openGeneralSettings(context);
    }
}
