package com.welnovo.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// --- Настройки приложения ---------------

private val Context.settingsDataStore by preferencesDataStore(name = "welnovo_settings")

/**
 * Compile-time constant, so callers inline its value and must be recompiled when it changes.
 */
const val DEFAULT_BASE_URL = "https://server.example"
