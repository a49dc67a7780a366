/*
 * A full-screen alert screen shows an icon picked by level, the title, an optional body and two
 * full-width buttons. It keeps no state of its own, so the caller decides through onOpen and
 * onDismiss what opening or dismissing does.
 */
package com.welnovo.app.notify

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The layout is a single centred column. Spacing is added only between elements that are actually
 * shown.
 */
@Composable
private fun AlertScreen(
    title: String,
    body: String,
    level: String,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The phone icon is used only when level equals "call" in any letter case. Every other
            // level, including "alarm" and unknown values, gets the siren.
            Text(
                text = if (level.equals("call", ignoreCase = true)) "📞" else "🚨",
                style = MaterialTheme.typography.displayLarge,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )
            // A body that is empty or only whitespace skips both the spacer and the text, so no
            // extra gap is left under the title.
            if (body.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = body,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(32.dp))
            // The filled button is the primary action and calls onOpen. The text button below it
            // calls onDismiss.
            Button(onClick = onOpen, modifier = Modifier.fillMaxWidth()) { Text("Открыть") }
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Отклонить") }
        }
    }
}

class AlertActivity : androidx.activity.ComponentActivity()
