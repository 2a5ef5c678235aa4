/*
 * Drives the app's broadcast actions for installers and checks the result code and data that each
 * one answers, then reads back what PasswordManager stored. Each test starts from Tv.reset and
 * granted permissions, so no password, launcher or policy is stored. The send helper posts a
 * package-scoped ordered broadcast and collects the final result once the main looper has idled.
 * The last test instead walks the on-screen setup with remote keys, from the old password through
 * a new one to the launcher picker.
 */
package com.telvadex.kidtvlock

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.telvadex.kidtvlock.ui.RealLauncherSelectionFragment
import com.telvadex.kidtvlock.ui.SuccessFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    @Before
    fun setUp() {
        Tv.reset()
        Tv.grantPermissions()
    }

    /** Sends an ordered broadcast as an installer would and returns the result code and data. */
    private fun send(action: String, vararg extras: Pair<String, Any>): Pair<Int, String?> {
        val intent = Intent(action).setPackage(Tv.app.packageName)
        for ((key, value) in extras) {
            // Booleans go in as boolean extras and everything else as strings, so a number such as
            // the installer version arrives as text.
            if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value.toString())
        }
        // This matches the initial code given to sendOrderedBroadcast. The final receiver
        // overwrites it with whatever code and data the app's receiver left.
        var result = Activity.RESULT_CANCELED to null as String?
        Tv.app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                result = resultCode to resultData
            }
        }, null, Activity.RESULT_CANCELED, null, null)
        // Delivery and the final receiver run on the main looper. Without idling, result would
        // still hold RESULT_CANCELED and null.
        Tv.idle()
        return result
    }

    @Test
    fun initialPasswordIsSixDirectionKeysAndOnlyOnce() {
        val action = "com.telvadex.kidtvlock.action.SET_INITIAL_PASSWORD"
        // The test expects exactly six keys from U, D, L and R. Five keys, or a non-direction
        // letter, both get code 3. Lowercase input is accepted and stored in upper case, as the
        // later check of UUDDLR shows.
        assertEquals(3 to "INVALID_PASSWORD", send(action, "password" to "UUDDL"))
        assertEquals(3 to "INVALID_PASSWORD", send(action, "password" to "UUDDLX"))
        assertEquals(1 to "PROVISIONED", send(action, "password" to "uuddlr"))
        assertTrue(Tv.passwords().verifyPassword("UUDDLR"))
        assertTrue(Tv.passwords().isInitialPasswordChangePending())
        // Once provisioned, a second set is refused with code 2, and the stored password is not
        // replaced.
        assertEquals(2 to "ALREADY_CONFIGURED", send(action, "password" to "LLLLLL"))
    }

    @Test
    fun realLauncherMustBeAValidComponentOutsideThisApp() {
        val action = "com.telvadex.kidtvlock.action.SET_REAL_LAUNCHER"
        // A string that doesn't parse as a component and a component in the app's own package are
        // both refused. The short form with a leading dot expands to the full class name, so it
        // equals Tv.launcher.
        assertEquals(2 to "INVALID_COMPONENT", send(action, "component" to "not a component"))
        assertEquals(2 to "INVALID_COMPONENT", send(action, "component" to "com.telvadex.kidtvlock/.MainActivity"))
        assertEquals(1 to "SAVED", send(action, "component" to "com.example.tvlauncher/.HomeActivity"))
        assertEquals(Tv.launcher, Tv.passwords().getOriginalLauncherComponent())
    }

    @Test
    fun allowedPackagesAreCheckedAllOrNothing() {
        val action = "com.telvadex.kidtvlock.action.SET_RESTRICTED_ALLOWED_PACKAGES"
        // One bad name fails the whole list, and the policy stays off. Names may be separated by a
        // comma and a space or by a space alone.
        assertEquals(2 to "INVALID_PACKAGES", send(action, "packages" to "com.example.a, not..valid"))
        assertFalse(Tv.passwords().isRestrictedAppPolicyEnabled())
        assertEquals(1 to "SAVED", send(action, "packages" to "com.example.a, com.example.b com.example.c"))
        assertEquals(setOf("com.example.a", "com.example.b", "com.example.c"), Tv.passwords().getRestrictedAppAllowedPackages())
        assertTrue(Tv.passwords().isRestrictedAppPolicyEnabled())
    }

    @Test
    fun homeFallbackIsSwitchedOnAndOff() {
        val action = "com.telvadex.kidtvlock.action.SET_ACCESSIBILITY_HOME_FALLBACK"
        assertEquals(1 to "ENABLED", send(action, "enabled" to true))
        assertTrue(Tv.passwords().isAccessibilityHomeFallbackEnabled())
        // Disabling answers code 2 with DISABLED, not an error code, so a caller has to read the
        // data as well as the code.
        assertEquals(2 to "DISABLED", send(action, "enabled" to false))
        assertFalse(Tv.passwords().isAccessibilityHomeFallbackEnabled())
    }

    @Test
    fun homeRecoveryInfoIsSavedAndReadBack() {
        val save = "com.telvadex.kidtvlock.action.SAVE_HOME_RECOVERY_INFO"
        val get = "com.telvadex.kidtvlock.action.GET_HOME_RECOVERY_INFO"
        assertEquals(2 to "NoInfo", send(get))
        // With nothing saved, a read answers code 2 with NoInfo, and a save with no extras answers
        // NO_USEFUL_DATA.
        assertEquals(2 to "NO_USEFUL_DATA", send(save))
        // A Settings component is refused, and so is a package extra that differs from the
        // component's package.
        assertEquals(3 to "INVALID_DATA", send(save, "original_home_component" to "com.android.settings/.FallbackHome"))
        assertEquals(3 to "INVALID_DATA", send(save, "original_home_component" to "com.example.tvlauncher/.HomeActivity", "original_home_package" to "com.other"))
        // The version " 7 " is read back as "7", so it is trimmed before it is stored.
        assertEquals(1 to "SAVED", send(save, "original_home_component" to "com.example.tvlauncher/.HomeActivity", "installer_version" to " 7 "))
        val (code, data) = send(get)
        assertEquals(1, code)
        // The JSON escapes the slash as \/ and stores the expanded class name.
        assertTrue(data!!.contains("\"originalHomeComponent\":\"com.example.tvlauncher\\/com.example.tvlauncher.HomeActivity\""))
        assertTrue(data.contains("\"installerVersion\":\"7\""))
    }

    @Test
    fun pickerListsTheLaunchersAndSavesTheChosenOne() {
        val other = ComponentName("com.example.otherhome", "com.example.otherhome.Main")
        // Two launchers and no default: HOME resolves to the system's chooser.
        shadowOf(Tv.app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply {
                    packageName = "android"
                    name = "com.android.internal.app.ResolverActivity"
                    applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "android" }
                }
            }
        )
        // Two launchers give the picker two rows.
        Tv.installLauncher()
        Tv.installLauncher(other)
        Tv.passwords().savePassword("UUDDLR")
        Tv.passwords().setInitialPasswordChangePending(false)
        val activity = Tv.launch("applist").get()
        Tv.type(activity, "UUDDLR")
        // Nothing is saved and the TV has no default home, so the parent picks one.
        Tv.passwords().clearOriginalLauncher()
        Tv.press(activity, "CENTER")
        Tv.type(activity, "LLLLLL")
        // The new password LLLLLL is typed twice with 400 ms between; the SuccessFragment that
        // follows shows the second entry was taken as the confirmation.
        Tv.passTime(400)
        Tv.type(activity, "LLLLLL")
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is SuccessFragment)
        Tv.press(activity, "CENTER")
        val picker = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(picker is RealLauncherSelectionFragment)
        val options = activity.findViewById<android.widget.LinearLayout>(R.id.real_launcher_options_container)
        assertEquals(2, options.childCount)
        // DOWN moves the focus to the second row and CENTER picks it. The stored launcher equals
        // Tv.launcher, so that row is expected to hold it.
        Tv.press(activity, "DOWN", "CENTER")
        assertEquals(Tv.launcher, Tv.passwords().getOriginalLauncherComponent())
    }
}
