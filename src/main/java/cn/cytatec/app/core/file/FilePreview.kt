package cn.cytatec.app.core.file

/**
 * 文件预览面板的状态：读取中 / 内容 / 错误。
 */
data class FilePreview(
    val name: String,
    val path: String,
    val loading: Boolean = false,
    val content: String = "",
    val error: String? = null,
)
