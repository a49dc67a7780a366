/*
 * Serializable record describing one template by name, with optional welcome text, tools, hooks
 * and login settings.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

/**
 * Only name must be present when decoding; missing fields fall back to null or empty lists.
 */
@Serializable
data class TemplateInfo(
    val name: String,
    val welcome: String? = null,
    val tools: List<String> = emptyList(),
    val hooks: List<String> = emptyList(),
    val login: LoginConfig? = null,
)
