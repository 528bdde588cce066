package cn.cytatec.app.ui.auth

/** 附件：本地 URI、上传后的缓存地址及上传状态 */
data class DxAttachment(
    val id: String,
    val name: String,
    val localUri: String,
    val cacheUrl: String? = null,
    val uploading: Boolean = true,
    val error: String? = null
)
