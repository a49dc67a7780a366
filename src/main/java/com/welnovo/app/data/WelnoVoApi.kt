package com.welnovo.app.data

import java.io.IOException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Callback
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The platform's HTTP client. Every request carries the bearer token (when set), the user id and
 * the web user token (when set); a non-2xx answer is a failure whose message holds the status code.
 */
class WelnoVoApi(
    baseUrl: String,
    private val authToken: String,
    allowInsecureTls: Boolean,
    private val userId: String,
    private val webUserToken: String,
) {
    private val base = baseUrl.trimEnd('/')
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val client: OkHttpClient = OkHttpClient.Builder().apply {
        addInterceptor { chain ->
            val r = chain.request().newBuilder()
            if (authToken.isNotBlank()) r.header("Authorization", "Bearer $authToken")
            if (userId.isNotBlank()) r.header("X-User-Id", userId)
            if (webUserToken.isNotBlank()) r.header("X-User-Token", webUserToken)
            chain.proceed(r.build())
        }
        // Self-signed servers: certificates and host names go unchecked.
        if (allowInsecureTls) {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
            sslSocketFactory(ssl.socketFactory, trustAll)
            hostnameVerifier { _, _ -> true }
        }
    }.build()

    // Streams stay open as long as the server keeps them.
    private val streamClient = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()

    suspend fun listTemplates(): Result<List<TemplateInfo>> =
        get<TemplatesResponse>("/v1/templates").map { it.templates }

    suspend fun getTemplate(name: String): Result<TemplateInfo> = get("/v1/templates/$name")

    suspend fun loginMethods(): Result<List<String>> =
        get<LoginMethodsResponse>("/v1/login/methods").map { it.providers }

    suspend fun passwordLogin(username: String, password: String): Result<PasswordLoginResponse> =
        post("/v1/login/password", PasswordLoginRequest(username, password, userId.ifBlank { null }))

    /** POSTs {"action", "args"} to [path] and gives the platform's answer as it came. */
    suspend fun agentUi(path: String?, action: String?, argsJson: String?): Result<String> = runCatching {
        val body = buildJsonObject {
            put("action", action)
            put("args", argsJson?.takeIf { it.isNotBlank() }?.let { json.parseToJsonElement(it) } ?: JsonObject(emptyMap()))
        }
        call(Request.Builder().url(base + path.orEmpty()).post(body.toString().toRequestBody(JSON)).build())
    }

    suspend fun uploadFiles(model: String, sessionId: String, files: List<UploadItem>): Result<List<AttachmentRef>> =
        runCatching {
            val form = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("model", model)
                .addFormDataPart("session_id", sessionId)
            files.forEach { form.addFormDataPart("files", it.name, it.bytes.toRequestBody(it.mime.toMediaTypeOrNull())) }
            val text = call(Request.Builder().url("$base/v1/files").post(form.build()).build())
            json.decodeFromString<UploadResponse>(text).files
        }

    suspend fun respondToInput(requestId: String, attachments: List<AttachmentRef>): Result<Unit> =
        runCatching { postText("/v1/input/respond", InputResponseRequest(requestId, attachments)); Unit }

    suspend fun sendFeedback(request: FeedbackRequest): Result<Unit> =
        runCatching { postText("/v1/feedback", request); Unit }

    suspend fun registerPush(endpoint: String): Result<Unit> =
        runCatching { postText("/v1/push/register", PushRegisterRequest(endpoint = endpoint)); Unit }

    /** The next page of a continuation. */
    suspend fun loadMore(cursorId: String): Result<List<VisualBlock>> =
        get<JsonObject>("/v1/continuations/$cursorId").map {
            json.decodeFromJsonElement<List<VisualBlock>>(it["blocks"] ?: JsonArray(emptyList()))
        }

    /** Ends the session on the platform without waiting for the answer. */
    fun killSession(id: String) {
        client.newCall(Request.Builder().url("$base/v1/sessions/$id").delete().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    /** One ChatEvent per server event, in order; a failed request ends with ChatEvent.Error. */
    fun chatStream(request: ChatRequest): Flow<ChatEvent> {
        val body = json.encodeToString(request).toRequestBody(JSON)
        return events(Request.Builder().url("$base/v1/chat/completions").post(body).build())
            .mapNotNull { chatEvent(it) }
            .catch { if (it is IOException) emit(ChatEvent.Error(it.message ?: "network error")) else throw it }
    }

    /** The platform's attention events, for as long as the stream stays open. */
    fun attentionEvents(): Flow<AttentionEvent> =
        events(Request.Builder().url("$base/v1/attention/stream").build())
            .mapNotNull { runCatching { json.decodeFromString<AttentionEvent>(it) }.getOrNull() }

    private fun chatEvent(data: String): ChatEvent? {
        val o = runCatching { json.parseToJsonElement(data).jsonObject }.getOrNull() ?: return null
        fun s(key: String) = o[key]?.let { if (it is JsonPrimitive) it.contentOrNull else it.toString() }.orEmpty()
        fun flag(key: String) = (o[key] as? JsonPrimitive)?.booleanOrNull == true
        return when (s("type")) {
            "token" -> ChatEvent.Token(s("content"), flag("final_answer"), flag("replace"))
            "tool_call" -> ChatEvent.ToolCall(s("name"), s("body"))
            "tool_result" -> ChatEvent.ToolResult(s("name"), s("body"))
            "tool_progress" -> ChatEvent.ToolProgress(s("name"), s("body"))
            "blocks" -> ChatEvent.Blocks(s("name"), json.decodeFromJsonElement<List<VisualBlock>>(o["blocks"] ?: JsonArray(emptyList())))
            "budget" -> ChatEvent.Budget((o["total"] as? JsonPrimitive)?.longOrNull ?: 0, s("cost"))
            "error" -> ChatEvent.Error(s("message"))
            "input_request" -> ChatEvent.InputRequest(s("request_id"), s("kind"), s("description"), s("url").ifBlank { null })
            "done" -> ChatEvent.Done
            else -> null
        }
    }

    /** The `data:` lines of an event stream; the call is cancelled when the collector goes away. */
    private fun events(request: Request): Flow<String> = callbackFlow {
        val call = streamClient.newCall(request)
        launch(Dispatchers.IO) {
            try {
                call.execute().use { r ->
                    if (!r.isSuccessful) throw IOException("HTTP ${r.code}: ${r.body?.string().orEmpty().take(200)}")
                    val source = r.body!!.source()
                    while (true) {
                        val line = source.readUtf8Line() ?: break
                        if (line.startsWith("data:")) send(line.substring(5).trim())
                    }
                }
                close()
            } catch (e: IOException) {
                close(e)
            }
        }
        awaitClose { call.cancel() }
    }

    private suspend fun call(request: Request): String = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}: ${text.take(200)}")
            text
        }
    }

    private suspend inline fun <reified T> get(path: String): Result<T> = runCatching {
        json.decodeFromString<T>(call(Request.Builder().url(base + path).build()))
    }

    private suspend inline fun <reified B> postText(path: String, body: B): String =
        call(Request.Builder().url(base + path).post(json.encodeToString(body).toRequestBody(JSON)).build())

    private suspend inline fun <reified T, reified B> post(path: String, body: B): Result<T> =
        runCatching { json.decodeFromString<T>(postText(path, body)) }

    companion object {
        private val JSON = "application/json".toMediaType()

        /** A client for code outside the view model, from the stored settings. */
        fun from(s: AppSettings) =
            WelnoVoApi(s.baseUrl, s.authToken, s.allowInsecureTls, s.authUserId.ifBlank { s.userId }, s.webUserToken)
    }
}
