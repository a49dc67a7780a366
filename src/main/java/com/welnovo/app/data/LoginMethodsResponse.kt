/*
 * Wraps provider names; a missing providers key decodes as an empty list.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginMethodsResponse(
    val providers: List<String> = emptyList(),
)
