/*
 * Serializable attachment reference where only name is required; mime and size may be null.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentRef(
    val name: String,
    val mime: String? = null,
    val size: Long? = null
)
