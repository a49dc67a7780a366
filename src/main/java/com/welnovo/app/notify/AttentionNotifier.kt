/*
 * Posts attention notifications to the system, routing each event by its lowercased level to one
 * of five channels that are created on first use. Events that ask for attention become ongoing,
 * max-priority notifications in the call or alarm category, with a full-screen intent to
 * AlertActivity that carries the event fields as extras. A separate minimal channel and an ongoing
 * notification serve a foreground service, and ensureServiceChannel must run before
 * serviceNotification is posted. Notification ids are hashed from the event, so re-posting the
 * same event replaces the earlier one rather than stacking.
 */
package com.welnovo.app.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.welnovo.app.MainActivity
import com.welnovo.app.R
import com.welnovo.app.data.AttentionEvent

/** Постит уведомления ATTENTION. Для событий, требующих внимания, — с fullScreenIntent. */
class AttentionNotifier(private val context: Context) {

    /**
     * The notification manager is resolved once when the notifier is constructed and is shared by
     * every method.
     */
    private val nm: NotificationManager = context.getSystemService(NotificationManager::class.java)

    /** Канал для foreground-сервиса (тихий, без значка). */
    fun ensureServiceChannel() {
        // The channel is created only when it is absent, so an existing channel keeps whatever
        // settings it already has.
        if (nm.getNotificationChannel(SERVICE_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    SERVICE_CHANNEL_ID,
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_MIN,
                ).apply {
                    description = "Уведомления о внимании, пока приложение в фоне"
                    setShowBadge(false)
                },
            )
        }
    }

    /** Уведомление-плашка для foreground-сервиса (не пробуждает). */
    fun serviceNotification(): Notification =
        NotificationCompat.Builder(context, SERVICE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Подключено — уведомления в фоне включены")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(contentIntent())
            .build()

    /**
     * Checks permission, makes sure the channels exist, builds the notification, and posts it
     * under the id derived from idFor.
     */
    fun show(ev: AttentionEvent) {
        // On Android 13 and later, without POST_NOTIFICATIONS the event is dropped silently and no
        // channels are created.
        if (!canPost()) return
        ensureChannels()
        // The level is lowercased so that "ALARM" and "alarm" pick the same channel and priority.
        // The full-screen extras still carry the original ev.level.
        val level = ev.level.lowercase()
        // This one flag drives auto-cancel, ongoing, priority, category and whether a full-screen
        // intent is attached.
        val ring = ev.asksForAttention

        val builder = NotificationCompat.Builder(context, channelIdFor(level))
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(ev.title.ifBlank { context.getString(R.string.app_name) })
            .setContentText(ev.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(ev.body))
            .setContentIntent(contentIntent())
            .setAutoCancel(!ring)
            .setOngoing(ring) // для силовых — sticky: пока не убрали, лежит в шторке
            .setPriority(priorityFor(ring, level))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setWhen(System.currentTimeMillis())

        // The category is CALL only for level "call"; every other ringing level is ALARM. The
        // channel still follows the level, so "silent" with asksForAttention true goes to the
        // silent channel with PRIORITY_MAX and a full-screen intent.
        if (ring) {
            builder.setCategory(if (level == "call") NotificationCompat.CATEGORY_CALL
                                else NotificationCompat.CATEGORY_ALARM)
            // The request code equals the notification id, so different events get separate
            // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when the same event is
            // posted again.
            builder.setFullScreenIntent(
                fullScreenIntent(ev, idFor(ev, level)), /* highPriority = */ true,
            )
        }

        // idFor is recomputed here from the same inputs, so it matches the request code used for
        // the full-screen intent.
        nm.notify(idFor(ev, level), builder.build())
    }

    // --- channels ---

    private fun ensureChannels() {
        // Each channel below is registered only if missing. This one is low importance with sound
        // and vibration explicitly turned off.
        if (nm.getNotificationChannel(CHANNEL_SILENT) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_SILENT, "Тихие уведомления",
                    NotificationManager.IMPORTANCE_LOW).apply { setSound(null, null); enableVibration(false) },
            )
        }
        if (nm.getNotificationChannel(CHANNEL_NOTIFY) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_NOTIFY, "Уведомления",
                    NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        if (nm.getNotificationChannel(CHANNEL_ALERT) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ALERT, "Важные уведомления",
                    NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(true) },
            )
        }
        // Uses the default alarm sound with alarm usage. The vibration pattern starts with no
        // delay, then gives three 1000 ms buzzes separated by 500 ms pauses.
        if (nm.getNotificationChannel(CHANNEL_ALARM) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ALARM, "Будильник",
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build(),
                    )
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0, 1000, 500, 1000, 500, 1000)
                    bypassDnd(this)
                },
            )
        }
        // Uses the default ringtone with ringtone usage. The vibration alternates 1000 ms on and
        // 1000 ms off three times.
        if (nm.getNotificationChannel(CHANNEL_CALL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_CALL, "Звонок",
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
                    )
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0, 1000, 1000, 1000, 1000, 1000)
                    bypassDnd(this)
                },
            )
        }
    }

    /** Создаёт канал, если его ещё нет, и настраивает его перед регистрацией. */
    private fun createChannel(
        id: String,
        name: String,
        importance: Int,
        configure: NotificationChannel.() -> Unit,
    ) {
        // The configure block runs before registration, because most channel settings no longer
        // take effect once a channel exists.
        if (nm.getNotificationChannel(id) != null) return
        val channel = NotificationChannel(id, name, importance)
        channel.configure()
        nm.createNotificationChannel(channel)
    }

    /** Отказ (SecurityException) игнорируем. */
    private fun bypassDnd(channel: NotificationChannel) {
        // If setBypassDnd throws, the channel is still created, just without the bypass flag.
        try { channel.setBypassDnd(true) } catch (e: SecurityException) { }
    }

    // --- intents ---

    private fun contentIntent(): PendingIntent {
        // Every notification shares request code 0, so they all reuse one PendingIntent. CLEAR_TOP
        // brings an existing MainActivity to the front instead of stacking a new one.
        val i = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun fullScreenIntent(ev: AttentionEvent, requestCode: Int): PendingIntent {
        val i = Intent(context, AlertActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("attention_title", ev.title)
            putExtra("attention_body", ev.body)
            putExtra("attention_level", ev.level)
            putExtra("attention_ring", ev.asksForAttention)
        }
        return PendingIntent.getActivity(
            context, requestCode, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    // --- helpers ---

    private fun canPost(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * NUL separators keep fields from merging, so title "ab" with body "c" and title "a" with body
     * "bc" produce different keys. A null sessionId counts as empty, and a hash of 0 is replaced
     * by 1.
     */
    private fun idFor(ev: AttentionEvent, level: String): Int {
        val key = "$level\u0000${ev.sessionId ?: ""}\u0000${ev.title}\u0000${ev.body}"
        val h = key.hashCode()
        return if (h == 0) 1 else h
    }

    /**
     * Expects an already-lowercased level. Any value not listed, including "notify", falls through
     * to the default channel.
     */
    private fun channelIdFor(level: String): String = when (level) {
        "silent" -> CHANNEL_SILENT
        "alarm" -> CHANNEL_ALARM
        "call" -> CHANNEL_CALL
        "alert" -> CHANNEL_ALERT
        else -> CHANNEL_NOTIFY // "notify" и неизвестное
    }

    /**
     * A ringing event gets PRIORITY_MAX whatever its level. Otherwise the level maps silent to
     * LOW, alert to HIGH and everything else to DEFAULT.
     */
    private fun priorityFor(ring: Boolean, level: String): Int = when {
        ring -> NotificationCompat.PRIORITY_MAX
        level == "silent" -> NotificationCompat.PRIORITY_LOW
        level == "alert" -> NotificationCompat.PRIORITY_HIGH
        else -> NotificationCompat.PRIORITY_DEFAULT
    }

    companion object {
        private const val CHANNEL_SILENT = "welnovo_silent"
        private const val CHANNEL_NOTIFY = "welnovo_notify"
        private const val CHANNEL_ALERT = "welnovo_alert"
        private const val CHANNEL_ALARM = "welnovo_alarm"
        private const val CHANNEL_CALL = "welnovo_call"
        /**
         * Unlike the private channel ids, this one is public so callers outside the class can
         * reference the service channel.
         */
        const val SERVICE_CHANNEL_ID = "welnovo_service"
    }
}
