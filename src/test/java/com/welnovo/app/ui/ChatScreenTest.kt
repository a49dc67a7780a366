/*
 * Drives `ChatScreen` end to end. `setUp` points the app at a MockWebServer whose dispatcher logs
 * every request into `requests` and answers by path. For chat completions, the answer depends on
 * the user's text. Tests type through `send`, wait with `waitForText`, and then assert on the
 * order and bodies in the request log or on `ChatViewModel` state. The fake result registry
 * answers each launch at once from `picked` or `saveTo`, so a test must set these before clicking.
 * `continuationGate` lets one test hold back a "load more" answer while it starts a new chat.
 */
package com.welnovo.app.ui

import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welnovo.app.json
import com.welnovo.app.useServer
import com.welnovo.app.waitIdleUntil
import java.io.File
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The chat screen against a MockWebServer platform. The chat reply depends on the user's text
 * ("hang", "input", "table", anything else); the file picker and the save dialog are answered by
 * a registry provided to the screen.
 */
@RunWith(AndroidJUnit4::class)
class ChatScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fresh server for each test instance; `tearDown` shuts it down.
     */
    private val server = MockWebServer()
    /** "METHOD path" and body of every request, in arrival order. */
    private val requests = CopyOnWriteArrayList<Pair<String, String>>()
    /**
     * Built in `setUp` only after `useServer`, so the view model reads the mock server's address.
     */
    private lateinit var vm: ChatViewModel
    /** Holds the "load more" answer back until it is counted down. */
    private var continuationGate = CountDownLatch(0)

    /**
     * Returned for every launch except `CreateDocument`, copied by `toList` at the moment of
     * launch.
     */
    private val picked = mutableListOf<Uri>()
    private var saveTo: Uri? = null
    private val owner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?,
            ) {
                // The result is dispatched synchronously, so the screen gets the files or the save
                // target in the same click. The cast is unchecked because each contract has its
                // own output type.
                val result: Any? = if (contract is ActivityResultContracts.CreateDocument) saveTo else picked.toList()
                @Suppress("UNCHECKED_CAST")
                dispatchResult(requestCode, result as O)
            }
        }
    }

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The body is read once here, because reading drains the recorded buffer. The
                // helpers look at the stored copy in `requests`.
                val body = request.body.readUtf8()
                val call = "${request.method} ${request.path}"
                requests += call to body
                return when {
                    // Every template path returns this welcome, which `setUp` waits for.
                    call.startsWith("GET /v1/templates/") -> json("""{"name":"secretary","welcome":"Здравствуйте!"}""")
                    call == "POST /v1/chat/completions" -> chat(body)
                    // The upload answers with the names of the parts it got.
                    call == "POST /v1/files" -> json(
                        Regex("filename=\"([^\"]+)\"").findAll(body)
                            .joinToString(",", """{"files":[""", "]}") { """{"name":"${it.groupValues[1]}"}""" },
                    )
                    call == "GET /v1/continuations/c1" -> {
                        // The latch starts at zero, so this returns at once unless a test has
                        // replaced it with a counted latch. Otherwise it waits until count-down or
                        // ten seconds.
                        continuationGate.await(10, TimeUnit.SECONDS)
                        json("""{"blocks":[$TABLE_PAGE2]}""")
                    }
                    else -> json("""{"ok":true}""")
                }
            }
        }
        val url = useServer(server)
        vm = ChatViewModel(ctx)
        // The view model picks up the new address only after its settings load, so selecting a
        // model earlier could reach the wrong server.
        rule.waitIdleUntil { vm.settings.value.baseUrl == url }
        vm.selectModel("secretary")
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                MaterialTheme { ChatScreen(vm, {}, {}) }
            }
        }
        // The welcome text shows that the template was fetched and the screen composed.
        waitForText("Здравствуйте!")
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun sendShowsStreamedReplyAndStopEndsStream() {
        send("hello")
        // The two token events "Ответ " and "готов" are shown joined as one reply.
        waitForText("Ответ готов")
        rule.onNodeWithText("найдено 3", substring = true).assertExists()

        // "hang" gets NO_RESPONSE, so the stream stays open until Stop is clicked. After that the
        // send button is back.
        send("hang")
        rule.onNodeWithContentDescription("Стоп").performClick()
        assertFalse(vm.isStreaming.value)
        rule.onNodeWithContentDescription("Отправить").assertExists()
    }

    @Test
    fun pickedAttachmentIsListedAndUploadedBeforeChat() {
        // Set before the click, because the registry answers the launch immediately.
        picked += file("note.txt", "hello attachment")
        rule.onNodeWithContentDescription("Прикрепить").performClick()
        waitForText("note.txt")
        send("with file")
        val chat = bodyAfterUpload("POST /v1/chat/completions", "hello attachment")
        // The server answers the upload with each part's filename, and the chat body must
        // reference that name.
        assertTrue(""""attachments":[{"name":"note.txt"""" in chat)
    }

    @Test
    fun inputRequestIsAnsweredWithPickedFiles() {
        send("input")
        waitForText("Приложите договор")
        picked += file("doc.txt", "contract bytes")
        // This button launches the picker, whose result is uploaded and then sent to the
        // input-respond call as `req-1`.
        rule.onNodeWithText("Выбрать файлы").performClick()
        val body = bodyAfterUpload("POST /v1/input/respond", "contract bytes")
        assertTrue(""""request_id":"req-1"""" in body && """"name":"doc.txt"""" in body)
    }

    @Test
    fun tableLoadsMoreRowsAndFileIsSaved() {
        send("table")
        waitForText("row 1")
        // The first page reports 1 of 2 rows and continuation `c1`. "Load more" fetches `GET
        // /v1/continuations/c1`, which appends "row 2".
        rule.onNodeWithText("Загрузить ещё").performScrollTo().performClick()
        waitForText("row 2")

        val out = File(ctx.cacheDir, "saved.txt")
        // `CreateDocument` launches get this URI, and the saved bytes are the base64-decoded data
        // of the `FILE` block.
        saveTo = Uri.fromFile(out)
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()
        rule.waitIdleUntil { out.exists() && out.readText() == "report body" }
    }

    @Test
    fun rowsArrivingAfterNewChatDoNotBringTheOldChatBack() {
        send("table")
        waitForText("row 1")
        // A count of one makes the continuation answer wait until the gate is opened.
        continuationGate = CountDownLatch(1)
        rule.onNodeWithText("Загрузить ещё").performScrollTo().performClick()
        // Once the request is logged, the fetch is in flight on the server side, so the new chat
        // starts while it is pending.
        rule.waitIdleUntil { requests.any { it.first == "GET /v1/continuations/c1" } }
        rule.onNodeWithContentDescription("Новый чат").performClick()
        continuationGate.countDown()
        // Gives the released answer time to reach the view model. The message list must stay empty
        // because the old chat's rows are dropped.
        Thread.sleep(500)
        rule.waitForIdle()
        assertEquals(emptyList<ChatItem>(), vm.messages.value)
    }

    @Test
    fun thumbsUpSendsFeedback() {
        send("hello")
        waitForText("Ответ готов")
        rule.onNodeWithContentDescription("Нравится").performScrollTo().performClick()
        rule.waitIdleUntil { requests.any { it.first == "POST /v1/feedback" } }
        // The last item is the assistant reply, and the feedback body must name its id.
        val id = (vm.messages.value.last() as ChatItem.AssistantMsg).id
        val body = requests.first { it.first == "POST /v1/feedback" }.second
        assertTrue(""""feedback":"up"""" in body)
        assertTrue(""""message_id":"$id"""" in body)
        assertEquals("up", (vm.messages.value.last() as ChatItem.AssistantMsg).feedback)
    }

    // ---- helpers

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Отправить").performClick()
    }

    /** Waits for [call], checks that an upload holding [bytes] came before it, and gives its body. */
    private fun bodyAfterUpload(call: String, bytes: String): String {
        rule.waitIdleUntil { requests.any { it.first == call } }
        val calls = requests.map { it.first }
        // `indexOf` returns the first occurrence or -1. The range check `0 until at` fails on -1
        // and on an upload that comes after the call.
        val upload = calls.indexOf("POST /v1/files")
        val at = calls.indexOf(call)
        assertTrue(upload in 0 until at)
        assertTrue(bytes in requests[upload].second)
        return requests[at].second
    }

    private fun waitForText(text: String) = rule.waitIdleUntil {
        // Substring matching lets text embedded in a larger node, such as a tool result, count as
        // found.
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun file(name: String, text: String): Uri =
        Uri.fromFile(File(ctx.cacheDir, name).apply { writeText(text) })

    /**
     * Each event is framed as a server-sent event: "data: " plus the JSON, then a blank line.
     */
    private fun sse(vararg events: String) = MockResponse()
        .setHeader("Content-Type", "text/event-stream")
        .setBody(events.joinToString("") { "data: $it\n\n" })

    /**
     * Matches on the whole JSON request body and checks the words in order. Text that contains
     * more than one word takes the first branch, so "hang" wins over "table".
     */
    private fun chat(body: String): MockResponse = when {
        // Headers never come, so the stream runs until the client stops it.
        "hang" in body -> MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
        "input" in body -> sse(
            """{"type":"input_request","request_id":"req-1","kind":"files","description":"Приложите договор","url":"http://example.org/doc"}""",
            DONE,
        )
        "table" in body -> sse("""{"type":"blocks","name":"lookup","blocks":[$TABLE,$FILE]}""", DONE)
        else -> sse(
            """{"type":"tool_call","name":"lookup","body":"{}"}""",
            """{"type":"tool_result","name":"lookup","body":"найдено 3"}""",
            """{"type":"token","content":"Ответ "}""",
            """{"type":"token","content":"готов"}""",
            DONE,
        )
    }

    private companion object {
        const val DONE = """{"type":"done"}"""
        /**
         * `continuation.id` is `c1`, the path the dispatcher gates.
         */
        const val TABLE = """{"type":"table","title":"Rows","columns":[{"key":"name","title":"Name"}],""" +
            """"rows":[{"name":"row 1"}],"page_info":{"shown":1,"total":2},"continuation":{"id":"c1"}}"""
        /**
         * The second page has no continuation, and its `shown` equals `total` at 2.
         */
        const val TABLE_PAGE2 = """{"type":"table","columns":[{"key":"name"}],"rows":[{"name":"row 2"}],""" +
            """"page_info":{"shown":2,"total":2}}"""
        /**
         * A `val` rather than a `const`, because the base64 string is computed at run time.
         */
        val FILE = """{"type":"file","name":"report.txt","mime":"text/plain","data":"""" +
            Base64.getEncoder().encodeToString("report body".toByteArray()) + """"}"""
    }
}
