package com.jaltavel.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.UserManager

/**
 * Device-owner lockdown.  All of it requires the app to be device owner.
 */
object Managed {

    fun isDeviceOwner(ctx: Context): Boolean =
        ctx.getSystemService(DevicePolicyManager::class.java)?.isDeviceOwnerApp(ctx.packageName) == true

    /** Lock the Jaltavel VPN in as always-on and block uninstalling the app. */
    fun lock(ctx: Context): Boolean {
        val dpm = ctx.getSystemService(DevicePolicyManager::class.java) ?: return false
        // DevicePolicyManager calls below require device owner, so a non-owner returns false
        // first.
        if (!dpm.isDeviceOwnerApp(ctx.packageName)) return false
        val admin = ComponentName(ctx, AdminReceiver::class.java)
        // Always-on without lockdown mode.
        dpm.setAlwaysOnVpnPackage(admin, ctx.packageName, false)
        dpm.setUninstallBlocked(admin, ctx.packageName, true)
        // No adding another VPN from Settings while this one is locked.
        dpm.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_VPN)
        return true
    }

    /** Wind-down only.  Does not turn the VPN off. */
    fun unlock(ctx: Context): Boolean {
        val dpm = ctx.getSystemService(DevicePolicyManager::class.java) ?: return false
        if (!dpm.isDeviceOwnerApp(ctx.packageName)) return false
        val admin = ComponentName(ctx, AdminReceiver::class.java)
        // Undoes lock in reverse order; a null package clears always-on.
        dpm.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_VPN)
        dpm.setUninstallBlocked(admin, ctx.packageName, false)
        dpm.setAlwaysOnVpnPackage(admin, null, false)
        return true
    }
}
