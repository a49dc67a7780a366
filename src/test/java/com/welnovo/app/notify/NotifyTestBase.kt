/*
 * Base class for notification tests. Before each test, the app's stored base URL is pointed at a
 * fresh MockWebServer and POST_NOTIFICATIONS is granted; after each test, the server is shut down.
 * Subclasses enqueue responses on server and poll for posted notifications with awaitNotification.
 */
package com.welnovo.app.notify

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.welnovo.app.useServer
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** A MockWebServer as the stored platform, with notifications allowed. */
abstract class NotifyTestBase {
    val app: Application = ApplicationProvider.getApplicationContext()
    val server = MockWebServer()
    /**
     * Set in startServer, so it is only valid inside a test.
     */
    lateinit var url: String

    @Before fun startServer() {
        url = useServer(server)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stopServer() = server.shutdown()

    /** The first notification on [channel], waiting for it up to [tries] × 0.1 s. */
    fun awaitNotification(channel: String, tries: Int = 100): Notification? {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        repeat(tries) {
            // Each try first runs the main looper's pending work, then sleeps so background
            // threads can advance. The default of 100 tries waits about 10 s.
            shadowOf(Looper.getMainLooper()).idle()
            nm.allNotifications.firstOrNull { it.channelId == channel }?.let { return it }
            Thread.sleep(100)
        }
        return null
    }
}
