package com.jaltavel.app

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

/** The accessibility setting that lets [ShortVideoService] run. */
object ScreenSetting {

    /** Whether the system's enabled accessibility services include [ShortVideoService]. */
    fun enabled(context: Context): Boolean {
        val ours = ComponentName(context, ShortVideoService::class.java)
        val list = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false
        return list.split(':').any { ComponentName.unflattenFromString(it) == ours }
    }
}
