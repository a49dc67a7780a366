/*
 * Checks UnifiedPush registration under Robolectric, using the `app`, mock `server` and
 * `awaitNotification` that the base class supplies. `ensureRegistered` must find a distributor
 * through its REGISTER intent filter and send it a REGISTER broadcast that carries the app's
 * package and a token. Connector broadcasts back to the app are acted on only when their token
 * matches that one. A matching NEW_ENDPOINT posts the endpoint to the server, and a matching
 * MESSAGE posts a notification.
 */
package com.welnovo.app.notify

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(AndroidJUnit4::class)
class PushRegistrationTest : NotifyTestBase() {
    private val register = "org.unifiedpush.android.distributor.REGISTER"
    private val connector = "org.unifiedpush.android.connector."
    private val event = """{"title":"Hi","level":"alert"}""".toByteArray()

    /**
     * Adds the token extra before `build`, so a test can add further extras. Idling the main
     * looper makes the receiver run before the test asserts.
     */
    private fun deliver(action: String, token: String?, build: Intent.() -> Unit) {
        // Through the manifest's receiver, which is also what gives it a PendingResult for goAsync.
        app.sendBroadcast(Intent(connector + action).setPackage(app.packageName).putExtra("token", token).apply(build))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun registersWithDistributorAndTakesItsBroadcasts() {
        val distributor = ComponentName("org.example.distributor", "org.example.distributor.Register")
        // Without a receiver whose filter matches REGISTER, the registration lookup would find no
        // distributor and no broadcast would be captured.
        shadowOf(app.packageManager).apply {
            addReceiverIfNotPresent(distributor)
            addIntentFilterForReceiver(distributor, IntentFilter(register))
        }
        PushRegistration.ensureRegistered(app)
        val sent = shadowOf(app).broadcastIntents.single { it.action == register }
        assertEquals("org.example.distributor", sent.`package`)
        assertEquals(app.packageName, sent.getStringExtra("application"))
        // This token is the one the app itself generated, and every later broadcast must carry it
        // to be accepted.
        val token = sent.getStringExtra("token")!!

        // A foreign token is ignored: no request, no notification.
        deliver("NEW_ENDPOINT", "other") { putExtra("endpoint", "https://push.example/x") }
        deliver("MESSAGE", "other") { putExtra("bytesMessage", event) }
        // With a one-second timeout, `takeRequest` returns null when nothing reached the server.
        assertNull(server.takeRequest(1, SECONDS))
        assertNull(awaitNotification("welnovo_alert", tries = 1))

        // Queues an empty success answer for the registration POST that the matching endpoint
        // triggers.
        server.enqueue(MockResponse())
        deliver("NEW_ENDPOINT", token) { putExtra("endpoint", "https://push.example/x") }
        val req = server.takeRequest(10, SECONDS)!!
        assertEquals("POST /v1/push/register", "${req.method} ${req.path}")
        assertEquals("""{"kind":"unifiedpush","endpoint":"https://push.example/x"}""", req.body.readUtf8())

        // A garbled message must not crash the receiver; a good one is posted.
        deliver("MESSAGE", token) { putExtra("message", "not json") }
        deliver("MESSAGE", token) { putExtra("bytesMessage", event) }
        // The garbled message posts nothing, so a notification titled "Hi" can only come from the
        // good event.
        assertEquals("Hi", awaitNotification("welnovo_alert", tries = 1)!!.extras.getString(Notification.EXTRA_TITLE))
    }
}
