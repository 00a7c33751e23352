package com.jaltavel.app

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.security.SecureRandom

/** The app's settings, kept in its own SharedPreferences. */
object Prefs {

    private const val FILE = "jaltavel"
    private const val KEY_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** The server address as typed or claimed; "" when none. */
    fun address(ctx: Context): String = prefs(ctx).getString("address", "").orEmpty()
    fun setAddress(ctx: Context, value: String) = prefs(ctx).edit().putString("address", value).apply()

    /** The organisation profile the address came with; "" when none. */
    fun profileName(ctx: Context): String = prefs(ctx).getString("profile_name", "").orEmpty()
    fun setProfileName(ctx: Context, value: String) = prefs(ctx).edit().putString("profile_name", value).apply()

    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean("enabled", false)
    fun setEnabled(ctx: Context, value: Boolean) = prefs(ctx).edit().putBoolean("enabled", value).apply()

    /** [Pin.create]'s value; "" when no PIN is set. */
    fun pinHash(ctx: Context): String = prefs(ctx).getString("pin_hash", "").orEmpty()
    fun setPinHash(ctx: Context, value: String) = prefs(ctx).edit().putString("pin_hash", value).apply()

    /** Whether the device-owner lock is on. */
    fun locked(ctx: Context): Boolean = prefs(ctx).getBoolean("locked", false)
    fun setLocked(ctx: Context, value: Boolean) = prefs(ctx).edit().putBoolean("locked", value).apply()

    fun blockShortVideos(ctx: Context): Boolean = prefs(ctx).getBoolean("block_short_videos", false)
    fun setBlockShortVideos(ctx: Context, value: Boolean) =
        prefs(ctx).edit().putBoolean("block_short_videos", value).apply()

    /** Whether the operator was last told that the screen setting is off. */
    fun screenSettingReportedOff(ctx: Context): Boolean = prefs(ctx).getBoolean("screen_setting_reported_off", false)
    fun setScreenSettingReportedOff(ctx: Context, value: Boolean) =
        prefs(ctx).edit().putBoolean("screen_setting_reported_off", value).apply()

    /** This device's key for check-ins: 32 random characters, made on first use and kept. */
    @Synchronized
    fun deviceKey(ctx: Context): String {
        prefs(ctx).getString("device_key", null)?.let { return it }
        val random = SecureRandom()
        val key = String(CharArray(32) { KEY_ALPHABET[random.nextInt(KEY_ALPHABET.length)] })
        prefs(ctx).edit().putString("device_key", key).apply()
        return key
    }

    /** The phone's own name as the system knows it; "" when it has none. */
    fun deviceName(ctx: Context): String =
        Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME).orEmpty()

    /** PIN attempts, kept in the same preferences. */
    fun pinAttempts(ctx: Context): PinAttemptStore = object : PinAttemptStore {
        override var failures: Int
            get() = prefs(ctx).getInt("pin_failures", 0)
            set(value) = prefs(ctx).edit().putInt("pin_failures", value).apply()
        override var lockedUntil: Long
            get() = prefs(ctx).getLong("pin_locked_until", 0L)
            set(value) = prefs(ctx).edit().putLong("pin_locked_until", value).apply()
    }
}
