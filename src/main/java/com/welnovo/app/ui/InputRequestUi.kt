package com.welnovo.app.ui

// ---------------------------------------------------------------------------
// WelnoVo UI models
// ---------------------------------------------------------------------------

data class InputRequestUi(
    val requestId: String,
    val kind: String,
    val description: String,
    val url: String? = null,
)
