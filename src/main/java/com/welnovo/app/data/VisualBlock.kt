package com.welnovo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One parsed visual block. Only `type` is required; the remaining fields are
 * filled in depending on the kind of block (text, chart, table, image or map).
 */
@Serializable
data class VisualBlock(
    val type: String,
    // text
    val markdown: String? = null,
    // chart
    val spec: ChartSpec? = null,
    val title: String? = null,
    // table
    val columns: List<TableColumn> = emptyList(),
    val rows: List<JsonElement> = emptyList(),
    @SerialName("page_info") val pageInfo: PageInfo? = null,
    val continuation: Continuation? = null,
    // image
    val name: String? = null,
    val mime: String? = null,
    val data: String? = null,
    // map
    val center: LatLon? = null,
    val zoom: Double? = null,
    val markers: List<MapMarker> = emptyList(),
    @SerialName("tile_url") val tileUrl: String? = null,
    val attribution: String? = null,
    val subdomains: List<String> = emptyList(),
    val link: String? = null,
)
