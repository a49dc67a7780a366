/*
 * Tests WelnoVoApi against a MockWebServer. The cases cover how an event-stream reply is parsed
 * into ChatEvent values, how an HTTP error ends the stream, and how uploads send file parts and
 * read back file refs. The server starts at construction, and the API is built on its URL. Each
 * test enqueues one response, calls the API, then inspects the request the server recorded.
 */
package com.welnovo.app.data

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WelnoVoApiTest {
    private val server = MockWebServer().apply { start() }
    /**
     * The second argument, tok, is the value later expected after Bearer in the Authorization
     * header.
     */
    private val api = WelnoVoApi(server.url("/").toString(), "tok", false, "u1", "")

    @After fun stop() = server.shutdown()

    @Test fun streamedReplyBecomesChatEventsInOrder() = runBlocking {
        // Each line is sent as one data: frame followed by a blank line, all in a single response
        // body.
        val lines = listOf(
            """{"type":"token","content":"Hel"}""",
            """{"type":"token","content":"Hello","replace":true}""",
            """{"type":"tool_call","name":"lookup","body":{"q":"x"}}""",
            """{"type":"tool_result","name":"lookup","body":"42"}""",
            """{"type":"blocks","name":"lookup","blocks":[{"type":"table","columns":[{"key":"id"}],"rows":[{"id":1}],"continuation":{"id":"c1"}}]}""",
            """{"type":"input_request","request_id":"r1","kind":"files","description":"Attach"}""",
            """{"type":"done"}""",
        )
        server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream")
            .setBody(lines.joinToString("") { "data: $it\n\n" }))
        val events = api.chatStream(ChatRequest("secretary", listOf(ChatMessage("user", "hi")), session = "s1")).toList()
        // Blocks events are checked separately; all other events must match in this order. The
        // tool_call body object arrives as its JSON text, and replace:true maps to the replace
        // flag.
        assertEquals(
            listOf(
                ChatEvent.Token("Hel"), ChatEvent.Token("Hello", replace = true),
                ChatEvent.ToolCall("lookup", """{"q":"x"}"""), ChatEvent.ToolResult("lookup", "42"),
                ChatEvent.InputRequest("r1", "files", "Attach"), ChatEvent.Done,
            ),
            events.filter { it !is ChatEvent.Blocks },
        )
        // Index 4 is the blocks line. The table's continuation id must survive parsing, because
        // the load-more button depends on it.
        assertEquals("c1", (events[4] as ChatEvent.Blocks).blocks.single().continuation?.id)
        val sent = server.takeRequest()
        assertEquals("Bearer tok", sent.getHeader("Authorization"))
        // The session passed in ChatRequest must appear in the JSON body that was sent.
        assertTrue(sent.body.readUtf8().contains(""""session":"s1""""))
    }

    @Test fun unauthorizedStreamEndsInErrorNamingTheStatus() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":"unauthorized"}"""))
        val events = api.chatStream(ChatRequest("secretary", emptyList())).toList()
        // A 401 does not throw; the flow emits a single Error whose message includes the status
        // code.
        assertTrue((events.single() as ChatEvent.Error).message.contains("401"))
    }

    @Test fun uploadSendsTheFilesAndReturnsTheirRefs() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"session_id":"s1","files":[{"name":"a.txt","mime":"text/plain","size":5}]}"""))
        val refs = api.uploadFiles("secretary", "s1", listOf(UploadItem("a.txt", "text/plain", "hello".toByteArray()))).getOrThrow()
        // Size 5 is taken from the server's reply, not computed from the uploaded bytes.
        assertEquals(listOf(AttachmentRef("a.txt", "text/plain", 5)), refs)
        val body = server.takeRequest().body.readUtf8()
        // The recorded body must carry the file's name and bytes as well as a separate session_id
        // field.
        assertTrue(body.contains("filename=\"a.txt\"") && body.contains("hello") && body.contains("name=\"session_id\""))
    }
}
