/*
 * Models one serializable chat request built from a model name and a list of messages.
 */
package com.welnovo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unless set, stream is true, maxTokens (serialized as max_tokens) is 4096, and session,
 * temperature and attachments are null.
 */
@Serializable
data class ChatRequest(
    val model: String,
    val messages: List<ChatMessage>,
    val stream: Boolean = true,
    val session: String? = null,
    val temperature: Float? = null,
    @SerialName("max_tokens") val maxTokens: Int = 4096,
    val attachments: List<AttachmentRef>? = null
)
