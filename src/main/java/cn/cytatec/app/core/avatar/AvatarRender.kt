/*
 * Turns an avatar reference string into a circular avatar image in Compose, falling back to a
 * gradient circle with a figure drawn inside it. resolveAvatarImageSource maps a stored reference
 * to a source string, decodeAvatarSource turns that source into an ImageBitmap, and DxAvatarImage
 * runs the decoding off the main thread and picks between the image and the fallback. Sources are
 * either data URLs, decoded in memory, or http(s) URLs, downloaded through one shared client. Both
 * SVG and raster bytes are accepted; SVG is rendered onto a fixed RENDER_PX square. Every decode
 * or network failure becomes null rather than an exception, so callers only ever see a bitmap or
 * the fallback.
 */
package cn.cytatec.app.core.avatar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.caverock.androidsvg.SVG
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Built on the first download and then reused for every later fetch.
 */
private val fetchClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
}

/** 光栅/SVG 渲染边长（px）。 */
private const val RENDER_PX = 144

/**
 * Resolve an avatar reference to an image source string (data URL, http(s) URL, or null).
 */
fun resolveAvatarImageSource(avatar: String?): String? {
    val a = avatar?.trim().orEmpty()
    if (a.isEmpty()) return null
    // The 7 is the length of "custom:", so "custom:data:image/png;base64,..." yields the data URL
    // unchanged; a blank remainder gives null.
    if (a.startsWith("custom:")) return a.substring(7).ifBlank { null }
    if (a.startsWith("pool:")) return AvatarPool.faces[a.substring(5)]?.takeIf { it.isNotBlank() }
    // A non-number gives a null from toIntOrNull, which is not in 1..7; "3" looks up faces["3"].
    // Unlike the pool: branch, a blank value is returned as is.
    if (a.toIntOrNull() in 1..7) return AvatarPool.faces[a]
    return null
}

/** Decode a data:image/...;base64, or data:image/svg+xml[;base64], data URL to a bitmap. */
private fun decodeDataUrl(dataUrl: String): ImageBitmap? {
    return try {
        when {
            // The SVG prefix must be tested before the broader data:image prefix, or SVG would go
            // to BitmapFactory.
            dataUrl.startsWith("data:image/svg") -> decodeSvg(svgMarkupOf(dataUrl))
            dataUrl.startsWith("data:image") -> {
                val payload = payloadAfterComma(dataUrl)
                val bytes = Base64.decode(payload, Base64.DEFAULT)
                decodeRaster(bytes)
            }
            else -> null
        }
    } catch (_: Exception) {
        null
    }
}

/** Decode http(s) image URL source. SVG bytes are rendered by AndroidSVG. */
suspend fun decodeAvatarSource(src: String): ImageBitmap? {
    // Anything that is not http(s) is treated as a data URL, and decodeDataUrl returns null for
    // other schemes.
    if (!src.startsWith("http://") && !src.startsWith("https://")) return decodeDataUrl(src)
    val bytes = fetchBytes(src) ?: return null
    return try {
        if (looksSvg(bytes)) decodeSvg(String(bytes, Charsets.UTF_8)) else decodeRaster(bytes)
    } catch (_: Exception) {
        null
    }
}

private fun payloadAfterComma(dataUrl: String): String {
    val comma = dataUrl.indexOf(',')
    // With no comma, the whole string is treated as the payload.
    return if (comma >= 0) dataUrl.substring(comma + 1) else dataUrl
}

private fun svgMarkupOf(dataUrl: String): String {
    val payload = payloadAfterComma(dataUrl)
    return if (dataUrl.contains(";base64,")) {
        String(Base64.decode(payload, Base64.DEFAULT), Charsets.UTF_8)
    } else {
        // URL-encoded SVG (encodeURIComponent)
        URLDecoder.decode(payload, "UTF-8")
    }
}

private fun decodeRaster(bytes: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

private fun decodeSvg(markup: String): ImageBitmap? {
    val svg = SVG.getFromString(markup)
    // Sets the root width and height to match the square bitmap below.
    svg.documentWidth = RENDER_PX.toFloat()
    svg.documentHeight = RENDER_PX.toFloat()
    val bitmap = Bitmap.createBitmap(RENDER_PX, RENDER_PX, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    svg.renderToCanvas(canvas)
    return bitmap.asImageBitmap()
}

private fun looksSvg(bytes: ByteArray): Boolean {
    // Only the first 512 bytes, or fewer if the body is shorter, are inspected; an XML prolog
    // counts only if an svg tag follows it within that window.
    val head = String(bytes, 0, minOf(bytes.size, 512), Charsets.UTF_8).trimStart()
    return head.startsWith("<svg") || (head.startsWith("<?xml") && head.contains("<svg"))
}

private fun fetchBytes(url: String): ByteArray? {
    return try {
        // A blocking call, so it must not run on the main thread; DxAvatarImage reaches it through
        // Dispatchers.IO. A non-2xx status gives null, and use closes the response.
        fetchClient.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) null else resp.body?.bytes()
        }
    } catch (_: Exception) {
        null
    }
}

/** 极光渐变装饰 + 居中卡通小人。 */
@Composable
fun DxAvatarFallback(
    modifier: Modifier,
    person: @Composable () -> Unit,
) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(Color(0xFF6366F1), Color(0xFF8B5CF6))))
            .border(1.dp, Color(0x8C6366F1), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        person()
    }
}

/**
 * 异步解析头像源并圆形裁切；未解析/失败时回落到极光渐变 + 小人（[fallbackPerson]）。
 */
@Composable
fun DxAvatarImage(
    src: String,
    modifier: Modifier,
    fallbackPerson: @Composable () -> Unit,
) {
    // Keyed on src, so decoding restarts whenever the source changes; until it finishes, and
    // whenever it yields null, the fallback is shown.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, src) {
        value = if (src.isBlank()) null else withContext(Dispatchers.IO) { decodeAvatarSource(src) }
    }
    val bmp = bitmap
    if (bmp != null) {
        Image(bitmap = bmp, contentDescription = null, modifier = modifier.clip(CircleShape))
    } else {
        DxAvatarFallback(modifier = modifier, person = fallbackPerson)
    }
}
