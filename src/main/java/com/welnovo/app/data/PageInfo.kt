package com.welnovo.app.data

import kotlinx.serialization.Serializable

/** How many rows of a paged table are shown so far, out of total. */
@Serializable
data class PageInfo(
    val shown: Int = 0,
    val total: Int = 0,
)
