/*
 * Wraps one optional id for serialization, which is null when none is given.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Continuation(
    val id: String? = null
)
