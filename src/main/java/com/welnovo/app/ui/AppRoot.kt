/*
 * Picks the top-level screen from view-model state, asks once for notification permission on API
 * 33 and later, and loads models on first composition; the settings screen comes before login, and
 * login before the agent web screen.
 */
package com.welnovo.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.compose.runtime.collectAsState

@Composable
fun AppRoot(vm: ChatViewModel) {
  val selectedModel by vm.selectedModel.collectAsState()
  val loginConfig by vm.loginConfig.collectAsState()
  // Each collected flow recomposes AppRoot when it changes, so needsLogin below is recomputed
  // whenever the config or the stored user id changes.
  val settings by vm.settings.collectAsState()
  var showSettings by remember { mutableStateOf(false) }

  val context = LocalContext.current
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { /* ignore */ }
  LaunchedEffect(Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The runtime request exists only on API 33 and later, and a denial changes nothing here.
      val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
      if (!granted) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
  }

  // A null loginConfig counts as not required; for example, required=true with an authUserId of ""
  // or " " gives true.
  val needsLogin = loginConfig?.required == true && settings.authUserId.isBlank()

  // Keyed on Unit, this runs once while AppRoot stays in composition: it loads the models, then
  // passes the fixed agent name to ensureModelSelected.
  LaunchedEffect(Unit) {
    vm.loadModels()
    vm.ensureModelSelected("secretary")
  }

  when {
    showSettings -> SettingsScreen(model = vm, onBack = { showSettings = false })
    // Both callbacks open settings, so leaving login leads to the settings screen.
    needsLogin -> LoginScreen(vm = vm, model = "secretary", onBack = { showSettings = true }, onSettings = { showSettings = true })
    "/ext/secretary/".isNotBlank() -> AgentWebScreen(model = vm, onOpenSettings = { showSettings = true })
    selectedModel == null -> ModelPickerScreen(model = vm, onPick = { vm.selectModel(it) }, onOpenSettings = { showSettings = true })
    needsLogin -> LoginScreen(vm = vm, model = selectedModel ?: "", onBack = { vm.backToModels() }, onSettings = { showSettings = true })
    else -> ChatScreen(model = vm, onBack = { vm.backToModels() }, onOpenSettings = { showSettings = true })
  }
}
