package com.welnovo.app.data

import kotlinx.serialization.Serializable

/** A chart's kind ("bar" or "line") and one value per label. */
@Serializable
data class ChartSpec(
    val type: String = "bar",
    val labels: List<String> = emptyList(),
    val values: List<Double> = emptyList(),
)
