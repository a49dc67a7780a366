/*
 * Holds login settings decoded by kotlinx.serialization; absent keys take the defaults below, and
 * the JSON key allow_users fills allowUsers.
 */
package com.welnovo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginConfig(
    val enabled: Boolean = false,
    val required: Boolean = false,
    val providers: List<String> = emptyList(),
    @SerialName("allow_users") val allowUsers: Boolean = false,
    val prompt: String? = null,
)
