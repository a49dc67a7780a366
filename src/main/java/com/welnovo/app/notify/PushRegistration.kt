/*
 * UnifiedPush spoken directly, without the connector library: the distributor is another app that
 * is asked by broadcast to register this one, and answers with broadcasts to PushReceiver. Every
 * broadcast carries the app's token, a random UUID made once and kept in SharedPreferences.
 */
package com.welnovo.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welnovo.app.data.AttentionEvent
import com.welnovo.app.data.SettingsStore
import com.welnovo.app.data.WelnoVoApi
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

object PushRegistration {
    private const val REGISTER = "org.unifiedpush.android.distributor.REGISTER"

    /** Asks the first installed distributor to register the app; without one nothing happens. */
    fun ensureRegistered(context: Context) {
        val distributor = context.packageManager.queryBroadcastReceivers(Intent(REGISTER), 0)
            .map { it.activityInfo.packageName }
            .firstOrNull { it != context.packageName } ?: return
        context.sendBroadcast(
            Intent(REGISTER).setPackage(distributor)
                .putExtra("token", token(context))
                .putExtra("application", context.packageName),
        )
    }

    internal fun token(context: Context): String {
        val prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE)
        return prefs.getString("token", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
    }
}

private val json = Json { ignoreUnknownKeys = true }

/** The distributor's answers. Only NEW_ENDPOINT and MESSAGE with the app's token matter. */
class PushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getStringExtra("token") != PushRegistration.token(context)) return
        when (intent.action) {
            // The platform learns the endpoint; the broadcast is held open until it has answered.
            "org.unifiedpush.android.connector.NEW_ENDPOINT" -> {
                val endpoint = intent.getStringExtra("endpoint") ?: return
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        WelnoVoApi.from(SettingsStore(context).settings.first()).registerPush(endpoint)
                    } finally {
                        pending.finish()
                    }
                }
            }
            // A message that is not an AttentionEvent is dropped.
            "org.unifiedpush.android.connector.MESSAGE" -> {
                val text = intent.getByteArrayExtra("bytesMessage")?.decodeToString()
                    ?: intent.getStringExtra("message") ?: return
                runCatching { json.decodeFromString<AttentionEvent>(text) }.getOrNull()
                    ?.let { AttentionNotifier(context).show(it) }
            }
        }
    }
}
