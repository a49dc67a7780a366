package com.welnovo.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun AgentWebScreen(model: ChatViewModel, onOpenSettings: () -> Unit) {
    Text("web")
}
