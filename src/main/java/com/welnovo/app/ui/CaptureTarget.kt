package com.welnovo.app.ui

/**
 * Two fixed values; private, so visible only within this file.
 */
private enum class CaptureTarget { Attach, Input }
