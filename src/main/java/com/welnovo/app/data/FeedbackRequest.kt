package com.welnovo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Thumbs up / down ("up", "down") on an assistant message; null feedback takes it back. */
@Serializable
data class FeedbackRequest(
    val feedback: String?,
    @SerialName("message_id") val messageId: String,
    @SerialName("user_text") val userText: String,
    @SerialName("assistant_text") val assistantText: String,
    @SerialName("session_id") val sessionId: String?,
    val template: String,
)
