package com.welnovo.app.notify

import android.app.Service
import android.content.Context
import android.content.Intent

class AttentionService : Service() {
    override fun onBind(intent: Intent?) = null
    companion object {
        fun refresh(context: Context, enabled: Boolean, baseUrl: String) {}
    }
}
