/*
 * Wraps the account backend's POST endpoints as suspend functions. Each public call serializes its
 * request with dxJson and goes through postFor, which adds optional Bearer and extra headers, runs
 * the blocking OkHttp call on Dispatchers.IO, and either throws ApiException or hands the body
 * text to a parse lambda. Calls that return data decode from dataObject(body); the rest only need
 * a 2xx.
 */
package cn.cytatec.app.core.auth

import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.net.ApiException
import cn.cytatec.app.core.net.JSON_MEDIA_TYPE
import cn.cytatec.app.core.net.dataObject
import cn.cytatec.app.core.net.dxJson
import cn.cytatec.app.core.net.parseError

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * DX 账号后端的认证调用，端点由 [AppConfig] 提供。用 OkHttp 同步调用放 IO 线程。
 * 非 2xx 响应的诊断统一由 [parseError] 抽取。
 */
class AuthApi(
    rawClient: OkHttpClient? = null,
) {
    /**
     * An injected client is used as-is. Otherwise each AuthApi instance builds its own client with
     * a 15 s connect timeout and a 30 s read timeout.
     */
    private val client: OkHttpClient = rawClient ?: OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Here deviceId travels inside the JSON body rather than as an X-Device-Id header. The result
     * is decoded from dataObject(body), not from the top-level JSON.
     */
    suspend fun login(email: String, password: String, deviceId: String): LoginResponse =
        postFor(AppConfig.authEndpoint("login"), dxJson.encodeToString(LoginRequest(email, password, deviceId))) { body ->
            dxJson.decodeFromJsonElement(LoginResponse.serializer(), dataObject(body))
        }

    /**
     * 邮箱注册；该请求不携带设备 header。
     */
    suspend fun register(email: String, password: String, displayName: String, guestId: String? = null) {
        postFor(AppConfig.authEndpoint("register"), dxJson.encodeToString(RegisterRequest(email, password, displayName, guestId))) { /* 仅判成功 */ }
    }

    /**
     * 邀请码预校验。成功即邀请码有效，失败走统一错误。
     */
    suspend fun checkInviteCode(inviteCode: String, deviceId: String) {
        postFor(AppConfig.checkInviteCodeEndpoint(), dxJson.encodeToString(InviteCheckRequest(inviteCode)), extra = deviceHeader(deviceId)) { /* 仅判成功 */ }
    }

    /**
     * 发送注册验证码。
     */
    suspend fun sendRegisterCode(phone: String, deviceId: String) {
        postFor(AppConfig.sendRegisterCodeEndpoint(), dxJson.encodeToString(SendRegisterCodeRequest(phone)), extra = deviceHeader(deviceId)) { /* 仅判成功 */ }
    }

    /**
     * 手机号注册（无 Bearer），设备 header 为 `X-Device-Id`。
     */
    suspend fun registerPhone(req: RegisterPhoneRequest, deviceId: String) {
        postFor(
            AppConfig.registerPhoneEndpoint(),
            dxJson.encodeToString(RegisterPhoneRequest.serializer(), req),
            extra = deviceHeader(deviceId),
        ) { /* 仅判成功 */ }
    }

    /** 设备 header：仅 X-Device-Id。 */
    private fun deviceHeader(deviceId: String): Map<String, String> = mapOf("X-Device-Id" to deviceId)

    /**
     * Same shape as login: the device ID goes in the body, and the result is decoded from the data
     * object.
     */
    suspend fun refresh(refreshToken: String, deviceId: String): RefreshResponse =
        postFor(AppConfig.authEndpoint("refresh"), dxJson.encodeToString(RefreshRequest(refreshToken, deviceId))) { body ->
            dxJson.decodeFromJsonElement(RefreshResponse.serializer(), dataObject(body))
        }

    suspend fun logout(accessToken: String) {
        // Sends an empty JSON object, so the access token passed as Bearer is the only credential.
        postFor(AppConfig.authEndpoint("logout"), "{}", bearer = accessToken) { /* 仅判成功 */ }
    }

    /** 游客开通（无需登录）：body 为空，游客 ID 与设备 ID 走 header。 */
    suspend fun guestProvision(guestId: String, deviceId: String): GuestProvisionResponse =
        postFor(AppConfig.guestProvisionEndpoint(), body = "{}", extra = mapOf("X-Guest-Id" to guestId, "X-Device-Id" to deviceId)) { body ->
            dxJson.decodeFromJsonElement(GuestProvisionResponse.serializer(), dataObject(body))
        }

    /** 游客用量查询（需游客 token）。 */
    suspend fun guestTurn(accessToken: String, workgroup: GuestWorkgroup): GuestTurnResponse =
        postFor(AppConfig.v1Api + "/user/guest-turn", dxJson.encodeToString(GuestTurnRequest(workgroup.wire)), bearer = accessToken) { body ->
            dxJson.decodeFromJsonElement(GuestTurnResponse.serializer(), dataObject(body))
        }

    /** 发请求并交给 [parse] 解析响应体；非 2xx 时抽出诊断抛 [ApiException]。 */
    private suspend fun <T> postFor(
        url: String,
        body: String,
        bearer: String? = null,
        extra: Map<String, String> = emptyMap(),
        parse: (String) -> T,
    ): T = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(url)
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .header("Content-Type", "application/json")
        // Extra headers are applied after Authorization, and header() replaces any value with the
        // same name, so an extra "Authorization" entry would override the bearer.
        bearer?.let { builder.header("Authorization", "Bearer $it") }
        extra.forEach { (k, v) -> builder.header(k, v) }
        // execute() blocks, which is why this runs on the IO dispatcher. use closes the response
        // even when parse or the error path throws.
        client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string()
            if (!resp.isSuccessful) {
                // parseError receives the raw text, which may be null, and yields the backend code
                // and message. resp.code separately keeps the HTTP status.
                val (code, message) = parseError(text)
                throw ApiException(resp.code, code, message)
            }
            // parse never receives null: a missing body is passed as an empty string.
            parse(text.orEmpty())
        }
    }
}
