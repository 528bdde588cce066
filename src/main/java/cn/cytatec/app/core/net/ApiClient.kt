/*
 * Sends JSON HTTP requests with a bearer token and device-id header, and unwraps typed results
 * from the responses. request builds each call with buildRequest and runs it with send. After a
 * 401 it asks renew for a new token and replays the call once. If the final status is 401/403
 * while authenticated, it reads the error code and may call onKicked. The typed helpers then pass
 * the result through requireOk, which throws ApiException on non-2xx, and through decode.
 */
package cn.cytatec.app.core.net

import cn.cytatec.app.core.config.AppConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 统一 API 客户端。OkHttp + JSON，挂鉴权头（Bearer + X-Device-Id），
 * 401 → 调 [renew] 换新 token 重放一次；已认证且仍 401/403 并带会话失效错误码 → 调 [onKicked]。
 */
class ApiClient(
    private val accessToken: () -> String?,
    private val deviceId: () -> String,
    private val isAuthenticated: () -> Boolean,
    /** 401 时续期：返回可用 accessToken 或 null（会话已死）。 */
    private val renew: suspend () -> String?,
    /** 已认证且 401/403，错误码为 4004 或 1003 时回调。 */
    private val onKicked: (errorCode: Int) -> Unit,
    rawClient: OkHttpClient? = null,
) {
    /**
     * These default timeouts apply only when no rawClient is passed in.
     */
    private val client: OkHttpClient = rawClient ?: OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * When the response has no body, body is the empty string.
     */
    data class HttpResult(val status: Int, val body: String)

    /**
     * A zero-length body with no media type, used for POST/PUT/PATCH calls that pass no JSON and
     * for every DELETE.
     */
    @PublishedApi
    internal val EMPTY_BODY = "".toRequestBody(null)

    private fun buildRequest(path: String, method: String, bodyJson: String?, token: String?): Request {
        // Any path starting with "http" (including "https") is used as-is, while "/user" becomes
        // apiBase + "/user".
        val url = if (path.startsWith("http")) path else "${AppConfig.apiBase}$path"
        val builder = Request.Builder().url(url)
        val body: RequestBody? = bodyJson?.toRequestBody(JSON_MEDIA_TYPE)
        // Unrecognised methods are sent as POST, and DELETE ignores bodyJson.
        when (method.uppercase()) {
            "GET" -> builder.get()
            "POST" -> builder.post(body ?: EMPTY_BODY)
            "PUT" -> builder.put(body ?: EMPTY_BODY)
            "DELETE" -> builder.delete(EMPTY_BODY)
            "PATCH" -> builder.patch(body ?: EMPTY_BODY)
            else -> builder.post(body ?: EMPTY_BODY)
        }
        // A null or blank token sends the request without an Authorization header.
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        builder.header("X-Device-Id", deviceId())
        if (bodyJson != null) builder.header("Content-Type", "application/json")
        return builder.build()
    }

    /**
     * execute() blocks, so it runs on the IO dispatcher, and use closes the response after its
     * body is read.
     */
    private suspend fun send(req: Request): HttpResult = withContext(Dispatchers.IO) {
        client.newCall(req).execute().use { resp -> HttpResult(resp.code, resp.body?.string().orEmpty()) }
    }

    /** 执行请求并处理 401 → 续期重放一次；401/403 且已认证 → 触发踢下线回调。 */
    suspend fun request(method: String, path: String, bodyJson: String? = null): HttpResult {
        val token = accessToken()
        var res = send(buildRequest(path, method, bodyJson, token))
        // Only one replay happens, and if renew returns null the original 401 result is kept.
        if (res.status == 401) {
            val newToken = renew()
            if (newToken != null) {
                res = send(buildRequest(path, method, bodyJson, newToken))
            }
        }
        // This is checked after any replay, so it sees the final status, and isAuthenticated is
        // read only after renew has run.
        if ((res.status == 401 || res.status == 403) && isAuthenticated()) {
            val (code, _) = parseError(res.body)
            // 会话失效错误码（4004 / 1003）
            if (code != null && (code == 4004 || code == 1003)) onKicked(code)
        }
        return res
    }

    // ---------- 便捷方法（解 data 包装） ----------

    suspend inline fun <reified T> get(path: String): T {
        val res = request("GET", path)
        requireOk(res)
        return decode<T>(res.body)
    }

    suspend inline fun <reified T> post(path: String, bodyJson: String? = null): T {
        val res = request("POST", path, bodyJson)
        requireOk(res)
        return decode<T>(res.body)
    }

    suspend inline fun <reified T> put(path: String, bodyJson: String): T {
        val res = request("PUT", path, bodyJson)
        requireOk(res)
        return decode<T>(res.body)
    }

    /**
     * Returns the raw result without requireOk, so callers must check the status themselves.
     */
    suspend fun delete(path: String): HttpResult = request("DELETE", path)

    fun requireOk(res: HttpResult) {
        // A 204 passes, while a 304 or 500 throws.
        if (res.status !in 200..299) {
            val (code, msg) = parseError(res.body)
            throw ApiException(res.status, code, msg)
        }
    }

    inline fun <reified T> decode(body: String): T {
        val root = dxJson.parseToJsonElement(body).jsonObject
        // For {"data":{"id":1}} this decodes {"id":1}, and a missing or non-object "data" decodes
        // the whole root, which must itself be an object.
        val data = (root["data"] as? JsonObject) ?: root
        return dxJson.decodeFromJsonElement<T>(data)
    }
}
