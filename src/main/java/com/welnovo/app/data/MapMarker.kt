/*
 * Serializable map point: latitude, longitude and an optional label that defaults to null.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MapMarker(
    val lat: Double,
    val lon: Double,
    val label: String? = null,
)
