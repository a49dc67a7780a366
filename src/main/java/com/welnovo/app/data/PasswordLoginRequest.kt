/*
 * Serializable login body carrying a username and password.
 */
package com.welnovo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasswordLoginRequest(
    val username: String,
    val password: String,
    @SerialName("user_id") val userId: String? = null,
)
