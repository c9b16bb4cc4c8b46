package com.dalvodex.sms_c

import android.app.Application
import com.dalvodex.sms_c.service.NotificationHelper

class SMSCApplication : Application() {
    /**
     * Runs before any activity starts, so channels exist before the first notification.
     */
    override fun onCreate() {
        super.onCreate()
        // Create notification channels once at startup
        NotificationHelper.createChannels(this)
    }
}
