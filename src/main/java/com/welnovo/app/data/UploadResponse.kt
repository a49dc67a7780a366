/*
 * Decoded upload reply: an optional session_id value plus file references, which default to empty.
 */
package com.welnovo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(
    @SerialName("session_id") val sessionId: String? = null,
    val files: List<AttachmentRef> = emptyList(),
)
