package cn.cytatec.app.ui.auth

/** 文件附件：解析出的文本及解析状态 */
data class DxFileAttachment(
    val id: String,
    val name: String,
    val uri: String,
    val size: Long = 0,
    val category: String = "unknown",
    val text: String? = null,
    val parsing: Boolean = true,
    val error: String? = null
)
