package com.welnovo.app.ui

/**
 * Where picked files go: the pending attachments or the answer to an input request.
 */
internal enum class CaptureTarget { Attach, Input }
