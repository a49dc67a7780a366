package com.welnovo.app.ui

/**
 * A file held locally until send. [bytes] is the raw file content.
 */
data class PendingAttachment(
    val id: String,
    val name: String,
    val mime: String,
    val bytes: ByteArray,
)
