/*
 * Keeps the lock app's persistent state in two SharedPreferences files. The secure store holds the
 * password hash and the temporary-unlock binding; it is encrypted when the platform allows, and
 * otherwise a plain private file. The regular store holds everything else. The companion's create
 * caches the secure store for the whole process, so every manager built through it shares one
 * instance. Password checks feed a failed-attempt counter and a timed lockout. Unlocking comes in
 * two forms: a time-limited temporary unlock that also schedules a relock, and a session tied to
 * the current boot. Restricted-app rules, watch rules, watch usage and launcher recovery data are
 * stored as groups of keys.
 */
package com.telvadex.kidtvlock.util

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import kotlin.math.abs

/**
 * prefs is the secure store, holding only the password hash and the three binding fields.
 * regularPrefs holds every other key. appContext is passed to TemporaryUnlockRelockScheduler and
 * LaunchableAppProvider. Tests can pass any two SharedPreferences directly.
 */
class PasswordManager(
    private val prefs: SharedPreferences,
    private val regularPrefs: SharedPreferences,
    private val appContext: Context
) {

    /**
     * The key strings are the names under which values are persisted. Renaming a constant leaves
     * any value already stored under the old name unread.
     */
    companion object {
        private const val TAG = "PasswordManager"
        private const val PREFS_NAME = "kidtvlock_secure_prefs"
        private const val REGULAR_PREFS_NAME = "kidtvlock_prefs"
        private const val KEY_PASSWORD_HASH = "password_hash"
        private const val KEY_ORIGINAL_LAUNCHER = "original_launcher"
        private const val KEY_ORIGINAL_LAUNCHER_COMPONENT = "original_launcher_component"
        private const val KEY_HOME_RECOVERY_ORIGINAL_COMPONENT =
            "home_recovery_original_component"
        private const val KEY_HOME_RECOVERY_ORIGINAL_PACKAGE =
            "home_recovery_original_package"
        private const val KEY_HOME_RECOVERY_DISABLED_VENDOR_PACKAGE =
            "home_recovery_disabled_vendor_package"
        private const val KEY_HOME_RECOVERY_REAL_LAUNCHER_COMPONENT =
            "home_recovery_real_launcher_component"
        private const val KEY_HOME_RECOVERY_SAVED_AT = "home_recovery_saved_at"
        private const val KEY_HOME_RECOVERY_INSTALLER_VERSION =
            "home_recovery_installer_version"
        private const val KEY_FAILED_ATTEMPTS = "failed_attempts"
        private const val KEY_LOCKOUT_END_TIME = "lockout_end_time"
        private const val KEY_DEFAULT_HOME_SETUP_PENDING = "default_home_setup_pending"
        private const val KEY_ACCESSIBILITY_HOME_FALLBACK_ENABLED =
            "accessibility_home_fallback_enabled"
        private const val KEY_ACCESSIBILITY_SETTINGS_BYPASS_UNTIL =
            "accessibility_settings_bypass_until"
        private const val KEY_AUTO_START_CONFIRMED = "auto_start_confirmed"
        private const val KEY_TEMPORARY_UNLOCK_UNTIL = "temporary_unlock_until"
        private const val KEY_UNLOCK_SESSION_ACTIVE = "unlock_session_active"
        private const val KEY_UNLOCK_SESSION_UNTIL = "unlock_session_until"
        private const val KEY_UNLOCK_SESSION_BOOT_MARKER = "unlock_session_boot_marker"
        private const val KEY_WATCH_RULES_JSON = "watch_rules_json"
        private const val KEY_WATCH_USAGE_BUCKET = "watch_usage_bucket"
        private const val KEY_WATCH_USAGE_SESSION_COUNT = "watch_usage_session_count"
        private const val KEY_WATCH_USAGE_SESSION_STARTED_AT = "watch_usage_session_started_at"
        private const val KEY_WATCH_USAGE_REMAINING_MS = "watch_usage_remaining_ms"
        private const val KEY_WATCH_USAGE_PAUSED_AT = "watch_usage_paused_at"
        private const val KEY_WATCH_USAGE_BREAK_ENDS_AT = "watch_usage_break_ends_at"
        private const val KEY_WATCH_USAGE_SESSION_DURATION_MS = "watch_usage_session_duration_ms"
        private const val KEY_WATCH_USAGE_SESSION_EXPIRES_AT = "watch_usage_session_expires_at"
        private const val KEY_AUTO_START_ENABLED = "auto_start_enabled"
        private const val KEY_INITIAL_PASSWORD_CHANGE_PENDING =
            "initial_password_change_pending"
        private const val KEY_TEMPORARY_UNLOCK_DEVICE_ID = "temporary_unlock_device_id"
        private const val KEY_TEMPORARY_UNLOCK_SHARED_SECRET =
            "temporary_unlock_shared_secret"
        private const val KEY_TEMPORARY_UNLOCK_ALGORITHM_VERSION =
            "temporary_unlock_algorithm_version"
        private const val KEY_RESTRICTED_APP_ALLOWED_PACKAGES =
            "restricted_app_allowed_packages"
        private const val KEY_RESTRICTED_APP_KNOWN_PACKAGES =
            "restricted_app_known_packages"
        private const val KEY_RESTRICTED_APP_POLICY_CONFIGURED =
            "restricted_app_policy_configured"
        private const val KEY_RESTRICTED_APP_MIGRATION_VERSION =
            "restricted_app_migration_version"
        private const val KEY_RESTRICTED_APP_VIOLATION_PENDING =
            "restricted_app_violation_pending"
        private const val KEY_RESTRICTED_APP_VIOLATION_PACKAGE =
            "restricted_app_violation_package"
        /**
         * incrementFailedAttempts starts a lockout once the failure count reaches this value. It
         * is public, so other classes can read it.
         */
        const val MAX_FAILED_ATTEMPTS = 5
        /**
         * Lockout length, added to the wall-clock time of the failure that triggers it.
         */
        private const val LOCKOUT_DURATION_MS = 30_000L
        /**
         * Default length of the accessibility-settings bypass that
         * grantAccessibilitySettingsBypass grants.
         */
        const val ACCESSIBILITY_SETTINGS_BYPASS_MS = 60_000L
        /**
         * How far the recomputed boot marker may drift from the stored one before the unlock
         * session is treated as belonging to another boot. The marker subtracts two clocks read at
         * slightly different moments, so it is never exactly stable.
         */
        private const val BOOT_MARKER_TOLERANCE_MS = 5_000L
        /**
         * This plain file serves as the secure store in two cases: when encrypted preferences
         * cannot be created, and in createForTest.
         */
        private const val FALLBACK_PREFS_NAME = "kidtvlock_fallback_prefs"

        /**
         * migrateRestrictedAppPolicyIfNeeded runs only while the stored migration version is below
         * this value. Raising it makes the migration run once more on every device.
         */
        private const val CURRENT_MIGRATION_VERSION = 1

        @Volatile
        private var cachedSecurePrefs: SharedPreferences? = null

        /**
         * Builds an AES256-GCM master key and opens the encrypted file, with keys encrypted by
         * AES256-SIV and values by AES256-GCM. Any exception is logged and the plain file under
         * FALLBACK_PREFS_NAME is returned instead. Because the two files have different names,
         * values written in one are not visible through the other.
         */
        private fun createSecurePrefs(context: Context): SharedPreferences {
            return try {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: Exception) {
                Log.w(TAG, "EncryptedSharedPreferences unavailable, falling back to plain prefs", e)
                context.getSharedPreferences(FALLBACK_PREFS_NAME, Context.MODE_PRIVATE)
            }
        }

        /**
         * The regular store is looked up on every call, while the secure store is created at most
         * once per process. The manager keeps the application context, not the caller's context,
         * so it holds no reference to an Activity.
         */
        fun create(context: Context): PasswordManager {
            val regularPrefs = context.getSharedPreferences(REGULAR_PREFS_NAME, Context.MODE_PRIVATE)
            // Double-checked locking. The first read skips the lock once the cache is filled, and
            // the second read inside the lock stops two threads from both running
            // createSecurePrefs.
            val securePrefs = cachedSecurePrefs ?: synchronized(this) {
                cachedSecurePrefs ?: createSecurePrefs(context).also { cachedSecurePrefs = it }
            }
            return PasswordManager(securePrefs, regularPrefs, context.applicationContext)
        }

        /**
         * Uses the plain fallback file as the secure store, so no keystore key is needed. It also
         * empties the cache, so a later create builds the secure store again.
         */
        fun createForTest(context: Context): PasswordManager {
            cachedSecurePrefs = null
            val securePrefs = context.getSharedPreferences(FALLBACK_PREFS_NAME, Context.MODE_PRIVATE)
            val regularPrefs = context.getSharedPreferences(REGULAR_PREFS_NAME, Context.MODE_PRIVATE)
            return PasswordManager(securePrefs, regularPrefs, context.applicationContext)
        }

        internal fun resetCacheForTest() {
            cachedSecurePrefs = null
        }
    }

    /**
     * Hashes the UTF-8 bytes of the password with SHA-256 and renders each of the 32 bytes as two
     * lowercase hex digits, giving 64 characters. For example, byte 10 becomes "0a" and byte -1
     * becomes "ff".
     */
    private fun hashPassword(password: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashedBytes = digest.digest(password.toByteArray())
        return hashedBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Checks only that a hash key exists, not that it holds a value.
     */
    fun hasPassword(): Boolean {
        return prefs.contains(KEY_PASSWORD_HASH)
    }

    /**
     * After storing the new hash, it returns everything that depends on the password to a neutral
     * state. It zeroes the attempt count and lockout, drops the initial-change prompt, ends any
     * unlock session, ends any temporary unlock and cancels its relock, and clears a pending
     * restricted-app violation.
     */
    fun savePassword(password: String) {
        prefs.edit().putString(KEY_PASSWORD_HASH, hashPassword(password)).apply()
        resetFailedAttempts()
        setInitialPasswordChangePending(false)
        clearUnlockSession()
        clearTemporaryUnlock()
        clearRestrictedAppViolationPending()
    }

    /**
     * Returns false when no password has been saved. It only compares hashes and leaves the
     * attempt counter and lockout alone, so the caller must check isLockedOut and call
     * incrementFailedAttempts or resetFailedAttempts itself.
     */
    fun verifyPassword(password: String): Boolean {
        val storedHash = prefs.getString(KEY_PASSWORD_HASH, null) ?: return false
        return storedHash == hashPassword(password)
    }

    fun saveOriginalLauncher(packageName: String) {
        // originalLauncher 明文存储在 SharedPreferences 中。
        regularPrefs.edit().putString(KEY_ORIGINAL_LAUNCHER, packageName).apply()
    }

    /**
     * Writes the package alongside the flattened component, so getOriginalLauncher returns a
     * package whichever save method was used.
     */
    fun saveOriginalLauncherComponent(componentName: ComponentName) {
        regularPrefs.edit()
            .putString(KEY_ORIGINAL_LAUNCHER, componentName.packageName)
            .putString(KEY_ORIGINAL_LAUNCHER_COMPONENT, componentName.flattenToString())
            .apply()
    }

    fun getOriginalLauncher(): String? {
        return regularPrefs.getString(KEY_ORIGINAL_LAUNCHER, null)
    }

    /**
     * Returns null both when nothing is stored and when the stored string cannot be parsed back
     * into a component.
     */
    fun getOriginalLauncherComponent(): ComponentName? {
        val value = regularPrefs.getString(KEY_ORIGINAL_LAUNCHER_COMPONENT, null) ?: return null
        return ComponentName.unflattenFromString(value)
    }

    /**
     * Writing null through putString removes the key. A null vendor package, launcher component,
     * timestamp or version therefore erases any older value rather than keeping it.
     */
    fun saveHomeRecoveryInfo(info: HomeRecoveryInfo) {
        regularPrefs.edit()
            .putString(
                KEY_HOME_RECOVERY_ORIGINAL_COMPONENT,
                info.originalHomeComponent.flattenToString()
            )
            .putString(KEY_HOME_RECOVERY_ORIGINAL_PACKAGE, info.originalHomePackage)
            .putString(KEY_HOME_RECOVERY_DISABLED_VENDOR_PACKAGE, info.disabledVendorPackage)
            .putString(
                KEY_HOME_RECOVERY_REAL_LAUNCHER_COMPONENT,
                info.realLauncherComponent?.flattenToString()
            )
            .putString(KEY_HOME_RECOVERY_SAVED_AT, info.savedAt)
            .putString(KEY_HOME_RECOVERY_INSTALLER_VERSION, info.installerVersion)
            .apply()
    }

    /**
     * Returns null unless the original home component is stored and parses. The package falls back
     * to the component's own package. The other fields are null when they are absent, and the real
     * launcher is also null when its string does not parse.
     */
    fun getHomeRecoveryInfo(): HomeRecoveryInfo? {
        val originalHomeComponent = regularPrefs.getString(
            KEY_HOME_RECOVERY_ORIGINAL_COMPONENT,
            null
        ) ?: return null
        val component = ComponentName.unflattenFromString(originalHomeComponent) ?: return null
        val packageName = regularPrefs.getString(KEY_HOME_RECOVERY_ORIGINAL_PACKAGE, component.packageName)
            ?: component.packageName
        val realLauncherComponent = regularPrefs.getString(
            KEY_HOME_RECOVERY_REAL_LAUNCHER_COMPONENT,
            null
        )?.let { ComponentName.unflattenFromString(it) }
        return HomeRecoveryInfo(
            originalHomeComponent = component,
            originalHomePackage = packageName,
            disabledVendorPackage = regularPrefs.getString(
                KEY_HOME_RECOVERY_DISABLED_VENDOR_PACKAGE,
                null
            ),
            realLauncherComponent = realLauncherComponent,
            savedAt = regularPrefs.getString(KEY_HOME_RECOVERY_SAVED_AT, null),
            installerVersion = regularPrefs.getString(KEY_HOME_RECOVERY_INSTALLER_VERSION, null)
        )
    }

    /**
     * Also removes the package name that saveOriginalLauncher writes on its own.
     */
    fun clearOriginalLauncher() {
        regularPrefs.edit()
            .remove(KEY_ORIGINAL_LAUNCHER)
            .remove(KEY_ORIGINAL_LAUNCHER_COMPONENT)
            .apply()
    }

    /**
     * Removes all six keys that saveHomeRecoveryInfo writes, so getHomeRecoveryInfo returns null
     * afterwards.
     */
    fun clearHomeRecoveryInfo() {
        regularPrefs.edit()
            .remove(KEY_HOME_RECOVERY_ORIGINAL_COMPONENT)
            .remove(KEY_HOME_RECOVERY_ORIGINAL_PACKAGE)
            .remove(KEY_HOME_RECOVERY_DISABLED_VENDOR_PACKAGE)
            .remove(KEY_HOME_RECOVERY_REAL_LAUNCHER_COMPONENT)
            .remove(KEY_HOME_RECOVERY_SAVED_AT)
            .remove(KEY_HOME_RECOVERY_INSTALLER_VERSION)
            .apply()
    }

    /**
     * Reads the count, adds one and writes it with commit, so the new count is on disk before the
     * method returns. At five or more failures, every further failure restarts the lockout window.
     * For example, the fifth failure at time T locks until T+30000, and a sixth at T+31000 locks
     * until T+61000. The count itself is reset only by resetFailedAttempts or savePassword.
     */
    fun incrementFailedAttempts(): Int {
        val count = getFailedAttempts() + 1
        regularPrefs.edit().putInt(KEY_FAILED_ATTEMPTS, count).commit()

        if (count >= MAX_FAILED_ATTEMPTS) {
            startLockout()
        }
        return count
    }

    /**
     * Zeroing the lockout end also ends any lockout in progress immediately.
     */
    fun resetFailedAttempts() {
        regularPrefs.edit()
            .putInt(KEY_FAILED_ATTEMPTS, 0)
            .putLong(KEY_LOCKOUT_END_TIME, 0)
            .apply()
    }

    fun getFailedAttempts(): Int {
        return regularPrefs.getInt(KEY_FAILED_ATTEMPTS, 0)
    }

    /**
     * 触发锁定。由 incrementFailedAttempts() 内部调用。
     */
    private fun startLockout() {
        // The end is stored as an absolute wall-clock time in milliseconds.
        val endTime = System.currentTimeMillis() + LOCKOUT_DURATION_MS
        regularPrefs.edit().putLong(KEY_LOCKOUT_END_TIME, endTime).apply()
    }

    /**
     * With the default of 0, any current time counts as not locked.
     */
    fun isLockedOut(): Boolean {
        val endTime = regularPrefs.getLong(KEY_LOCKOUT_END_TIME, 0)
        return System.currentTimeMillis() < endTime
    }

    /**
     * Integer division truncates. A remainder of 29999 ms gives 29, and anything below 1000 ms
     * gives 0.
     */
    fun getRemainingLockoutSeconds(): Int {
        val endTime = regularPrefs.getLong(KEY_LOCKOUT_END_TIME, 0)
        val remaining = endTime - System.currentTimeMillis()
        return if (remaining > 0) (remaining / 1000).toInt() else 0
    }

    fun isDefaultHomeSetupPending(): Boolean {
        return regularPrefs.getBoolean(KEY_DEFAULT_HOME_SETUP_PENDING, false)
    }

    fun setDefaultHomeSetupPending(pending: Boolean) {
        regularPrefs.edit().putBoolean(KEY_DEFAULT_HOME_SETUP_PENDING, pending).apply()
    }

    fun isAccessibilityHomeFallbackEnabled(): Boolean {
        return regularPrefs.getBoolean(KEY_ACCESSIBILITY_HOME_FALLBACK_ENABLED, false)
    }

    fun setAccessibilityHomeFallbackEnabled(enabled: Boolean) {
        regularPrefs.edit().putBoolean(KEY_ACCESSIBILITY_HOME_FALLBACK_ENABLED, enabled).apply()
    }

    /**
     * With the defaults and nowMs = 1000000, the bypass lasts until 1060000. The value is written
     * with commit, so it is on disk before the method returns.
     */
    fun grantAccessibilitySettingsBypass(
        nowMs: Long = System.currentTimeMillis(),
        durationMs: Long = ACCESSIBILITY_SETTINGS_BYPASS_MS
    ) {
        regularPrefs.edit().putLong(
            KEY_ACCESSIBILITY_SETTINGS_BYPASS_UNTIL,
            nowMs + durationMs
        ).commit()
    }

    /**
     * A stored 0, or no stored value, never counts as active for a positive current time.
     */
    fun isAccessibilitySettingsBypassActive(nowMs: Long = System.currentTimeMillis()): Boolean {
        return regularPrefs.getLong(KEY_ACCESSIBILITY_SETTINGS_BYPASS_UNTIL, 0) > nowMs
    }

    /**
     * Writes 0 rather than removing the key, which reads the same as absent.
     */
    fun clearAccessibilitySettingsBypass() {
        regularPrefs.edit().putLong(KEY_ACCESSIBILITY_SETTINGS_BYPASS_UNTIL, 0).apply()
    }

    /**
     * 0 means no temporary unlock has been granted, or it has been cleared.
     */
    fun getTemporaryUnlockUntil(): Long {
        return regularPrefs.getLong(KEY_TEMPORARY_UNLOCK_UNTIL, 0)
    }

    /**
     * Returns the stored binding when all three fields are present. Otherwise it generates one and
     * writes it to the secure store, and later calls return that same binding.
     */
    fun ensureTemporaryUnlockBinding(): TemporaryUnlockBinding {
        return getTemporaryUnlockBinding() ?: TemporaryUnlockBinding.create().also {
            saveTemporaryUnlockBinding(it)
        }
    }

    /**
     * A missing algorithm version falls back to the fixed default string, while a missing device
     * id or secret means no binding. A blank value in any field also returns null.
     */
    fun getTemporaryUnlockBinding(): TemporaryUnlockBinding? {
        val deviceId = prefs.getString(KEY_TEMPORARY_UNLOCK_DEVICE_ID, null)
        val sharedSecret = prefs.getString(KEY_TEMPORARY_UNLOCK_SHARED_SECRET, null)
        val algorithmVersion = prefs.getString(
            KEY_TEMPORARY_UNLOCK_ALGORITHM_VERSION,
            "kidtvlock-offline-v1"
        )
        if (
            deviceId.isNullOrBlank() ||
            sharedSecret.isNullOrBlank() ||
            algorithmVersion.isNullOrBlank()
        ) {
            return null
        }
        return TemporaryUnlockBinding(
            deviceId = deviceId,
            sharedSecret = sharedSecret,
            algorithmVersion = algorithmVersion
        )
    }

    fun hasTemporaryUnlockBinding(): Boolean {
        return getTemporaryUnlockBinding() != null
    }

    /**
     * The expiry is committed before TemporaryUnlockRelockScheduler is given the same expiry and
     * current time. A new call replaces the previous expiry rather than extending it.
     */
    fun setTemporaryUnlockUntil(expiresAtMs: Long, nowMs: Long = System.currentTimeMillis()) {
        regularPrefs.edit().putLong(KEY_TEMPORARY_UNLOCK_UNTIL, expiresAtMs).commit()
        TemporaryUnlockRelockScheduler.schedule(appContext, expiresAtMs, nowMs)
    }

    /**
     * For example, nowMs = 1000000 and durationMs = 900000 give an expiry of 1900000, which
     * replaces any expiry already set.
     */
    fun grantTemporaryUnlock(
        durationMs: Long,
        nowMs: Long = System.currentTimeMillis()
    ) {
        val targetUnlockUntilMs = nowMs + durationMs
        Log.d(TAG, "grantTemporaryUnlock: requested=${durationMs}ms, until=${targetUnlockUntilMs}")
        setTemporaryUnlockUntil(targetUnlockUntilMs, nowMs)
    }

    /**
     * Written to the secure store, which is the only store getTemporaryUnlockBinding reads.
     */
    fun saveTemporaryUnlockBinding(binding: TemporaryUnlockBinding) {
        prefs.edit()
            .putString(KEY_TEMPORARY_UNLOCK_DEVICE_ID, binding.deviceId)
            .putString(KEY_TEMPORARY_UNLOCK_SHARED_SECRET, binding.sharedSecret)
            .putString(KEY_TEMPORARY_UNLOCK_ALGORITHM_VERSION, binding.algorithmVersion)
            .apply()
    }

    private fun saveTemporaryUnlockBindingToFallback(binding: TemporaryUnlockBinding) {
        regularPrefs.edit()
            .putString(KEY_TEMPORARY_UNLOCK_DEVICE_ID, binding.deviceId)
            .putString(KEY_TEMPORARY_UNLOCK_SHARED_SECRET, binding.sharedSecret)
            .putString(KEY_TEMPORARY_UNLOCK_ALGORITHM_VERSION, binding.algorithmVersion)
            .apply()
    }

    /**
     * Active strictly before the expiry: at nowMs equal to the expiry, it returns false. Every
     * call is logged at debug level.
     */
    fun isTemporaryUnlockActive(nowMs: Long = System.currentTimeMillis()): Boolean {
        val until = getTemporaryUnlockUntil()
        val isActive = until > nowMs
        Log.d(TAG, "isTemporaryUnlockActive: until=$until, now=$nowMs, isActive=$isActive")
        return isActive
    }

    /**
     * The session counts only while the stored boot marker matches the marker recomputed now,
     * within 5000 ms. For example, marking at now=1000000 and elapsed=400000 stores 600000, and a
     * check at now=1300000 with elapsed=700000 also gives 600000, so the session is active. After
     * a reboot, elapsed restarts near zero: now=1400000 with elapsed=20000 gives 1380000, which is
     * far outside tolerance, so the session is cleared and the method returns false.
     */
    fun isUnlockSessionActive(
        nowMs: Long = System.currentTimeMillis(),
        elapsedRealtimeMs: Long = SystemClock.elapsedRealtime()
    ): Boolean {
        if (!regularPrefs.getBoolean(KEY_UNLOCK_SESSION_ACTIVE, false)) return false
        // Long.MIN_VALUE marks a missing marker. The equality test short-circuits, so abs is never
        // computed on a difference involving MIN_VALUE.
        val stored = regularPrefs.getLong(KEY_UNLOCK_SESSION_BOOT_MARKER, Long.MIN_VALUE)
        val expected = unlockSessionBootMarker(nowMs, elapsedRealtimeMs)
        if (stored == Long.MIN_VALUE || abs(stored - expected) > BOOT_MARKER_TOLERANCE_MS) {
            clearUnlockSession()
            return false
        }
        return true
    }

    /**
     * The session has no expiry time. It lasts until clearUnlockSession runs, or until the boot
     * marker no longer matches. The separate until key is removed, and the write is committed
     * synchronously.
     */
    fun markUnlockSessionActive(
        nowMs: Long = System.currentTimeMillis(),
        elapsedRealtimeMs: Long = SystemClock.elapsedRealtime()
    ) {
        regularPrefs.edit()
            .putBoolean(KEY_UNLOCK_SESSION_ACTIVE, true)
            .remove(KEY_UNLOCK_SESSION_UNTIL)
            .putLong(
                KEY_UNLOCK_SESSION_BOOT_MARKER,
                unlockSessionBootMarker(nowMs, elapsedRealtimeMs)
            )
            .commit()
    }

    /**
     * Writes false and 0 rather than removing those keys, and removes the marker.
     * isUnlockSessionActive then returns false at the flag check.
     */
    fun clearUnlockSession() {
        regularPrefs.edit()
            .putBoolean(KEY_UNLOCK_SESSION_ACTIVE, false)
            .putLong(KEY_UNLOCK_SESSION_UNTIL, 0)
            .remove(KEY_UNLOCK_SESSION_BOOT_MARKER)
            .commit()
    }

    /**
     * Zeroes the expiry, so isTemporaryUnlockActive turns false, then cancels the scheduled
     * relock.
     */
    fun clearTemporaryUnlock() {
        regularPrefs.edit().putLong(KEY_TEMPORARY_UNLOCK_UNTIL, 0).commit()
        TemporaryUnlockRelockScheduler.cancel(appContext)
    }

    // Wall-clock time at boot; changes after a reboot, invalidating the session.
    private fun unlockSessionBootMarker(nowMs: Long, elapsedRealtimeMs: Long): Long =
        nowMs - elapsedRealtimeMs

    /**
     * Decodes the stored JSON with AdvancedSettingsConfigCodec. Returns an empty list when nothing
     * is stored, when decoding returns null, or when the decoded config has no rules.
     */
    fun getWatchRules(): List<WatchRule> {
        val raw = regularPrefs.getString(KEY_WATCH_RULES_JSON, null) ?: return emptyList()
        return AdvancedSettingsConfigCodec.decode(raw)?.watchRules.orEmpty()
    }

    /**
     * Drops rules whose isValid is false, then keeps the first rule for each id. For example,
     * [A(id 1), B(id 1), C(id 2)] becomes [A, C]. The JSON also embeds the current allowed-package
     * set, but getRestrictedAppAllowedPackages keeps reading the separate string-set key.
     */
    fun saveWatchRules(rules: List<WatchRule>) {
        val normalized = rules
            .filter { it.isValid() }
            .distinctBy { it.id }
        regularPrefs.edit()
            .putString(
                KEY_WATCH_RULES_JSON,
                AdvancedSettingsConfigCodec.encode(
                    AdvancedSettingsConfig(
                        allowedPackages = getRestrictedAppAllowedPackages(),
                        watchRules = normalized
                    )
                )
            )
            .apply()
    }

    fun hasWatchRules(): Boolean = getWatchRules().isNotEmpty()

    /**
     * Returns a new set without blank entries, so callers never hold the set that
     * SharedPreferences itself returned.
     */
    fun getRestrictedAppAllowedPackages(): Set<String> {
        return regularPrefs.getStringSet(KEY_RESTRICTED_APP_ALLOWED_PACKAGES, emptySet())
            .orEmpty()
            .filterNot { it.isBlank() }
            .toSet()
    }

    /**
     * Clears the known-package list. The policy counts as configured exactly when the allowed set
     * is not empty.
     */
    fun saveRestrictedAppAllowedPackages(packageNames: Set<String>) {
        saveRestrictedAppPolicy(
            allowedPackages = packageNames,
            knownPackages = null,
            policyConfigured = packageNames.isNotEmpty()
        )
    }

    /**
     * Package names are trimmed, empty ones are dropped, and the result is sorted. For example, ["
     * com.a ", "", "com.b"] is stored as {com.a, com.b}. A null knownPackages removes the stored
     * known list, while an empty set stores an empty one; isRestrictedAppAllowed treats these two
     * cases differently.
     */
    fun saveRestrictedAppPolicy(
        allowedPackages: Set<String>,
        knownPackages: Set<String>?,
        policyConfigured: Boolean
    ) {
        val normalizedAllowed = allowedPackages
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSortedSet()
        regularPrefs.edit()
            .putBoolean(KEY_RESTRICTED_APP_POLICY_CONFIGURED, policyConfigured)
            .putStringSet(KEY_RESTRICTED_APP_ALLOWED_PACKAGES, normalizedAllowed)
            .also { editor ->
                if (knownPackages != null) {
                    val normalizedKnown = knownPackages
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .toSortedSet()
                    editor.putStringSet(KEY_RESTRICTED_APP_KNOWN_PACKAGES, normalizedKnown)
                } else {
                    editor.remove(KEY_RESTRICTED_APP_KNOWN_PACKAGES)
                }
            }
            .apply()
        // A violation cannot be pending once the policy is off or allows nothing, so the flag is
        // cleared here.
        if (!policyConfigured || normalizedAllowed.isEmpty()) {
            clearRestrictedAppViolationPending()
        }
    }

    /**
     * An explicitly stored flag wins. When no flag exists, the policy counts as configured if the
     * allowed set is not empty.
     */
    fun isRestrictedAppPolicyConfigured(): Boolean {
        return if (regularPrefs.contains(KEY_RESTRICTED_APP_POLICY_CONFIGURED)) {
            regularPrefs.getBoolean(KEY_RESTRICTED_APP_POLICY_CONFIGURED, false)
        } else {
            getRestrictedAppAllowedPackages().isNotEmpty()
        }
    }

    fun isRestrictedAppPolicyEnabled(): Boolean = isRestrictedAppPolicyConfigured()

    /**
     * Null means the key is absent, which isRestrictedAppAllowed treats differently from an empty
     * set.
     */
    fun getRestrictedAppKnownPackages(): Set<String>? {
        if (!regularPrefs.contains(KEY_RESTRICTED_APP_KNOWN_PACKAGES)) return null
        return regularPrefs.getStringSet(KEY_RESTRICTED_APP_KNOWN_PACKAGES, emptySet())
            .orEmpty()
            .filterNot { it.isBlank() }
            .toSet()
    }

    private fun getRestrictedAppMigrationVersion(): Int =
        regularPrefs.getInt(KEY_RESTRICTED_APP_MIGRATION_VERSION, 0)

    private fun setRestrictedAppMigrationVersion(value: Int) {
        regularPrefs.edit().putInt(KEY_RESTRICTED_APP_MIGRATION_VERSION, value).apply()
    }

    /**
     * Runs at most once per migration version. If the policy is on and no known list exists, it
     * adds every launchable package that LaunchableAppProvider reports as a system package to the
     * allowed set. The version is recorded even when nothing changed, so later calls return at the
     * first check.
     */
    fun migrateRestrictedAppPolicyIfNeeded() {
        if (getRestrictedAppMigrationVersion() >= CURRENT_MIGRATION_VERSION) return

        if (isRestrictedAppPolicyEnabled() && getRestrictedAppKnownPackages() == null) {
            val currentPackages = LaunchableAppProvider.listLaunchableApps(appContext)
                .map { it.packageName }
            val systemNewPackages = currentPackages.filter {
                LaunchableAppProvider.isSystemPackage(appContext.packageManager, it)
            }
            if (systemNewPackages.isNotEmpty()) {
                val newAllowed = getRestrictedAppAllowedPackages() + systemNewPackages
                saveRestrictedAppPolicy(
                    allowedPackages = newAllowed,
                    knownPackages = null,
                    policyConfigured = true
                )
            }
        }
        setRestrictedAppMigrationVersion(CURRENT_MIGRATION_VERSION)
    }

    /**
     * Runs the migration first, so the check sees migrated data. For example, with allowed {a} and
     * known {a, b}: a is allowed, b is blocked, and c is allowed because it is not in the known
     * list. With no known list, c is blocked.
     */
    fun isRestrictedAppAllowed(packageName: String): Boolean {
        migrateRestrictedAppPolicyIfNeeded()
        if (!isRestrictedAppPolicyEnabled()) return true
        if (getRestrictedAppAllowedPackages().contains(packageName)) return true
        val knownPackages = getRestrictedAppKnownPackages() ?: return false
        return packageName !in knownPackages
    }

    /**
     * Records only the latest offending package; a second call overwrites the first.
     */
    fun markRestrictedAppViolationPending(packageName: String) {
        regularPrefs.edit()
            .putBoolean(KEY_RESTRICTED_APP_VIOLATION_PENDING, true)
            .putString(KEY_RESTRICTED_APP_VIOLATION_PACKAGE, packageName)
            .apply()
    }

    fun clearRestrictedAppViolationPending() {
        regularPrefs.edit()
            .putBoolean(KEY_RESTRICTED_APP_VIOLATION_PENDING, false)
            .remove(KEY_RESTRICTED_APP_VIOLATION_PACKAGE)
            .apply()
    }

    fun isRestrictedAppViolationPending(): Boolean {
        return regularPrefs.getBoolean(KEY_RESTRICTED_APP_VIOLATION_PENDING, false)
    }

    fun getRestrictedAppViolationPackage(): String? {
        return regularPrefs.getString(KEY_RESTRICTED_APP_VIOLATION_PACKAGE, null)
    }

    /**
     * Auto-start stays off until it is explicitly enabled.
     */
    fun isAutoStartEnabled(): Boolean {
        return regularPrefs.getBoolean(KEY_AUTO_START_ENABLED, false)
    }

    fun setAutoStartEnabled(enabled: Boolean) {
        regularPrefs.edit().putBoolean(KEY_AUTO_START_ENABLED, enabled).apply()
    }

    fun hasConfirmedAutoStartSetting(): Boolean {
        return regularPrefs.getBoolean(KEY_AUTO_START_CONFIRMED, false)
    }

    fun setAutoStartSettingConfirmed() {
        regularPrefs.edit().putBoolean(KEY_AUTO_START_CONFIRMED, true).apply()
    }

    fun isInitialPasswordChangePending(): Boolean {
        return regularPrefs.getBoolean(KEY_INITIAL_PASSWORD_CHANGE_PENDING, false)
    }

    fun setInitialPasswordChangePending(pending: Boolean) {
        regularPrefs.edit().putBoolean(KEY_INITIAL_PASSWORD_CHANGE_PENDING, pending).apply()
    }

    /**
     * Absent keys read as null for the bucket and 0 for every number, so a cleared or never-saved
     * state comes back with all fields zero.
     */
    fun getWatchUsageState(): WatchUsageState = WatchUsageState(
        bucket = regularPrefs.getString(KEY_WATCH_USAGE_BUCKET, null),
        sessionCount = regularPrefs.getInt(KEY_WATCH_USAGE_SESSION_COUNT, 0),
        sessionStartedAt = regularPrefs.getLong(KEY_WATCH_USAGE_SESSION_STARTED_AT, 0L),
        remainingMs = regularPrefs.getLong(KEY_WATCH_USAGE_REMAINING_MS, 0L),
        pausedAt = regularPrefs.getLong(KEY_WATCH_USAGE_PAUSED_AT, 0L),
        breakEndsAt = regularPrefs.getLong(KEY_WATCH_USAGE_BREAK_ENDS_AT, 0L),
        sessionDurationMs = regularPrefs.getLong(KEY_WATCH_USAGE_SESSION_DURATION_MS, 0L),
        sessionExpiresAt = regularPrefs.getLong(KEY_WATCH_USAGE_SESSION_EXPIRES_AT, 0L)
    )

    /**
     * All eight fields are written in one edit. A null bucket removes its key.
     */
    fun saveWatchUsageState(state: WatchUsageState) {
        regularPrefs.edit()
            .putString(KEY_WATCH_USAGE_BUCKET, state.bucket)
            .putInt(KEY_WATCH_USAGE_SESSION_COUNT, state.sessionCount)
            .putLong(KEY_WATCH_USAGE_SESSION_STARTED_AT, state.sessionStartedAt)
            .putLong(KEY_WATCH_USAGE_REMAINING_MS, state.remainingMs)
            .putLong(KEY_WATCH_USAGE_PAUSED_AT, state.pausedAt)
            .putLong(KEY_WATCH_USAGE_BREAK_ENDS_AT, state.breakEndsAt)
            .putLong(KEY_WATCH_USAGE_SESSION_DURATION_MS, state.sessionDurationMs)
            .putLong(KEY_WATCH_USAGE_SESSION_EXPIRES_AT, state.sessionExpiresAt)
            .apply()
    }

    /**
     * Removes exactly the eight keys that saveWatchUsageState writes, so the next
     * getWatchUsageState returns the default values.
     */
    fun clearWatchUsageState() {
        regularPrefs.edit()
            .remove(KEY_WATCH_USAGE_BUCKET)
            .remove(KEY_WATCH_USAGE_SESSION_COUNT)
            .remove(KEY_WATCH_USAGE_SESSION_STARTED_AT)
            .remove(KEY_WATCH_USAGE_REMAINING_MS)
            .remove(KEY_WATCH_USAGE_PAUSED_AT)
            .remove(KEY_WATCH_USAGE_BREAK_ENDS_AT)
            .remove(KEY_WATCH_USAGE_SESSION_DURATION_MS)
            .remove(KEY_WATCH_USAGE_SESSION_EXPIRES_AT)
            .apply()
    }
}
