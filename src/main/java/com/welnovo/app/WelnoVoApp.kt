package com.welnovo.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welnovo.app.ui.AppRoot
import com.welnovo.app.ui.ChatViewModel

/** The app's content: the Material theme around AppRoot with the activity's ChatViewModel. */
@Composable
fun WelnoVoApp() {
    MaterialTheme { AppRoot(viewModel<ChatViewModel>()) }
}
