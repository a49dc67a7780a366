/*
 * Persists app settings in a Preferences DataStore named welnovo_settings and exposes them as a
 * Flow of AppSettings, filling any absent key with a default. Each setter runs one edit
 * transaction, and the string setters trim their input before storing it. getOrCreateUserId reads
 * the current snapshot and writes a random UUID only when no non-blank id is stored. The auth user
 * id and web token are written and cleared together inside a single edit.
 */
package com.welnovo.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// --- Настройки приложения ---------------

private val Context.settingsDataStore by preferencesDataStore(name = "welnovo_settings")

const val DEFAULT_BASE_URL = "https://server.example"

class SettingsStore(private val context: Context) {

    /**
     * Emits a new AppSettings on each DataStore change, and a missing key maps to its fallback:
     * for example, an unset sound_on_finish yields true.
     */
    val settings: Flow<AppSettings> = context.settingsDataStore.data.map { prefs ->
        AppSettings(
            baseUrl = prefs[Keys.BASE_URL] ?: "https://platform.example",
            authToken = prefs[Keys.AUTH_TOKEN] ?: "",
            allowInsecureTls = prefs[Keys.ALLOW_INSECURE_TLS] ?: false,
            soundOnFinish = prefs[Keys.SOUND_ON_FINISH] ?: true,
            userId = prefs[Keys.USER_ID] ?: "",
            authUserId = prefs[Keys.AUTH_USER_ID] ?: "",
            webUserToken = prefs[Keys.WEB_USER_TOKEN] ?: "",
            notificationsEnabled = prefs[Keys.NOTIFICATIONS_ENABLED] ?: true
        )
    }

    suspend fun getOrCreateUserId(): String {
        val prefs = context.settingsDataStore.data.first()
        val existing = prefs[Keys.USER_ID]
        // isNullOrBlank treats an empty or whitespace-only stored id as absent, so such an id is
        // replaced by a fresh UUID.
        if (!existing.isNullOrBlank()) return existing
        val created = UUID.randomUUID().toString()
        context.settingsDataStore.edit { it[Keys.USER_ID] = created }
        return created
    }

    suspend fun setBaseUrl(url: String) {
        context.settingsDataStore.edit { it[Keys.BASE_URL] = url.trim().trimEnd('/') }
    }

    suspend fun setAuthToken(token: String) {
        context.settingsDataStore.edit { it[Keys.AUTH_TOKEN] = token.trim() }
    }

    suspend fun setAllowInsecureTls(allow: Boolean) {
        context.settingsDataStore.edit { it[Keys.ALLOW_INSECURE_TLS] = allow }
    }

    suspend fun setSoundOnFinish(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.SOUND_ON_FINISH] = enabled }
    }

    suspend fun setNotificationsEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.NOTIFICATIONS_ENABLED] = enabled }
    }

    suspend fun setAuthUser(userId: String, token: String) {
        context.settingsDataStore.edit {
            it[Keys.AUTH_USER_ID] = userId.trim()
            it[Keys.WEB_USER_TOKEN] = token.trim()
        }
    }

    suspend fun clearAuthUser() {
        context.settingsDataStore.edit {
            // Empty strings are written rather than the keys being removed, and the settings flow
            // reads both cases as the same empty value.
            it[Keys.AUTH_USER_ID] = ""
            it[Keys.WEB_USER_TOKEN] = ""
        }
    }

    private object Keys {
        val BASE_URL = stringPreferencesKey("base_url")
        val AUTH_TOKEN = stringPreferencesKey("auth_token")
        val ALLOW_INSECURE_TLS = booleanPreferencesKey("allow_insecure_tls")
        val SOUND_ON_FINISH = booleanPreferencesKey("sound_on_finish")
        val USER_ID = stringPreferencesKey("user_id")
        val AUTH_USER_ID = stringPreferencesKey("auth_user_id")
        val WEB_USER_TOKEN = stringPreferencesKey("web_user_token")
        val NOTIFICATIONS_ENABLED = booleanPreferencesKey("notifications_enabled")
    }
}
