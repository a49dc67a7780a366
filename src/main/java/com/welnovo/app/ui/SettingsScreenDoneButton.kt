/*
 * Shows a text button labelled Done that calls onDone when tapped.
 */
package com.welnovo.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun SettingsScreenDoneButton(onDone: () -> Unit) {
    TextButton(onClick = onDone) {
        Text("Done")
    }
}
