package com.welnovo.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welnovo.app.data.SettingsStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** A local platform for tests: each path (query left off) answered by its route, others 404. */
fun platform(vararg routes: Pair<String, (RecordedRequest) -> MockResponse>): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            routes.toMap()[request.path?.substringBefore('?')]?.invoke(request) ?: MockResponse().setResponseCode(404)
    }
}

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** Points the app's own base-URL setting at [server], as the settings screen would. */
fun useServer(server: MockWebServer): String = useBaseUrl(server.url("/").toString().trimEnd('/'))

fun useBaseUrl(url: String): String {
    runBlocking { SettingsStore(ApplicationProvider.getApplicationContext()).setBaseUrl(url) }
    return url
}

/** The WebView that the activity shows, if any. */
fun ActivityScenario<*>.webView(): WebView? {
    var found: WebView? = null
    fun find(v: View) { if (v is WebView) found = v else if (v is ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) } }
    onActivity { find(it.window.decorView) }
    return found
}

/** Waits, running the main looper and the composition, until [condition] holds (10 s at most). */
fun ComposeTestRule.waitIdleUntil(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }
