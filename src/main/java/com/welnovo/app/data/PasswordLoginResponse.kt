/*
 * Serializable login reply carrying the user id, read from user_id, and a token.
 */
package com.welnovo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasswordLoginResponse(
    @SerialName("user_id") val userId: String,
    val token: String = "",
)
