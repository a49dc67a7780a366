/*
 * Streams one chat reply into the UI. Attachments are uploaded first if there are any, and a
 * request is built holding a single user message. Text, tool steps and visual blocks from the
 * stream are collected in local buffers, and flush copies them into the last assistant message.
 * Token updates are throttled, while tool and block events flush at once. The finally block always
 * marks the message as done and clears the streaming flag, and it plays a sound only if a Done
 * event arrived.
 */
package com.welnovo.app.ui

import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import com.welnovo.app.data.ChatEvent
import com.welnovo.app.data.ChatMessage
import com.welnovo.app.data.ChatRequest
import com.welnovo.app.data.UploadItem
import com.welnovo.app.data.VisualBlock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Uploads [attachments], sends [trimmed] to the chat stream and folds the
 * resulting [ChatEvent]s into the last assistant message.
 */
internal suspend fun ChatViewModel.sendMessageStream(
    attachments: List<PendingAttachment>,
    model: String,
    session: String,
    trimmed: String,
) {
    // A failed upload gives an empty list, so the message is still sent, just without attachments.
    val uploaded = if (attachments.isEmpty()) {
        emptyList()
    } else {
        api().uploadFiles(
            model = model,
            sessionId = session,
            files = attachments.map { UploadItem(it.name, it.mime, it.bytes) },
        ).getOrElse { emptyList() }
    }
    // When nothing was uploaded, attachments is null rather than an empty list.
    val request = ChatRequest(
        model = model,
        session = session,
        messages = listOf(ChatMessage("user", trimmed)),
        attachments = uploaded.takeIf { it.isNotEmpty() },
    )
    val acc = StringBuilder()
    val steps = mutableListOf<ToolStep>()
    val visuals = mutableListOf<VisualBlock>()
    var lastFlushMs = 0L
    var completed = false
    try {
        try {
            // The handler never suspends, so collectLatest cannot cut an event off partway
            // through.
            api().chatStream(request).collectLatest { event ->
                when (event) {
                    is ChatEvent.Token -> {
                        // A replace token drops all text gathered so far, and the new content
                        // starts the buffer over.
                        if (event.replace) acc.setLength(0)
                        acc.append(event.content)
                        // Throttle UI updates to one per 150 ms unless the text was replaced.
                        val now = SystemClock.elapsedRealtime()
                        // lastFlushMs starts at 0, so the first token always flushes. A token 100
                        // ms after the last flush waits for a later token past 150 ms, or for the
                        // final flush.
                        if (event.replace || now - lastFlushMs > 150) {
                            lastFlushMs = now
                            flush(acc, steps, visuals, streaming = true)
                        }
                    }
                    is ChatEvent.ToolCall -> {
                        // Steps are only ever added, never updated, so a tool result shows up as a
                        // separate finished step.
                        steps.add(ToolStep(event.name, event.body, false)); flush(acc, steps, visuals, true)
                    }
                    is ChatEvent.ToolResult -> {
                        steps.add(ToolStep(event.name, event.body, done = true)); flush(acc, steps, visuals, true)
                    }
                    is ChatEvent.ToolProgress -> {
                        steps.add(ToolStep(event.name, event.body, false)); flush(acc, steps, visuals, true)
                    }
                    is ChatEvent.Blocks -> {
                        visuals.addAll(event.blocks); flush(acc, steps, visuals, true)
                    }
                    is ChatEvent.InputRequest -> _inputRequest.value =
                        InputRequestUi(event.requestId, event.kind, event.description, event.url)
                    is ChatEvent.Budget -> {}
                    is ChatEvent.Done -> completed = true
                    is ChatEvent.Error -> {
                        _error.value = event.message
                        acc.append("\n\n[${event.message}]")
                        // An expired session is detected only by finding "401" in the error text.
                        // Auth is cleared in its own coroutine, so stream collection keeps going.
                        if (event.message.contains("401")) {
                            _loginError.value = "Сессия истекла, войдите снова"
                            viewModelScope.launch { settingsStore.clearAuthUser() }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so it spreads to the caller, and the finally block still
            // finalizes the message.
            if (e is CancellationException) throw e
            _error.value = e.message
            acc.append("\n\n[${e.message}]")
        }
    } finally {
        // Always finalize the message, even when the stream fails.
        flush(acc, steps, visuals, streaming = false)
        _isStreaming.value = false
        if (completed) playCompletionSound()
    }
}

/** Copies the accumulated stream state into the last assistant message. */
private fun ChatViewModel.flush(
    acc: StringBuilder,
    steps: List<ToolStep>,
    visuals: List<VisualBlock>,
    streaming: Boolean,
) {
    val current = _messages.value
    // If there is no assistant message, nothing is changed and the output is dropped.
    val idx = current.indexOfLast { it is ChatItem.AssistantMsg }
    if (idx < 0) return
    val list = current.toMutableList()
    val msg = list[idx] as ChatItem.AssistantMsg
    // The buffers are copied, so appends made later do not change a message that was already
    // emitted.
    list[idx] = msg.copy(
        text = acc.toString(),
        steps = steps.toList(),
        blocks = visuals.toList(),
        streaming = streaming,
    )
    _messages.value = list
}
