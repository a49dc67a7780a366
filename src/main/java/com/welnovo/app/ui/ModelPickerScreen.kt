/*
 * Shows the platform's templates as a clickable list, with a settings action in the top bar. It
 * reads three flows of ChatViewModel (templates, loadingModels and error), so each emission
 * redraws the list. A tap passes the template's name to onPick, and the gear icon calls
 * onOpenSettings.
 */
package com.welnovo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welnovo.app.R

/** Список шаблонов платформы: строка на шаблон, выбор передаётся в onPick. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelPickerScreen(model: ChatViewModel, onPick: (String) -> Unit, onOpenSettings: () -> Unit) {
    // collectAsState ties these reads to composition, so a new list from the view model recomposes
    // the column without any callback.
    val templates by model.templates.collectAsState()
    val loading by model.loadingModels.collectAsState()
    val error by model.error.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Filled.Settings, contentDescription = "Настройки")
                    }
                },
            )
        },
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad)) {
            // The spinner and the error are list items, not overlays. They scroll with the
            // templates and can show alongside a list that is already loaded.
            if (loading) item { CircularProgressIndicator(Modifier.padding(16.dp)) }
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) } }
            // The name is both the item key and the value handed to onPick. Names must be unique
            // within the list, since LazyColumn rejects duplicate keys.
            items(templates, key = { it.name }) { t ->
                ListItem(
                    headlineContent = { Text(t.name) },
                    supportingContent = t.welcome?.let { { Text(it, maxLines = 2) } },
                    modifier = Modifier.clickable { onPick(t.name) },
                )
                HorizontalDivider()
            }
        }
    }
}
