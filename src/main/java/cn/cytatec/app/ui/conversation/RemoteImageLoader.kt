/*
 * Downloads an image over HTTP with one shared, lazily built OkHttpClient and decodes it into a
 * Compose ImageBitmap.
 */
package cn.cytatec.app.ui.conversation

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import okhttp3.OkHttpClient
import okhttp3.Request

/** 消息图片下载用的 HTTP 客户端。 */
private val msgImageClient: OkHttpClient by lazy { OkHttpClient() }

/**
 * 远程 URL → (loaded, ImageBitmap?)。请求或读取过程中出现异常时 loaded 为 false；
 * 请求完成但响应失败或无法解码时 loaded 为 true、bitmap 为 null。
 */
internal suspend fun loadRemoteImage(abs: String): Pair<Boolean, ImageBitmap?> {
    // A malformed URL or a network error is caught here and gives false to null.
    val resp = try {
        msgImageClient
            .newCall(Request.Builder().url(abs).get().build())
            .execute()
    } catch (_: Exception) {
        return false to null
    }
    val bitmap = try {
        resp.use {
            // A non-2xx response yields a null bitmap but still counts as loaded, and use closes
            // the response either way.
            if (!it.isSuccessful) null
            else it.body?.bytes()?.let { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        }
    } catch (_: Exception) {
        return false to null
    }
    // Bytes that fail to decode also end here as true with null.
    return true to bitmap
}
