package com.welnovo.app.data

/**
 * A file to upload: its filename, mime type, and raw bytes.
 */
data class UploadItem(val name: String, val mime: String, val bytes: ByteArray)
