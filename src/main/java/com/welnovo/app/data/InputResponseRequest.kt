package com.welnovo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Just request_id plus an optional files list.
@Serializable
data class InputResponseRequest(
    @SerialName("request_id") val requestId: String,
    val files: List<AttachmentRef> = emptyList()
)
