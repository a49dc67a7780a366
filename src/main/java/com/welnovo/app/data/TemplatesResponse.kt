/*
 * Serializable wrapper pairing a list of templates with a total count.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so a missing key decodes to an empty list or zero.
 */
@Serializable
data class TemplatesResponse(
    val templates: List<TemplateInfo> = emptyList(),
    val total: Int = 0,
)
