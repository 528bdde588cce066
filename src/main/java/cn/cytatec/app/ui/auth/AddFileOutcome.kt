package cn.cytatec.app.ui.auth

import android.content.ContentResolver
import android.net.Uri
import cn.cytatec.app.core.file.FileExtract

/**
 * 解析文件。
 */
suspend fun addFileOutcome(
    resolver: ContentResolver,
    uri: Uri,
    displayName: String,
): FileExtract.Outcome = FileExtract.extract(resolver, uri, displayName)
