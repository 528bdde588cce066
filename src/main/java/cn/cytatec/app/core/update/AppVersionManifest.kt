package cn.cytatec.app.core.update

import kotlinx.serialization.Serializable

/**
 * 版本清单 `app.json`：[url] 为安装包地址（绝对地址，或相对 [cn.cytatec.app.core.config.AppConfig.updateBase]）。
 */
@Serializable
data class AppVersionManifest(
    val versionCode: Int = 0,
    val versionName: String = "",
    val changelog: String = "",
    /** 安装包字节数。 */
    val size: Long = 0,
    val url: String = "",
    /** 是否强制更新。 */
    val forced: Boolean = false,
)
