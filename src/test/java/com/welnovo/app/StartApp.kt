package com.welnovo.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welnovo.app.ui.AgentWebBridge
import java.net.ServerSocket
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test (its name keeps it out of `mvn test`): starts the platform stand-in from
 * stubs/ on 127.0.0.1, points the app's base-URL setting at it, launches MainActivity under
 * Robolectric and prints what shows. The web page's part (calling the bridge) is done here.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val port = ServerSocket(0).use { it.localPort }
        val stub = ProcessBuilder("python3", "stubs/platform_server.py", "--port", "$port").redirectErrorStream(true).start()
        try {
            println(stub.inputStream.bufferedReader().readLine())
            useBaseUrl("http://127.0.0.1:$port")
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            rule.waitIdleUntil { scenario.webView()?.let { shadowOf(it).lastLoadedUrl } != null }
            val web = scenario.webView()
            println("WebView loads: " + shadowOf(web).lastLoadedUrl)
            val bridge = shadowOf(web).getJavascriptInterface("AgentBridge") as AgentWebBridge
            println("AgentBridge.api(\"status\") -> " + bridge.api("status", "{}"))
            bridge.openChat()
            rule.waitIdleUntil { scenario.webView() == null }
            fun texts(n: SemanticsNode): List<String> = listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString(),
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()) + n.children.flatMap(::texts)
            println("After AgentBridge.openChat(), the screen holds: " + texts(rule.onRoot().fetchSemanticsNode()))
            scenario.close()
        } finally {
            stub.destroy()
        }
    }
}
