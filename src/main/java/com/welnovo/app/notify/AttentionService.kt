/*
 * While notifications are on, a foreground service keeps one attention event stream open to the
 * platform and posts every event through AttentionNotifier. The stream is opened again 5 s after
 * it fails or ends, and at once when a start command brings a different base URL.
 */
package com.welnovo.app.notify

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.welnovo.app.data.SettingsStore
import com.welnovo.app.data.WelnoVoApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AttentionService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var baseUrl: String? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notifier = AttentionNotifier(this)
        notifier.ensureServiceChannel()
        // ServiceCompat passes the type only where the platform takes it (API 29+).
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notifier.serviceNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        // A sticky restart brings no intent, and the same URL again keeps the running stream.
        val url = intent?.getStringExtra(EXTRA_BASE_URL)
        if (job == null || (url != null && url != baseUrl)) {
            baseUrl = url
            job?.cancel()
            job = scope.launch {
                while (true) {
                    // The client is built anew each time, so it follows the stored settings.
                    runCatching {
                        WelnoVoApi.from(SettingsStore(this@AttentionService).settings.first())
                            .attentionEvents().collect { notifier.show(it) }
                    }
                    delay(5_000) // also where a cancelled job stops
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_BASE_URL = "base_url"

        /** Starts the service (or hands it the base URL again) when enabled, stops it otherwise. */
        fun refresh(context: Context, enabled: Boolean, baseUrl: String) {
            val intent = Intent(context, AttentionService::class.java)
            if (enabled) ContextCompat.startForegroundService(context, intent.putExtra(EXTRA_BASE_URL, baseUrl))
            else context.stopService(intent)
        }
    }
}
