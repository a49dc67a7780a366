package com.welnovo.app.ui

import android.annotation.SuppressLint
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Веб-интерфейс агента: WebView на {baseUrl}/ext/secretary/ с мостом AgentWebBridge под именем
 * AgentBridge. Мост открывает нативный чат и настройки.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun AgentWebScreen(model: ChatViewModel, onOpenSettings: () -> Unit) {
    val settings by model.settings.collectAsState()
    val clearWebToken by model.clearWebToken.collectAsState()
    var showChat by rememberSaveable { mutableStateOf(false) }

    // После выхода сбрасываем cookie WebView и гасим разовый сигнал.
    LaunchedEffect(clearWebToken) {
        if (clearWebToken) {
            CookieManager.getInstance().removeAllCookies(null)
            model.clearWebTokenDone()
        }
    }

    if (showChat) {
        ChatScreen(model = model, onBack = { showChat = false }, onOpenSettings = onOpenSettings)
        return
    }

    val url = settings.baseUrl.trimEnd('/') + "/ext/secretary/"
    val allowInsecureTls = settings.allowInsecureTls
    // A new server or TLS setting builds a new WebView, so the page always matches the settings.
    key(url, allowInsecureTls) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    this.settings.javaScriptEnabled = true
                    this.settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        // Ошибки сертификата пропускаются только при включённой настройке allowInsecureTls.
                        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                            if (allowInsecureTls) handler?.proceed() else handler?.cancel()
                        }
                    }
                    addJavascriptInterface(
                        AgentWebBridge(ctx, model, onOpenChat = { showChat = true }, onOpenSettings = onOpenSettings),
                        "AgentBridge",
                    )
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize().systemBarsPadding(),
        )
    }
}
