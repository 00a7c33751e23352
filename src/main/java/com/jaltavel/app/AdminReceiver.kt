package com.jaltavel.app

import android.app.admin.DeviceAdminReceiver

/** Device admin receiver. */
class AdminReceiver : DeviceAdminReceiver()
