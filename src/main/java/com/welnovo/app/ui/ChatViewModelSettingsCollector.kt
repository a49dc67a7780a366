package com.welnovo.app.ui

import android.app.Application
import com.welnovo.app.data.AppSettings
import com.welnovo.app.notify.AttentionService
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies each emitted [AppSettings] to the view model and refreshes the
 * background [AttentionService] with the current notification flag and base URL.
 */
internal class ChatViewModelSettingsCollector(
    private val model: ChatViewModel,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // The view model state is set first, then the service is refreshed on every emission, even
        // when the values have not changed.
        model._settings.value = value
        AttentionService.refresh(
            model.getApplication<Application>(),
            value.notificationsEnabled,
            value.baseUrl,
        )
    }
}
