/*
 * Activity that prepares the window and push registration, then renders WelnoVoApp as its Compose
 * content.
 */
package com.welnovo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.welnovo.app.notify.PushRegistration

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs on every onCreate, including recreation after a configuration change.
        PushRegistration.ensureRegistered(this)
        setContent { WelnoVoApp() }
    }
}
