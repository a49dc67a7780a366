package com.welnovo.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun SettingsScreen(model: ChatViewModel, onBack: () -> Unit) {
    Text("settings")
}
