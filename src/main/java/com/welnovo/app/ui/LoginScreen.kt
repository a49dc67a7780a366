/*
 * Draws the sign-in screen and handles provider sign-in inside an embedded web page. LoginScreen
 * reads the login config, fallback providers, error, busy flag and settings from ChatViewModel
 * flows. A password submit calls vm.passwordLogin, while a provider tap stores
 * vm.oidcLoginUrl(provider) in oidcUrl, which opens OidcWebViewDialog. That dialog loads the URL
 * in a WebView and waits for the page to call window.AndroidAuth.onOidcCode with JSON; a userId
 * and token go to vm.applyExternalLogin, and anything else goes to vm.setLoginError. Each of those
 * outcomes, and a dismissal, sets oidcUrl back to null, which closes the dialog.
 */
package com.welnovo.app.ui

import android.annotation.SuppressLint
import android.net.Uri
import android.net.http.SslError
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Полноэкранный вход. Набор провайдеров и вход по паролю берутся из конфигурации входа,
 * при пустой конфигурации — из списка провайдеров модели.
 * OIDC-ссылки открываем во встроенном WebView: результат страница передаёт через window.AndroidAuth.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    vm: ChatViewModel,
    model: String,
    onBack: () -> Unit,
    onSettings: () -> Unit,
) {
    val config by vm.loginConfig.collectAsState()
    val providersFallback by vm.loginProviders.collectAsState()
    val error by vm.loginError.collectAsState()
    val busy by vm.loggingIn.collectAsState()
    val settings by vm.settings.collectAsState()

    // These values live only in this composable: the typed credentials and the open dialog's URL
    // are kept across recompositions but not passed to the view model until a button is pressed.
    var oidcUrl by remember { mutableStateOf<String?>(null) }
    var userName by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }

    // An empty provider list in the config counts as absent. For example, config.providers = []
    // shows the providersFallback buttons instead of no buttons.
    val providers = config?.providers?.takeIf { it.isNotEmpty() } ?: providersFallback
    // A null config gives false, so the username and password form stays hidden until a config
    // that allows it arrives.
    val allowUsers = config?.allowUsers == true
    // While a login is running, busy disables the button, so no second passwordLogin call can
    // start from it.
    val canLogin = userName.isNotBlank() && pass.isNotBlank() && !busy

    val scheme = MaterialTheme.colorScheme
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(model) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    IconButton(onClick = onSettings) {
                        Icon(Icons.Filled.Settings, contentDescription = "Настройки")
                    }
                },
            )
        },
        containerColor = scheme.background,
        contentColor = scheme.onBackground,
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(24.dp))
            Text("🔒", style = MaterialTheme.typography.displaySmall)
            Text(
                config?.prompt ?: "Войдите, чтобы продолжить",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth(),
            )

            // Each button only stores the URL. The dialog below appears because oidcUrl becomes
            // non-null and the screen recomposes.
            providers.forEach { provider ->
                OutlinedButton(
                    onClick = { oidcUrl = vm.oidcLoginUrl(provider) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(provider) }
            }

            if (allowUsers) {
                Spacer(Modifier.height(4.dp))
                OutlinedTextField(
                    value = userName,
                    onValueChange = { userName = it },
                    label = { Text("Имя пользователя") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = pass,
                    onValueChange = { pass = it },
                    label = { Text("Пароль") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = { vm.passwordLogin(userName, pass) },
                    enabled = canLogin,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Войти") }
            }

            // The spinner is shown under the form, not in place of it, so the fields stay visible
            // during the request.
            if (busy) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // This shows both errors set by the view model and the message this screen passes to
            // setLoginError when the web sign-in fails.
            error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    // The dialog exists only while oidcUrl is set. Every callback clears it, so success, failure
    // and dismissal all close the WebView.
    oidcUrl?.let { url ->
        OidcWebViewDialog(
            url = url,
            allowInsecureTls = settings.allowInsecureTls,
            onResult = { userId, token ->
                vm.applyExternalLogin(userId, token)
                oidcUrl = null
            },
            onError = { msg ->
                vm.setLoginError("Не удалось войти: $msg")
                oidcUrl = null
            },
            onDismiss = { oidcUrl = null },
        )
    }
}

/** WebView для OIDC-входа: результат {userId, token} страница передаёт через window.AndroidAuth. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun OidcWebViewDialog(
    url: String,
    allowInsecureTls: Boolean,
    onResult: (userId: String, token: String) -> Unit,
    onError: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val json = remember { Json { ignoreUnknownKeys = true } }
    Dialog(onDismissRequest = onDismiss) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.javaScriptCanOpenWindowsAutomatically = true
                    // With a WebViewClient set, links the sign-in page follows load inside this
                    // WebView instead of opening an external browser.
                    webViewClient = object : WebViewClient() {
                        // Ошибки сертификата пропускаются только при включённой настройке allowInsecureTls.
                        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                            // The handler is nullable. When it is null, neither proceed nor cancel
                            // runs.
                            if (allowInsecureTls) handler?.proceed() else handler?.cancel()
                        }
                    }
                    // JS-мост: страница входа передаёт результат через window.AndroidAuth.
                    // Результат принимается только со страниц того же источника, что и ссылка входа.
                    addJavascriptInterface(
                        object {
                            // WebView calls this method on its own background thread, not the main
                            // thread.
                            @JavascriptInterface
                            fun onOidcCode(payload: String) {
                                // Payload that is not JSON, or is not a JSON object, leaves result
                                // null, and a field that is an object or array counts as missing.
                                // Either falls through to the error branch.
                                val result = runCatching { json.parseToJsonElement(payload).jsonObject }.getOrNull()
                                // A JSON null reads as missing, and a number reads as its text.
                                // For example, {"userId":"u1","token":null} goes to the error
                                // branch, and {"userId":7,"token":"t"} passes "7" as the userId.
                                val userId = (result?.get("userId") as? JsonPrimitive)?.contentOrNull
                                val token = (result?.get("token") as? JsonPrimitive)?.contentOrNull
                                // Колбэки вызываются в главном потоке.
                                this@apply.post {
                                    // url here is the dialog's sign-in URL. The WebView's current
                                    // URL is read inside post because WebView getters must run on
                                    // the main thread. A mismatch is dropped silently and the
                                    // dialog stays open.
                                    if (!sameOrigin(this@apply.url, url)) return@post
                                    if (userId != null && token != null) {
                                        onResult(userId, token)
                                    } else {
                                        // If there is no string "error" field, the raw payload
                                        // becomes the message. For example, payload "oops" reaches
                                        // the screen as "Не удалось войти: oops".
                                        onError((result?.get("error") as? JsonPrimitive)?.contentOrNull ?: payload)
                                    }
                                }
                            }
                        },
                        "AndroidAuth",
                    )
                    // The URL is loaded only after the client and the bridge are attached, because
                    // WebView adds a JavaScript interface only on the next page load. This ensures
                    // the first page already has window.AndroidAuth.
                    loadUrl(url)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(560.dp),
        )
    }
}

/**
 * A null page URL fails the check at once.
 */
private fun sameOrigin(pageUrl: String?, baseUrl: String): Boolean {
    val page = Uri.parse(pageUrl ?: return false)
    val base = Uri.parse(baseUrl)
    return base.host != null &&
        page.scheme.equals(base.scheme, ignoreCase = true) &&
        page.host.equals(base.host, ignoreCase = true) &&
        page.port == base.port
}
