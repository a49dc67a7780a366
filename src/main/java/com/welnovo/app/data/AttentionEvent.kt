package com.welnovo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An attention/escalation event with its alert level and acknowledgement settings. */
@Serializable
data class AttentionEvent(
    val title: String = "",
    val body: String = "",
    val level: String = "notify",
    val sound: String? = null,
    @SerialName("require_ack") val requireAck: Boolean = false,
    @SerialName("repeat_interval_secs") val repeatIntervalSecs: Long? = null,
    @SerialName("ttl_secs") val ttlSecs: Long? = null,
    @SerialName("session_id") val sessionId: String? = null,
    val template: String? = null,
) {
    /** True if acknowledgement is required or the level is "alarm" or "call" (case-insensitive). */
    val asksForAttention: Boolean
        get() = requireAck || level.equals("alarm", true) || level.equals("call", true)
}
