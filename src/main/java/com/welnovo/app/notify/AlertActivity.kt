/*
 * A full-screen alert screen shows an icon picked by level, the title, an optional body and two
 * full-width buttons. It keeps no state of its own, so the caller decides through onOpen and
 * onDismiss what opening or dismissing does.
 */
package com.welnovo.app.notify

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import com.welnovo.app.MainActivity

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

/**
 * Shown over the lock screen (the manifest says so) with the event fields AttentionNotifier put
 * into the full-screen intent. Both buttons close it; "Открыть" brings up the app first.
 */
class AlertActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                AlertScreen(
                    title = intent.getStringExtra("attention_title").orEmpty(),
                    body = intent.getStringExtra("attention_body").orEmpty(),
                    level = intent.getStringExtra("attention_level").orEmpty(),
                    onDismiss = { finish() },
                    onOpen = {
                        startActivity(Intent(this, MainActivity::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        finish()
                    },
                )
            }
        }
    }
}
