/*
 * Edits connection settings and the account, all read from ChatViewModel.settings. Server address,
 * token and the insecure-TLS flag live in local drafts seeded from the stored values; saveSettings
 * writes them only when Done is pressed, and onBack runs after it. The sound and notification
 * switches write through to the view model on every toggle. Login providers are fetched on entry.
 * Picking one stores its URL in oidcUrl, which opens OidcWebViewDialog, and each outcome of that
 * dialog sets oidcUrl back to null to close it.
 */
package com.welnovo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Настройки: сервер, токен и TLS сохраняются кнопкой «Done»; звук и уведомления — сразу.
 * Аккаунт: id и выход, либо вход через провайдера в OidcWebViewDialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(model: ChatViewModel, onBack: () -> Unit) {
    val settings by model.settings.collectAsState()
    val providers by model.loginProviders.collectAsState()
    val loginError by model.loginError.collectAsState()

    // Keyed on the stored value, so the draft resets whenever settings.baseUrl changes, for
    // example after a save. The same holds for the token and TLS drafts below.
    var baseUrl by remember(settings.baseUrl) { mutableStateOf(settings.baseUrl) }
    var token by remember(settings.authToken) { mutableStateOf(settings.authToken) }
    var insecure by remember(settings.allowInsecureTls) { mutableStateOf(settings.allowInsecureTls) }
    // Non-null means the login dialog is open. It uses plain remember, so it is lost when the
    // screen leaves composition.
    var oidcUrl by remember { mutableStateOf<String?>(null) }

    // The Unit key makes the providers request run once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { model.refreshLoginProviders() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    SettingsScreenDoneButton {
                        // Saving happens before onBack, while this screen still holds the drafts.
                        // The back arrow skips saveSettings, so unsaved edits are dropped.
                        model.saveSettings(baseUrl, token, insecure)
                        onBack()
                    }
                },
            )
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = baseUrl, onValueChange = { baseUrl = it }, label = { Text("Адрес сервера") },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = token, onValueChange = { token = it }, label = { Text("Токен") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
            )
            // This switch changes only the draft, so it takes effect on Done, unlike the two
            // switches below.
            SwitchRow("Разрешить небезопасный TLS", insecure) { insecure = it }
            HorizontalDivider()
            // These switches show the stored value itself and call the view model directly, so
            // there is no draft to save.
            SwitchRow("Звук по завершении ответа", settings.soundOnFinish, model::setSoundOnFinish)
            SwitchRow("Уведомления в фоне", settings.notificationsEnabled, model::setNotificationsEnabled)
            HorizontalDivider()
            Text("Аккаунт", style = MaterialTheme.typography.titleMedium)
            // A non-blank user id counts as signed in. Otherwise there is one sign-in button per
            // provider, or none if the list is empty.
            if (settings.authUserId.isNotBlank()) {
                Text(settings.authUserId)
                OutlinedButton(onClick = model::logout, modifier = Modifier.fillMaxWidth()) { Text("Выйти") }
            } else {
                providers.forEach { provider ->
                    OutlinedButton(
                        onClick = { oidcUrl = model.oidcLoginUrl(provider) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { SettingsScreenSignInLabel(provider) }
                }
            }
            loginError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }

    // The dialog gets the stored TLS flag, not the unsaved draft, so flipping the switch affects
    // login only after Done.
    oidcUrl?.let { url ->
        OidcWebViewDialog(
            url = url,
            allowInsecureTls = settings.allowInsecureTls,
            onResult = { userId, t -> model.applyExternalLogin(userId, t); oidcUrl = null },
            onError = { msg -> model.setLoginError("Не удалось войти: $msg"); oidcUrl = null },
            onDismiss = { oidcUrl = null },
        )
    }
}

/**
 * weight(1f) gives the label all remaining width, which keeps the switch at the right edge. The
 * row holds no state; the caller owns checked.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
