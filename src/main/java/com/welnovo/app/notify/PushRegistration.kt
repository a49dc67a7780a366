package com.welnovo.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

object PushRegistration {
    fun ensureRegistered(context: Context) {}
}

class PushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
