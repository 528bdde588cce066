package cn.cytatec.app.core.file

import android.content.ContentResolver
import android.net.Uri

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper

/**
 * 抽取待发送文件的可读文本：PDF 走 PdfBox，纯文本按 UTF-8 读；其余给出错误。
 */
object FileExtract {
    /** category：pdf / text / unknown；读不出文字时 text 为 null、error 为提示语。 */
    data class Outcome(
        val size: Long,
        val category: String,
        val text: String?,
        val error: String?,
    )

    private val TEXT_EXTENSIONS = setOf(
        "txt", "md", "markdown", "csv", "tsv", "json", "xml", "yaml", "yml", "log", "ini", "conf",
        "html", "htm", "css", "js", "ts", "kt", "java", "py", "c", "h", "cpp", "go", "rs", "sh", "sql",
    )

    fun extract(resolver: ContentResolver, uri: Uri, name: String): Outcome {
        val bytes = try {
            resolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        } ?: return Outcome(0, "unknown", null, "无法读取该文件")
        val size = bytes.size.toLong()
        val mime = runCatching { resolver.getType(uri) }.getOrNull().orEmpty()
        val ext = name.substringAfterLast('.', "").lowercase()
        val category = when {
            mime == "application/pdf" || ext == "pdf" -> "pdf"
            mime.startsWith("text/") || mime == "application/json" || mime == "application/xml" ||
                ext in TEXT_EXTENSIONS -> "text"
            else -> return Outcome(size, "unknown", null, "暂不支持该文件类型")
        }
        val text = try {
            if (category == "pdf") {
                PDDocument.load(bytes).use { PDFTextStripper().getText(it) }
            } else {
                // 含 NUL 字节的视为二进制，不当文本读。
                if (bytes.contains(0)) return Outcome(size, category, null, "文件不是可读的文本")
                bytes.toString(Charsets.UTF_8)
            }
        } catch (e: Exception) {
            return Outcome(size, category, null, "文件解析失败：${e.message ?: "未知错误"}")
        }
        if (text.isBlank()) return Outcome(size, category, null, "未能从文件中读取到文字")
        return Outcome(size, category, text.trim(), null)
    }
}
