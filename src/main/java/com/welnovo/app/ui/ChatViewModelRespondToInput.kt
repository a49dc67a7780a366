package com.welnovo.app.ui

import com.welnovo.app.data.UploadItem

/** Uploads [attachments] (an empty list on failure) and answers the input request [req]. */
internal suspend fun ChatViewModel.submitInputResponse(
    attachments: List<PendingAttachment>,
    model: String,
    session: String,
    req: InputRequestUi,
) {
    // No upload call is made without attachments, and a failed upload still answers the request,
    // just with no attachments.
    val uploaded = if (attachments.isEmpty()) {
        emptyList()
    } else {
        api().uploadFiles(
            model = model,
            sessionId = session,
            files = attachments.map { UploadItem(it.name, it.mime, it.bytes) },
        ).getOrDefault(emptyList())
    }
    api().respondToInput(requestId = req.requestId, attachments = uploaded)
}
