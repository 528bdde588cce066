package cn.cytatec.app.ui.auth

import android.content.ContentResolver
import android.net.Uri

/**
 * 把图片编码为待上传内容。
 */
suspend fun AuthViewModel.encodeImage(resolver: ContentResolver, uri: Uri): Pair<ByteArray, String> =
    encodeForUpload(resolver, uri)
