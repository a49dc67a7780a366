/*
 * Decoded reply with a token, empty if missing, and an optional user_id.
 */
package com.welnovo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserTicketResponse(
    val token: String = "",
    @SerialName("user_id") val userId: String? = null,
)
