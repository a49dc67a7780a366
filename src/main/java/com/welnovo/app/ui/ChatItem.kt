package com.welnovo.app.ui

import com.welnovo.app.data.VisualBlock

/** One entry of the chat: the user's message, or the assistant's reply as it streams in. */
sealed interface ChatItem {
    data class UserMsg(val text: String, val attachments: List<String> = emptyList()) : ChatItem

    /** A reply starts as a loading placeholder and streams until its stream ends. */
    data class AssistantMsg(
        val id: String,
        val text: String,
        val steps: List<ToolStep> = emptyList(),
        val loading: Boolean = false,
        val userText: String = "",
        val blocks: List<VisualBlock> = emptyList(),
        val streaming: Boolean = loading,
        val feedback: String? = null,
    ) : ChatItem
}
