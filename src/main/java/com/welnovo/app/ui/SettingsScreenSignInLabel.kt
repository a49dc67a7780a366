/*
 * Shows the label "Sign in with" followed by the provider text.
 */
package com.welnovo.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SettingsScreenSignInLabel(provider: String) {
    Text("Sign in with $provider")
}
