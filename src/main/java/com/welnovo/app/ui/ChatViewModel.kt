/*
 * Holds the chat screen's state as StateFlows and runs the network calls that change it. The
 * screen reads the flows and calls the public methods. Settings from SettingsStore are loaded
 * synchronously at construction and then followed by a collector, which drops the cached
 * WelnoVoApi client when connection or auth fields change; api() builds a fresh client on the next
 * call. Choosing a model resets the conversation and loads that template's welcome text and login
 * config. Sending creates a session id on first use and appends a user message plus a loading
 * assistant placeholder before the stream coroutine starts. Login and logout only write
 * SettingsStore, and the collector turns those writes into a new client.
 */
package com.welnovo.app.ui

import android.app.Application
import android.media.RingtoneManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welnovo.app.data.WelnoVoApi
import com.welnovo.app.data.AppSettings
import com.welnovo.app.data.FeedbackRequest
import com.welnovo.app.data.LoginConfig
import com.welnovo.app.data.SettingsStore
import com.welnovo.app.data.TemplateInfo
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    internal val settingsStore = SettingsStore(application)

    // The stored settings are read before the first request, so it goes to the stored server.
    internal val _settings = MutableStateFlow(runBlocking { settingsStore.settings.first() })
    /**
     * Read-only view of the current settings; api(), oidcLoginUrl and playCompletionSound read its
     * value at call time, so they see the latest collected settings.
     */
    val settings: StateFlow<AppSettings> = _settings

    private val _templates = MutableStateFlow<List<TemplateInfo>>(emptyList())
    val templates: StateFlow<List<TemplateInfo>> = _templates

    private val _selectedModel = MutableStateFlow<String?>(null)
    val selectedModel: StateFlow<String?> = _selectedModel

    private val _welcome = MutableStateFlow<String?>(null)
    val welcome: StateFlow<String?> = _welcome

    /**
     * Internal so that code elsewhere in the module, such as the stream and input-response
     * handlers, can update the conversation.
     */
    internal val _messages = MutableStateFlow<List<ChatItem>>(emptyList())
    val messages: StateFlow<List<ChatItem>> = _messages

    private val _pendingAttachments = MutableStateFlow<List<PendingAttachment>>(emptyList())
    val pendingAttachments: StateFlow<List<PendingAttachment>> = _pendingAttachments

    internal val _inputRequest = MutableStateFlow<InputRequestUi?>(null)
    val inputRequest: StateFlow<InputRequestUi?> = _inputRequest

    internal val _isStreaming = MutableStateFlow(false)
    val isStreaming: StateFlow<Boolean> = _isStreaming

    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _loadingModels = MutableStateFlow(false)
    val loadingModels: StateFlow<Boolean> = _loadingModels

    /** Загрузка приветствия шаблона. */
    private val _loadingWelcome = MutableStateFlow(false)
    val loadingWelcome: StateFlow<Boolean> = _loadingWelcome

    /**
     * The running send job; cancelling it is how stop, selectModel, backToModels and newChat end a
     * stream, each also clearing isStreaming.
     */
    private var streamJob: Job? = null
    /**
     * Null until the first send of a conversation; selectModel, newChat and logout reset it so the
     * next send starts a new session.
     */
    private var sessionId: String? = null

    // ---- Конфиг входа ----
    private val _loginConfig = MutableStateFlow<LoginConfig?>(null)
    /** Конфиг входа выбранной модели. */
    val loginConfig: StateFlow<LoginConfig?> = _loginConfig

    private val _loginProviders = MutableStateFlow<List<String>>(emptyList())
    val loginProviders: StateFlow<List<String>> = _loginProviders

    internal val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError

    private val _loggingIn = MutableStateFlow(false)
    val loggingIn: StateFlow<Boolean> = _loggingIn

    // Разовый сигнал UI сбросить cookie WebView-виджета.
    private val _clearWebToken = MutableStateFlow(false)
    val clearWebToken: StateFlow<Boolean> = _clearWebToken
    fun clearWebTokenDone() { _clearWebToken.value = false }

    /** Подтянуть список провайдеров входа. */
    fun refreshLoginProviders() {
        viewModelScope.launch {
            api().loginMethods().onSuccess { _loginProviders.value = it }
        }
    }

    /**
     * The client is reused while cachedApiKey matches the key that api() derives from the
     * settings; clearing cachedApi forces a rebuild.
     */
    @Volatile private var cachedApi: WelnoVoApi? = null
    @Volatile private var cachedApiKey: String = ""

    // Стабильный анонимный id; используется, пока нет авторизованного user_id.
    @Volatile private var userId: String = ""

    init {
        viewModelScope.launch {
            val collector = ChatViewModelSettingsCollector(this@ChatViewModel)
            // The change check must compare against _settings before it is overwritten, so the
            // assignment comes after it. allowInsecureTls is not compared here, but it is part of
            // the api() key, so changing it still produces a new client.
            settingsStore.settings.collect { s ->
                // Смена сервера / токена / auth-юзера / авторизации на вебе сбрасывает клиент.
                val changed = s.baseUrl != _settings.value.baseUrl ||
                    s.authToken != _settings.value.authToken ||
                    s.authUserId != _settings.value.authUserId ||
                    s.webUserToken != _settings.value.webUserToken
                _settings.value = s
                if (changed) cachedApi = null
                // The collector receives each settings value only after the flow and the client
                // cache have been updated.
                collector.emit(s)
            }
        }
        viewModelScope.launch {
            userId = settingsStore.getOrCreateUserId()
        }
    }

    /**
     * Builds a cache key from every constructor argument, for example baseUrl "b", token "t",
     * insecure false, user "u1" and web token "w" give "b|t|false|u1|w". A signed-in authUserId
     * takes precedence over the anonymous userId, so logging in, or the anonymous id arriving,
     * changes the key and creates a new client.
     */
    internal fun api(): WelnoVoApi {
        val s = _settings.value
        val effectiveUser = s.authUserId.takeIf { it.isNotBlank() } ?: userId
        val key = "${s.baseUrl}|${s.authToken}|${s.allowInsecureTls}|$effectiveUser|${s.webUserToken}"
        val existing = cachedApi
        if (existing != null && cachedApiKey == key) return existing
        val created = WelnoVoApi(s.baseUrl, s.authToken, s.allowInsecureTls, effectiveUser, s.webUserToken)
        cachedApi = created
        cachedApiKey = key
        return created
    }

    /**
     * Вызов UI-действия агента: возвращает ответ сервера или бросает ошибку запроса.
     */
    suspend fun callAgentUi(path: String?, action: String?, argsJson: String?): String =
        api().agentUi(path, action, argsJson).getOrThrow()

    /**
     * The finally block clears the loading flag even when the coroutine is cancelled. On success
     * it also refreshes loginConfig for an already selected model, because selectModel may have
     * run before the templates arrived.
     */
    fun loadModels() {
        viewModelScope.launch {
            _loadingModels.value = true
            _error.value = null
            try {
                api().listTemplates().onSuccess {
                    _templates.value = it
                    // Refresh the current selection's login config.
                    val sel = _selectedModel.value
                    if (sel != null) {
                        _loginConfig.value = it.find { t -> t.name == sel }?.login
                    }
                }.onFailure { _error.value = it.message }
            } finally {
                _loadingModels.value = false
            }
        }
    }

    /** Выбрать модель, если она ещё не выбрана. */
    fun ensureModelSelected(model: String) {
        if (_selectedModel.value == model) return
        selectModel(model)
    }

    /**
     * Resets the whole conversation for the new model. loginConfig is taken from the cached
     * template list first, and loadWelcome later replaces it with the template payload.
     */
    fun selectModel(model: String) {
        _selectedModel.value = model
        _messages.value = emptyList()
        _welcome.value = null
        _loginError.value = null
        _loginConfig.value = _templates.value.find { it.name == model }?.login
        sessionId = null
        streamJob?.cancel()
        streamJob = null
        _isStreaming.value = false
        loadWelcome(model)
    }

    /**
     * Unlike selectModel, this keeps sessionId, loginConfig and login errors.
     */
    fun backToModels() {
        streamJob?.cancel()
        streamJob = null
        _isStreaming.value = false
        _selectedModel.value = null
        _welcome.value = null
        _messages.value = emptyList()
    }

    /**
     * On failure the welcome text stays null and no error is shown. Login providers are fetched
     * from the server only when login is required and the template lists none of its own.
     */
    private fun loadWelcome(model: String) {
        viewModelScope.launch {
            _loadingWelcome.value = true
            _welcome.value = null
            val r = api().getTemplate(model)
            // A late answer for a model that is no longer selected is dropped.
            if (_selectedModel.value != model) return@launch
            if (r.isFailure) { _loadingWelcome.value = false; return@launch }
            val tpl = r.getOrNull()
            _welcome.value = tpl?.welcome
            // Login config comes from the template payload.
            _loginConfig.value = tpl?.login
            if (tpl == null) { _loadingWelcome.value = false; return@launch }
            val login = tpl.login
            if (login != null && login.required && login.providers.isEmpty()) {
                api().loginMethods().onSuccess { _loginProviders.value = it }
            }
            _loadingWelcome.value = false
        }
    }

    /** Отправить сообщение с опциональными вложениями. */
    fun sendMessage(text: String, attachments: List<PendingAttachment> = emptyList()) {
        // Returns without doing anything when no model is selected, when a stream is already
        // running, or when the trimmed text is empty and there are no attachments. For example, "
        // " with no attachments is ignored, while "  hi " is sent as "hi".
        val model = _selectedModel.value ?: return
        if (_isStreaming.value) return
        val trimmed = text.trim()
        if (trimmed.isEmpty() && attachments.isEmpty()) return

        val sid = sessionId ?: UUID.randomUUID().toString().also { sessionId = it }

        // The user message and an empty assistant placeholder marked as loading are published
        // before the request starts, so the UI shows them at once. The placeholder keeps the user
        // text for later feedback.
        val list = _messages.value.toMutableList()
        list.add(ChatItem.UserMsg(trimmed, attachments.map { it.name }))
        val asstId = UUID.randomUUID().toString()
        list.add(ChatItem.AssistantMsg(asstId, "", emptyList(), loading = true, userText = trimmed))
        _messages.value = list

        _error.value = null
        _isStreaming.value = true
        // The attachments are passed to the request as a parameter, so the pending list can be
        // cleared at once for the next message.
        _pendingAttachments.value = emptyList()

        streamJob = viewModelScope.launch {
            sendMessageStream(attachments, model, sid, trimmed)
        }
    }

    // ---- Вложения (pending) ----

    fun addAttachment(name: String, mime: String, bytes: ByteArray) {
        // Each attachment gets a fresh random id, so removeAttachment can remove one of two files
        // with the same name.
        _pendingAttachments.value += PendingAttachment(UUID.randomUUID().toString(), name, mime, bytes)
    }

    fun removeAttachment(id: String) {
        _pendingAttachments.value = _pendingAttachments.value.filter { it.id != id }
    }

    /** Ответить на запрос ввода вложениями. */
    fun respondToInput(attachments: List<PendingAttachment>) {
        // Requires a selected model, an existing session and an open input request. The request is
        // cleared before the coroutine launches, so a second tap finds null and returns.
        val model = _selectedModel.value ?: return
        val sid = sessionId ?: return
        val req = _inputRequest.value ?: return
        _inputRequest.value = null
        viewModelScope.launch {
            submitInputResponse(attachments, model, sid, req)
        }
    }

    fun dismissInputRequest() {
        _inputRequest.value = null
    }

    /** Остановить стриминг (кнопка стоп). */
    fun stop() {
        streamJob?.cancel()
        streamJob = null
        _isStreaming.value = false
    }

    // ---- Очистить чат ----
    fun newChat() {
        streamJob?.cancel()
        streamJob = null
        _isStreaming.value = false
        // The old session is killed on the server before the id is forgotten. The welcome text is
        // then reloaded for the same model.
        sessionId?.let { api().killSession(it) }
        sessionId = null
        _messages.value = emptyList()
        _welcome.value = null
        _selectedModel.value?.let { loadWelcome(it) }
    }

    // ---- Feedback ----
    fun toggleFeedback(id: String, value: String?) {
        // The new feedback value, which may be null, is applied locally first so the UI updates at
        // once. The server call runs afterwards and its result is ignored.
        val model = _selectedModel.value ?: return
        val list = _messages.value.toMutableList()
        val idx = list.indexOfFirst { it is ChatItem.AssistantMsg && it.id == id }
        if (idx < 0) return
        val msg = list[idx] as ChatItem.AssistantMsg
        list[idx] = msg.copy(feedback = value)
        _messages.value = list

        val req = FeedbackRequest(
            feedback = value, messageId = id,
            userText = msg.userText, assistantText = msg.text,
            sessionId = sessionId, template = model
        )
        viewModelScope.launch { api().sendFeedback(req) }
    }

    // ---- Load more (cursor) ----
    fun loadMore(messageId: String, blockIndex: Int) {
        // Stops quietly if the message, the block, its continuation or the cursor id is missing.
        viewModelScope.launch {
            val messages = _messages.value
            val idx = messages.indexOfFirst { it is ChatItem.AssistantMsg && it.id == messageId }
            if (idx < 0) return@launch
            val msg = messages[idx] as ChatItem.AssistantMsg
            val block = msg.blocks.getOrNull(blockIndex) ?: return@launch
            val continuation = block.continuation ?: return@launch
            val cursorId = continuation.id ?: return@launch

            val result = api().loadMore(cursorId)
            // Uses the first block of type "table", or else the first block of any type. Its rows
            // are appended to the existing ones, so 20 old rows plus 20 new rows give 40. The
            // pageInfo and continuation are replaced, so the next call follows the new cursor.
            result.onSuccess { blocks ->
                val tableBlock = blocks.find { it.type == "table" } ?: blocks.firstOrNull() ?: return@onSuccess
                // The list may have changed while the request ran (a stream, a new chat), so the rows
                // go into the message as it stands now, and only if it is still there.
                val current = _messages.value
                val i = current.indexOfFirst { it is ChatItem.AssistantMsg && it.id == messageId }
                if (i < 0) return@onSuccess
                val now = current[i] as ChatItem.AssistantMsg
                val updatedBlocks = now.blocks.toMutableList()
                val existing = updatedBlocks[blockIndex]
                updatedBlocks[blockIndex] = existing.copy(
                    rows = existing.rows + tableBlock.rows,
                    pageInfo = tableBlock.pageInfo,
                    continuation = tableBlock.continuation
                )
                val updatedList = current.toMutableList()
                updatedList[i] = now.copy(blocks = updatedBlocks)
                _messages.value = updatedList
            }.onFailure { _error.value = it.message }
        }
    }

    fun passwordLogin(username: String, password: String) {
        // Ignores repeated taps while a login is running. A successful login is only saved to
        // SettingsStore; the settings collector sees the new authUserId and drops the cached
        // client.
        if (_loggingIn.value) return
        viewModelScope.launch {
            _loggingIn.value = true
            _loginError.value = null
            api().passwordLogin(username, password).onSuccess {
                // Сохраняем user_id и токен входа.
                settingsStore.setAuthUser(it.userId, it.token)
            }.onFailure {
                _loginError.value = it.message ?: "Ошибка входа"
            }
            _loggingIn.value = false
        }
    }

    /**
     * Вход прошёл на внешней странице: сохраняем user_id и токен из колбэка.
     */
    fun applyExternalLogin(userId: String, token: String) {
        // A blank userId is ignored; otherwise the id and token go to SettingsStore just as after
        // a password login.
        if (userId.isBlank()) return
        _loginError.value = null
        viewModelScope.launch {
            settingsStore.setAuthUser(userId, token)
        }
    }

    /**
     * URL внешнего OIDC-входа через /v1/login/widget/{provider}.
     * user_id — авторизованный, если есть, иначе стабильный анонимный (userId).
     */
    fun oidcLoginUrl(provider: String): String {
        // The trailing slash is trimmed from the base URL so the path starts with exactly one
        // slash. A base ending in "/" with provider "p", model "m" and user "u" gives base +
        // "/v1/login/widget/p?model=m&user_id=u". With no model selected, the model parameter is
        // empty.
        val s = _settings.value
        val uid = s.authUserId.takeIf { it.isNotBlank() } ?: userId
        val model = _selectedModel.value.orEmpty()
        return s.baseUrl.trimEnd('/') +
            "/v1/login/widget/" + provider +
            "?model=" + model +
            "&user_id=" + uid
    }

    /**
     * The stream is not cancelled here. Clearing the auth user in SettingsStore makes the
     * collector drop the cached client.
     */
    fun logout() {
        sessionId = null
        _messages.value = emptyList()
        _loginError.value = null
        // Сигнал UI сбросить cookie WebView-виджета.
        _clearWebToken.value = true
        viewModelScope.launch {
            settingsStore.clearAuthUser()
        }
    }

    fun setLoginError(message: String?) { _loginError.value = message }

    // ---- Настройки ----
    fun saveSettings(baseUrl: String, token: String, allowInsecureTls: Boolean) {
        // The three values are written one after another in one coroutine, so the settings
        // collector may see each write as a separate change.
        viewModelScope.launch {
            settingsStore.setBaseUrl(baseUrl)
            settingsStore.setAuthToken(token)
            settingsStore.setAllowInsecureTls(allowInsecureTls)
        }
    }

    // ---- Звук при завершении ----
    fun setSoundOnFinish(enabled: Boolean) {
        viewModelScope.launch { settingsStore.setSoundOnFinish(enabled) }
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        viewModelScope.launch { settingsStore.setNotificationsEnabled(enabled) }
    }

    /**
     * Does nothing when the soundOnFinish setting is off. getRingtone may return null, hence the
     * safe call, and any exception while playing is swallowed so a failed sound never reaches the
     * caller.
     */
    internal fun playCompletionSound() {
        if (!_settings.value.soundOnFinish) return
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val ringtone = RingtoneManager.getRingtone(getApplication(), uri)
            ringtone?.play()
        } catch (e: Exception) {}
    }

}
