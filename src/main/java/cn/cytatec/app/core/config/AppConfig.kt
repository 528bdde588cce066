package cn.cytatec.app.core.config

/**
 * API 基址：根级为 [baseUrl]；主 API 为 `{baseUrl}/v1/api`；其余 JSON API 为 `{baseUrl}/api`；
 * 流式识别地址见 [asrStreamWs]。
 * 运行期可由 [setBaseUrl] 覆盖。
 */
object AppConfig {
    /**
     * 开启后认证相关接口改走身份中心 `/api/identity/...`。
     */
    var useIdentityCenter: Boolean = false

    var baseUrl: String = "https://m.app.example"
        private set

    /**
     * 发布资源根 URL。用于拉取版本清单 **`app.json`**，与 API 主机可不同。
     */
    var updateBase: String = "https://dl.app.example/downloads/android"
        private set

    fun setBaseUrl(url: String) {
        baseUrl = url.trim().trimEnd(*charArrayOf())
    }

    fun setUpdateBase(url: String) {
        updateBase = url.trim().trimEnd(*charArrayOf())
    }

    /** 旧登录网关根路径。 */
    val authBase: String get() = "$baseUrl/v1/api/auth"

    /**
     * 客户端认证相关路径：开启身份中心时走 `/api/identity/`，否则旧登录网关 `/v1/api/auth/`。
     */
    fun authEndpoint(name: String): String =
        if (useIdentityCenter) "$baseUrl/api/identity/$name" else "$baseUrl/v1/api/auth/$name"

    /** 访客开通；开启身份中心时走 `/api/identity/guest/provision`。 */
    fun guestProvisionEndpoint(): String =
        if (useIdentityCenter) "$baseUrl/api/identity/guest/provision" else "$baseUrl/v1/api/guest/provision"

    /**
     * 邀请码校验：
     * 身份中心开启时走 `/api/identity/check-invite-code`，否则 `/v1/api/auth/check-invite-code`。
     */
    fun checkInviteCodeEndpoint(): String =
        if (useIdentityCenter) "$baseUrl/api/identity/check-invite-code" else "$baseUrl/v1/api/auth/check-invite-code"

    /**
     * 注册短信验证码：身份中心开启时走 `/api/identity/register-phone/send-code`，
     * 否则 `{baseUrl}/v1/api/auth/sms/send-code`。
     */
    fun sendRegisterCodeEndpoint(): String =
        if (useIdentityCenter) "$baseUrl/api/identity/register-phone/send-code"
        else "$baseUrl/v1/api/auth/sms/send-code"

    /**
     * 手机号注册：身份中心开启时走 `/api/identity/register-phone`，
     * 否则 `{baseUrl}/v1/api/auth/register-phone`。
     */
    fun registerPhoneEndpoint(): String =
        if (useIdentityCenter) "$baseUrl/api/identity/register-phone"
        else "$baseUrl/v1/api/auth/register-phone"

    /**
     * JSON API 根（含 `/api`）。主 API 为 [v1Api]。
     */
    val apiBase: String get() = "$baseUrl/api"

    /** 流式识别地址：去掉 [baseUrl] 中首个 `https`/`http` 后拼接 `/api/asr/stream`。 */
    val asrStreamWs: String
        get() {
            val u = baseUrl.replaceFirst("https", "").replaceFirst("http", "")
            return "$u/api/asr/stream"
        }

    /** 语音合成 `POST`：`{baseUrl}/api/tts/synthesize`。 */
    val ttsSynthesizeUrl: String get() = "$apiBase/tts/synthesize"

    val v1Api: String get() = "$baseUrl/v1/api"

    /** 版本清单地址：`{updateBase}/app.json`。 */
    val appUpdateManifest: String get() = "$updateBase/app.json"
}
