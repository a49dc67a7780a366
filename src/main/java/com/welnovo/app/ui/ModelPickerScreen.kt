package com.welnovo.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ModelPickerScreen(model: ChatViewModel, onPick: (String) -> Unit, onOpenSettings: () -> Unit) {
    Text("models")
}
