/*
 * Latitude and longitude pair, serializable with kotlinx.serialization.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

/**
 * Fields absent from input decode as 0.0.
 */
@Serializable
data class LatLon(
    val lat: Double = 0.0,
    val lon: Double = 0.0
)
