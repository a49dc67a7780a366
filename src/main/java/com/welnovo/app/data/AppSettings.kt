/*
 * Immutable settings value whose defaults give empty credentials and user ids, no relaxed TLS, and
 * finish sound and notifications enabled.
 */
package com.welnovo.app.data

data class AppSettings(
    val baseUrl: String = "https://platform.example",
    val authToken: String = "",
    val allowInsecureTls: Boolean = false,
    val soundOnFinish: Boolean = true,
    val userId: String = "",
    val authUserId: String = "",
    val webUserToken: String = "",
    val notificationsEnabled: Boolean = true
)
