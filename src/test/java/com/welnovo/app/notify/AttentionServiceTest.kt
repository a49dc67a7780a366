/*
 * Follows one alarm from the attention stream into the app. Creating a ChatViewModel starts
 * AttentionService. The service reads an event from /v1/attention/stream and posts a notification
 * on the alarm channel, whose full-screen intent opens AlertActivity. That activity's Open button
 * starts MainActivity and finishes. Turning notifications off through the view model then stops
 * the service. NotifyTestBase supplies the server and the permission.
 */
package com.welnovo.app.notify

import android.content.ComponentName
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welnovo.app.MainActivity
import com.welnovo.app.ui.ChatViewModel
import com.welnovo.app.waitIdleUntil
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AttentionServiceTest : NotifyTestBase() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun streamedAlarmRingsAndOpensTheApp() {
        server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream")
            .setBody("data: {\"title\":\"Wake up\",\"body\":\"now\",\"level\":\"alarm\"}\n\n"))
        // The view model's settings collector starts the service: notifications are on by default.
        val vm = ChatViewModel(app)
        // Robolectric records started services without running them, so the test waits for the
        // recorded intent and builds the service from it by hand.
        compose.waitIdleUntil { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(AttentionService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        try {
            // The foreground notification goes on the service channel; the alarm itself goes on
            // welnovo_alarm.
            assertEquals(AttentionNotifier.SERVICE_CHANNEL_ID, shadowOf(service.get()).lastForegroundNotification.channelId)
            val n = awaitNotification("welnovo_alarm")!!
            assertEquals("/v1/attention/stream", server.takeRequest().path)
            // savedIntent is the Intent wrapped in the full-screen PendingIntent, which is checked
            // without sending it.
            val alert = shadowOf(n.fullScreenIntent).savedIntent
            assertEquals(AlertActivity::class.java.name, alert.component?.className)
            assertEquals("Wake up", alert.getStringExtra("attention_title"))

            val activity = Robolectric.buildActivity(AlertActivity::class.java, alert).setup().get()
            compose.onNodeWithText("Wake up").assertIsDisplayed()
            compose.onNodeWithText("Открыть").performClick()
            assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(activity).nextStartedActivity.component)
            assertTrue(activity.isFinishing)
        } finally {
            service.destroy()
        }
        // Stopping is observed as a recorded stop intent once the settings flow reports
        // notifications off.
        vm.setNotificationsEnabled(false)
        compose.waitIdleUntil { !vm.settings.value.notificationsEnabled }
        assertEquals(AttentionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
