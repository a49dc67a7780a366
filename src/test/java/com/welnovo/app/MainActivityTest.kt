/*
 * Drives MainActivity under Robolectric against a MockWebServer that plays the platform, with the
 * app's stored base URL pointed at it before launch. start serves one template, secretary, whose
 * login.required flag each test chooses. It also serves a password-login route that accepts only
 * the password secret, and an extension API that echoes its request body. The first test follows
 * the no-login path into the agent web page, through its JavaScript bridge and back to chat. The
 * second follows the required-login path through a failed and then a successful password login.
 */
package com.welnovo.app

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.lifecycle.ViewModelProvider
import com.welnovo.app.ui.AgentWebBridge
import com.welnovo.app.ui.ChatViewModel
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Start, the agent web UI and login, through MainActivity as the launcher starts it. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var server: MockWebServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * The server and the stored base URL are set up before launch, so the activity starts already
     * pointed at this server.
     */
    private fun start(loginRequired: Boolean): String {
        val tpl = """{"name":"secretary","login":{"enabled":true,"required":$loginRequired,"allow_users":true}}"""
        server = platform(
            "/v1/templates" to { json("""{"templates":[$tpl],"total":1}""") },
            "/v1/templates/secretary" to { json(tpl) },
            "/v1/login/password" to { r ->
                if (r.body.readUtf8().contains("\"password\":\"secret\"")) json("""{"user_id":"user-alice","token":"t1"}""")
                else json("""{"error":"invalid"}""", 401)
            },
            "/ext/secretary/api" to { r -> json("""{"ok":true,"got":${r.body.readUtf8()}}""") },
        )
        val base = useServer(server)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return base
    }

    @After fun stop() { scenario.close(); server.shutdown() }

    @Test fun startShowsTheAgentWebUiWhoseBridgeAnswersFromThePlatformAndOpensChat() {
        val base = start(loginRequired = false)
        // With login not required and only one template, the app is expected to load that
        // template's web page under /ext/secretary/.
        rule.waitIdleUntil { scenario.webView()?.let { shadowOf(it).lastLoadedUrl } == "$base/ext/secretary/" }
        var vm: ChatViewModel? = null
        scenario.onActivity { vm = ViewModelProvider(it)[ChatViewModel::class.java] }
        // The view model comes from the activity's own ViewModelProvider, so it is the same
        // instance the UI uses. With a single template, that template must also be the selected
        // model.
        rule.waitIdleUntil { vm!!.templates.value.map { it.name } == listOf("secretary") }
        assertEquals("secretary", vm!!.selectedModel.value)
        // Launching requests exactly one runtime permission, POST_NOTIFICATIONS.
        scenario.onActivity { assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single()) }

        val bridge = shadowOf(scenario.webView()).getJavascriptInterface("AgentBridge") as AgentWebBridge
        // The bridge call reaches /ext/secretary/api, and the echo shows what was sent: the action
        // name plus args as a JSON object, not as a quoted string.
        assertEquals("""{"ok":true,"got":{"action":"status","args":{"x":1}}}""", bridge.api("status", """{"x":1}"""))
        vm!!.logout()
        // Waits until clearWebToken is back to false after logout before using the bridge again.
        rule.waitIdleUntil { !vm!!.clearWebToken.value }
        bridge.openChat()
        // openChat has to remove the WebView from the window; after that, the chat screen shows
        // the template name.
        rule.waitIdleUntil { scenario.webView() == null }
        rule.onAllNodesWithText("secretary").onFirst().assertExists()
    }

    @Test fun requiredLoginShowsLoginScreenUntilPasswordLoginSucceeds() {
        start(loginRequired = true)
        // The login screen is recognised by its password field. runCatching turns a missing node
        // into false, so the wait keeps polling.
        rule.waitIdleUntil { runCatching { rule.onNodeWithText("Пароль").assertExists() }.isSuccess }
        rule.onNodeWithText("Имя пользователя").performTextInput("alice")
        rule.onNodeWithText("Пароль").performTextInput("wrong")
        rule.onNodeWithText("Войти").performClick()
        // A rejected login must show text containing the status code 401.
        rule.waitIdleUntil { runCatching { rule.onNodeWithText("401", substring = true).assertExists() }.isSuccess }

        // Replacement overwrites wrong; performTextInput would append to it instead.
        rule.onNodeWithText("Пароль").performTextReplacement("secret")
        rule.onNodeWithText("Войти").performClick()
        rule.waitIdleUntil { scenario.webView() != null }
    }
}
