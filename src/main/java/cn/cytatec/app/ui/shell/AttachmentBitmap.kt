/*
 * Decodes an attachment's local URI into a Compose ImageBitmap through the content resolver,
 * turning any thrown exception into null.
 */
package cn.cytatec.app.ui.shell

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import cn.cytatec.app.ui.auth.DxAttachment

/**
 * Safe attachment → ImageBitmap decode. Returns null on any failure.
 */
fun loadAttachmentBitmap(context: Context, a: DxAttachment): ImageBitmap? = runCatching {
    // Null also comes from a missing stream or an undecodable image; use closes the stream after
    // decoding.
    context.contentResolver.openInputStream(Uri.parse(a.localUri))?.use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
}.getOrNull()
