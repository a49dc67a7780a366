/*
 * Serializable column description whose title and align default to null when absent.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TableColumn(
    val key: String,
    val title: String? = null,
    val align: String? = null,
)
