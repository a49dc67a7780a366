/*
 * Lets page JavaScript call into the app: api relays an action and its JSON arguments to the view
 * model and returns its string, while openChat, openSettings and toast post their work to the main
 * thread.
 */
package com.welnovo.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.widget.Toast
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AgentWebBridge(
  private val context: Context,
  private val vm: ChatViewModel,
  private val onOpenChat: () -> Unit,
  private val onOpenSettings: () -> Unit
) {
  private val main = Handler(Looper.getMainLooper())
  /**
   * Trimming the trailing slash before appending gives "/ext/secretary/api" with no doubled slash.
   */
  private val apiPath = "/ext/secretary/".trimEnd('/') + "/api"

  @JavascriptInterface
  fun api(action: String, argsJson: String): String {
    return try {
      runBlocking { vm.callAgentUi(apiPath, action, argsJson) }
    } catch (e: Exception) {
      // An exception comes back to the page as {"ok":false,"error":...} rather than being thrown
      // through the bridge.
      buildJsonObject {
        put("ok", false)
        put("error", e.message ?: "agent api error")
      }.toString()
    }
  }

  @JavascriptInterface fun openChat() { main.post { onOpenChat() } }
  @JavascriptInterface fun openSettings() { main.post { onOpenSettings() } }
  @JavascriptInterface fun agentName(): String = "secretary"
  @JavascriptInterface fun toast(message: String) { main.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() } }
}
