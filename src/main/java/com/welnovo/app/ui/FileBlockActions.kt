/*
 * Turns a VisualBlock's base64 data into bytes, then either opens them in a viewer app or writes
 * them to a chosen Uri. openFile writes the bytes to a cache file and shares it through a
 * FileProvider Uri with a read grant. saveFileToUri writes the same bytes through the content
 * resolver. Both stop early when decoding yields null.
 */
package com.welnovo.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.core.content.FileProvider
import com.welnovo.app.data.VisualBlock
import java.io.File
import java.io.FileOutputStream

/**
 * Helpers to decode a [VisualBlock]'s base64 payload and either open it
 * in a viewer app (ACTION_VIEW) or save it to a document [Uri].
 * Decoding always goes through `data` (base64).
 */
const val FILE_PROVIDER_AUTHORITY_SUFFIX = ".fileprovider"

/**
 * Blank or missing names fall back to "file".
 */
fun VisualBlock.fileName(): String =
    name?.takeIf { it.isNotBlank() } ?: "file"

fun VisualBlock.mimeType(): String =
    mime?.takeIf { it.isNotBlank() } ?: "application/octet-stream"

/**
 * Returns null for missing, blank or malformed base64, so callers treat all three as an unusable
 * file.
 */
fun VisualBlock.decodeBytes(): ByteArray? {
    val data = data ?: return null
    if (data.isBlank()) return null
    return try {
        Base64.decode(data, Base64.DEFAULT)
    } catch (_: IllegalArgumentException) {
        null
    }
}

fun writeCacheFile(context: Context, block: VisualBlock, bytes: ByteArray): Uri {
    val dir = File(context.cacheDir, "shared").apply { mkdirs() }
    // Replace characters that are not allowed in file names (including path separators).
    val safeName = block.fileName().replace(Regex("""[\\/:*?"<>|]"""), "_")
    // The same sanitized name overwrites the earlier cache file; "a/b.pdf" and "a:b.pdf" both
    // become "a_b.pdf".
    val out = File(dir, safeName)
    FileOutputStream(out).use { it.write(bytes) }
    // FileProvider throws unless a provider with this authority is registered.
    return FileProvider.getUriForFile(
        context,
        context.packageName + FILE_PROVIDER_AUTHORITY_SUFFIX,
        out,
    )
}

fun openFile(context: Context, block: VisualBlock) {
    val bytes = block.decodeBytes()
    if (bytes == null) {
        Toast.makeText(context, "Файл пуст или повреждён", Toast.LENGTH_SHORT).show()
        return
    }
    val uri = writeCacheFile(context, block, bytes)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, block.mimeType())
        // Without this grant the viewer app cannot read the cache file.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "Нет приложения для открытия", Toast.LENGTH_SHORT).show()
    }
}

fun saveFileToUri(context: Context, block: VisualBlock, uri: Uri): Boolean {
    val bytes = block.decodeBytes() ?: return false
    return try {
        // A null stream yields false.
        context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
        true
    } catch (_: Exception) {
        false
    }
}
