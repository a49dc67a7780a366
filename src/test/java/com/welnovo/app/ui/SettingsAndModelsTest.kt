/*
 * Tests the settings screen and the model picker against the app's `ChatViewModel`, with mock
 * servers built by `platform`. The first test types a new server address and token through the
 * screen. It then checks that both are persisted in `SettingsStore` and that the next template
 * request carries the token as a Bearer header. The second test picks two templates in a row while
 * the first one's template answer is held by a latch. It checks that the late answer does not
 * replace the second pick's welcome.
 */
package com.welnovo.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welnovo.app.data.SettingsStore
import com.welnovo.app.json
import com.welnovo.app.platform
import com.welnovo.app.useServer
import com.welnovo.app.waitIdleUntil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Settings and the model picker, each screen on the app's own view model. */
@RunWith(AndroidJUnit4::class)
class SettingsAndModelsTest {
    @get:Rule val rule = createComposeRule()
    /** Holds the secretary template's answer back until it is counted down. */
    private val secretaryReply = CountDownLatch(1)
    /**
     * Maps request paths to answers. The secretary path blocks until `secretaryReply` is counted
     * down or ten seconds pass.
     */
    private val templates = platform(
        "/v1/templates" to {
            json("""{"templates":[{"name":"secretary"},{"name":"analyst","welcome":"Numbers"}],"total":2}""")
        },
        "/v1/templates/secretary" to { secretaryReply.await(10, TimeUnit.SECONDS); json("""{"name":"secretary","welcome":"Hello"}""") },
        "/v1/templates/analyst" to { json("""{"name":"analyst","welcome":"Numbers"}""") },
    )

    @Test fun settingsSavedThroughTheScreenAreStoredAndUsedByTheNextRequest() {
        // The view model starts out pointed at an empty server, so the templates address can only
        // come from what is typed on the screen.
        val old = platform()
        useServer(old)
        val vm = ChatViewModel(ApplicationProvider.getApplicationContext())
        var closed = false
        rule.setContent { MaterialTheme { SettingsScreen(model = vm, onBack = { closed = true }) } }
        // Drops the trailing slash from the root URL, because the stored address is compared to
        // `newUrl` exactly.
        val newUrl = templates.url("/").toString().trimEnd('/')
        rule.onNodeWithText("Адрес сервера").performTextReplacement(newUrl)
        rule.onNodeWithText("Токен").performTextReplacement("tok2")
        rule.onNodeWithText("Done").performClick()
        assertEquals(true, closed)

        val store = SettingsStore(ApplicationProvider.getApplicationContext())
        // A separate `SettingsStore` reads the persisted values back. `runBlocking` takes the
        // first emitted settings on each poll.
        rule.waitIdleUntil { runBlocking { store.settings.first() }.let { it.baseUrl == newUrl && it.authToken == "tok2" } }
        rule.waitIdleUntil { vm.settings.value.authToken == "tok2" }
        vm.loadModels()
        // The first request the templates server records after `loadModels` must be the list call
        // with the new token.
        val sent = templates.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/v1/templates", sent.path)
        assertEquals("Bearer tok2", sent.getHeader("Authorization"))
    }

    @Test fun pickingATemplateSelectsIt() {
        useServer(templates)
        val vm = ChatViewModel(ApplicationProvider.getApplicationContext())
        vm.loadModels()
        rule.setContent { MaterialTheme { ModelPickerScreen(model = vm, onPick = { vm.selectModel(it) }, onOpenSettings = {}) } }
        // Waits until both entries of the template list have loaded before clicking.
        rule.waitIdleUntil { vm.templates.value.size == 2 }
        rule.onNodeWithText("secretary").performClick()
        rule.onNodeWithText("analyst").performClick()
        assertEquals("analyst", vm.selectedModel.value)
        // The first pick's late template answer leaves the second pick's welcome in place.
        rule.waitIdleUntil { vm.welcome.value == "Numbers" }
        // Released only after the analyst welcome is shown. The sleep lets the late secretary
        // answer arrive before the final check.
        secretaryReply.countDown()
        Thread.sleep(500)
        rule.waitForIdle()
        assertEquals("Numbers", vm.welcome.value)
    }
}
