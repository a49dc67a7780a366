/*
 * Holds a role and content pair that kotlinx.serialization can encode and decode.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(val role: String, val content: String)
