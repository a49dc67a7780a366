package com.welnovo.app.data

import kotlinx.serialization.Serializable

/** Регистрация push endpoint; kind по умолчанию — UnifiedPush. */
@Serializable
data class PushRegisterRequest(
    val kind: String = "unifiedpush",
    val endpoint: String,
)
