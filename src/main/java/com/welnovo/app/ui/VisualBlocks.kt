/*
 * Renders the structured blocks attached to a reply. VisualBlockView picks a text, chart, table,
 * image, map or file view from block.type. Charts and tables draw from the block's spec, columns
 * and rows. Images are decoded from the block's bytes once per payload. Image and file blocks
 * share FileButtons, which hands the file to another app through openFile or writes it to a
 * document chosen in the system create-document picker. Table paging is not done here: the
 * load-more button only calls the onLoadMore passed in by the caller.
 */
package com.welnovo.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welnovo.app.data.VisualBlock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Один визуальный блок ответа по его `type`; блок неизвестного типа не показывается. */
@Composable
internal fun VisualBlockView(block: VisualBlock, onLoadMore: () -> Unit) {
    // Type strings are matched exactly, so any other value matches no branch and composes nothing.
    when (block.type) {
        "text" -> Text(block.markdown.orEmpty())
        "chart" -> ChartBlock(block)
        "table" -> TableBlock(block, onLoadMore)
        "image" -> ImageBlock(block)
        "map" -> MapBlock(block)
        "file" -> Column {
            // Both the file view and the image view take the name from fileName and share the same
            // Open/Save row.
            Text("📄 " + block.fileName())
            FileButtons(block)
        }
    }
}

/** Столбчатая диаграмма: высота столбца пропорциональна значению (линейные рисуются так же). */
@Composable
private fun ChartBlock(block: VisualBlock) {
    // A missing spec gives empty lists, so only the title is drawn.
    val values = block.spec?.values.orEmpty()
    val labels = block.spec?.labels.orEmpty()
    // A chart of zeros or negatives still draws, with empty bars.
    val max = values.maxOrNull()?.takeIf { it > 0 } ?: 1.0
    Column {
        block.title?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Labels pair with values by index. A value without a label gets an empty caption, and
            // extra labels are ignored.
            values.forEachIndexed { i, v ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // number prints 3.0 as 3, so whole values carry no trailing .0.
                    Text(number(v), style = MaterialTheme.typography.labelSmall)
                    Box(
                        Modifier
                            .width(28.dp)
                            .height((100 * v.coerceAtLeast(0.0) / max).dp)
                            .background(MaterialTheme.colorScheme.primary),
                    )
                    Text(labels.getOrElse(i) { "" }, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Таблица: заголовки столбцов, строки по ключам столбцов, «показано / всего» и дозагрузка. */
@Composable
private fun TableBlock(block: VisualBlock, onLoadMore: () -> Unit) {
    Column {
        block.title?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
        Row {
            // Each column gets an equal share of the width. A column without a title shows its key
            // instead.
            block.columns.forEach { Text(it.title ?: it.key, Modifier.weight(1f), fontWeight = FontWeight.Bold) }
        }
        HorizontalDivider()
        block.rows.forEach { row ->
            Row {
                // A row that is not a JSON object, or lacks a column's key, yields null here,
                // which cell turns into an empty cell.
                block.columns.forEach { c -> Text(cell((row as? JsonObject)?.get(c.key)), Modifier.weight(1f)) }
            }
        }
        block.pageInfo?.let {
            // These counts come from the block as sent; nothing here counts the rows.
            Text("${it.shown} / ${it.total}", style = MaterialTheme.typography.labelSmall)
        }
        // Without a cursor id there is nothing more to load.
        if (block.continuation?.id != null) TextButton(onClick = onLoadMore) { Text("Загрузить ещё") }
    }
}

@Composable
private fun ImageBlock(block: VisualBlock) {
    // Decoded once per payload; undecodable data shows the name instead.
    val bitmap = remember(block.data) {
        // runCatching also covers exceptions from decodeBytes. decodeByteArray returns null for
        // bytes it cannot read, so both kinds of failure end up as a null bitmap.
        runCatching {
            block.decodeBytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
        }.getOrNull()
    }
    Column {
        // The image is capped at 240 dp high and fitted to the full width, keeping its aspect
        // ratio.
        if (bitmap != null) {
            Image(
                bitmap,
                contentDescription = block.fileName(),
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
            )
        } else {
            Text("🖼 " + block.fileName())
        }
        FileButtons(block)
    }
}

@Composable
private fun MapBlock(block: VisualBlock) {
    val context = LocalContext.current
    Column {
        // Uses the title when present, otherwise the default caption.
        Text(block.title ?: "Карта", style = MaterialTheme.typography.titleSmall)
        // Example: a marker labelled Home prints 📍 Home: <lat>, <lon>. Without a label,
        // listOfNotNull drops it and only the coordinates show.
        block.markers.forEach { m ->
            Text("📍 " + listOfNotNull(m.label, "${m.lat}, ${m.lon}").joinToString(": "))
        }
        // The button appears only when the block carries a link, which openLink hands to an
        // external app.
        block.link?.let { link -> TextButton(onClick = { openLink(context, link) }) { Text("Открыть карту") } }
    }
}

/** «Открыть» во внешнем приложении и «Сохранить» в выбранный пользователем документ. */
@Composable
private fun FileButtons(block: VisualBlock) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // CreateDocument is built with the block's MIME type, and the picker gets fileName as the
    // suggested title. The callback receives the uri the user chose.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(block.mimeType())) { uri ->
        // A cancelled save dialog gives null.
        if (uri == null) return@rememberLauncherForActivityResult
        // Main is explicit: the toast needs a looper whatever dispatcher the composition's scope has.
        scope.launch(Dispatchers.Main) {
            // The write runs on IO, and its Boolean result returns to Main for the toast.
            val ok = withContext(Dispatchers.IO) { saveFileToUri(context, block, uri) }
            Toast.makeText(context, if (ok) "Файл сохранён" else "Не удалось сохранить файл", Toast.LENGTH_SHORT).show()
        }
    }
    Row {
        // openFile is called with the context and the block; the Save button below goes through
        // the document picker.
        TextButton(onClick = { openFile(context, block) }) { Text("Открыть") }
        TextButton(onClick = { saver.launch(block.fileName()) }) { Text("Сохранить") }
    }
}

/** Открыть ссылку во внешнем приложении (браузер, карты). */
internal fun openLink(context: Context, url: String) {
    try {
        // Any app that handles ACTION_VIEW for the parsed uri may answer. Only the case with no
        // handler is caught; other exceptions propagate to the caller.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "Нет приложения для открытия", Toast.LENGTH_SHORT).show()
    }
}

// Primitives without quotes; a missing value or JSON null is an empty cell.
private fun cell(e: JsonElement?): String = when (e) {
    // Strings appear without their JSON quotes because content is used for primitives; arrays and
    // objects fall back to their JSON text.
    null, JsonNull -> ""
    is JsonPrimitive -> e.content
    else -> e.toString()
}

/**
 * Values with no fractional part print as integers: 3.0 gives 3, while 2.5 stays 2.5. NaN and
 * infinities fail the % test and print through toString. Whole values outside Long's range are
 * clamped by toLong.
 */
private fun number(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
