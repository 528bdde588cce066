package cn.cytatec.app.core.net

import cn.cytatec.app.core.config.AppConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 流式对话：POST 后按 SSE（`data: {json}`）逐帧读回，帧交给回调。
 * 鉴权与 [ApiClient] 相同：401 → 续期重放一次；已认证且 401/403 带 4004 / 1003 → 踢下线。
 */
class StreamApi(
    private val accessTokenProvider: () -> String?,
    private val deviceIdProvider: () -> String,
    private val isAuthedProvider: () -> Boolean,
    private val onSessionRenew: suspend () -> String?,
    private val onKicked: (errorCode: Int) -> Unit,
    rawClient: OkHttpClient? = null,
) {
    private val client: OkHttpClient = rawClient ?: OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** 一轮回复的流式帧。 */
    sealed class Frame {
        data class Delta(val text: String) : Frame()
        data class Done(val conversationId: String? = null) : Frame()
        data class Failed(val message: String) : Frame()
    }

    /** 一轮智能体对话；history 为话题模式下同话题的 (role, content)。 */
    suspend fun sendAgentTurn(
        content: String,
        configId: String,
        conversationId: String,
        workgroup: String?,
        attempt: Int,
        guestTicket: String?,
        onFrame: (Frame) -> Unit,
        history: List<Pair<String, String>>,
    ) {
        val body = buildJsonObject {
            put("content", content)
            put("config_id", configId)
            put("conversation_id", conversationId)
            if (workgroup != null) put("workgroup", workgroup)
            put("attempt", attempt)
            if (guestTicket != null) put("guest_ticket", guestTicket)
            put("history", buildJsonArray {
                history.forEach { (role, text) -> add(buildJsonObject { put("role", role); put("content", text) }) }
            })
        }
        stream("${AppConfig.v1Api}/agent/turn", body.toString(), onFrame) { ev ->
            when (ev["type"]?.jsonPrimitive?.contentOrNull) {
                "delta" -> Frame.Delta(ev.text("text"))
                "done" -> Frame.Done(ev["conversation_id"]?.jsonPrimitive?.contentOrNull)
                "rejected", "error" -> Frame.Failed(ev.text("message"))
                else -> null
            }
        }
    }

    /** 会议中一位发言人的一轮；messagesJson 为 `[{role, content}]`。 */
    suspend fun sendMeetingTurn(messagesJson: String, configId: String, requestId: String, onFrame: (Frame) -> Unit) {
        val body = buildJsonObject {
            put("messages", dxJson.parseToJsonElement(messagesJson) as JsonArray)
            put("config_id", configId)
            put("request_id", requestId)
        }
        stream("${AppConfig.v1Api}/meeting/turn", body.toString(), onFrame) { ev ->
            when (ev["type"]?.jsonPrimitive?.contentOrNull) {
                "c" -> Frame.Delta(ev.text("c"))
                "done" -> Frame.Done()
                "error" -> Frame.Failed(ev.text("error").ifBlank { "发生未知错误。" })
                else -> null
            }
        }
    }

    private fun JsonObject.text(key: String): String = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

    /**
     * 发请求并逐行读 SSE，直到收到 Done / Failed。网络中断记为 Failed；协程取消时断开连接并抛出取消。
     */
    private suspend fun stream(url: String, body: String, onFrame: (Frame) -> Unit, parse: (JsonObject) -> Frame?) {
        val job = coroutineContext[Job]
        withContext(Dispatchers.IO) {
            try {
                var res = open(url, body, accessTokenProvider(), job)
                // Only one replay, as in ApiClient; without a new token the 401 stands.
                if (res.code == 401) {
                    val newToken = onSessionRenew()
                    if (newToken != null) {
                        res.close()
                        res = open(url, body, newToken, job)
                    }
                }
                res.use { resp ->
                    if (!resp.isSuccessful) {
                        val (code, msg) = parseError(resp.body?.string())
                        if ((resp.code == 401 || resp.code == 403) && isAuthedProvider() && (code == 4004 || code == 1003)) {
                            onKicked(code)
                        }
                        onFrame(Frame.Failed(msg.ifBlank { "HTTP ${resp.code}" }))
                        return@withContext
                    }
                    val source = resp.body?.source() ?: throw IOException("空响应")
                    while (true) {
                        val line = source.readUtf8Line() ?: break
                        if (!line.startsWith("data:")) continue
                        val ev = runCatching { dxJson.parseToJsonElement(line.substring(5).trim()).jsonObject }.getOrNull() ?: continue
                        val frame = parse(ev) ?: continue
                        onFrame(frame)
                        if (frame !is Frame.Delta) return@withContext
                    }
                    onFrame(Frame.Failed("连接已断开"))
                }
            } catch (e: IOException) {
                // A cancelled call surfaces as an IOException; report it as the cancellation it is.
                ensureActive()
                onFrame(Frame.Failed("网络异常：${e.message ?: "连接失败"}"))
            }
        }
    }

    @OptIn(InternalCoroutinesApi::class)
    private fun open(url: String, body: String, token: String?, job: Job?): Response {
        val builder = Request.Builder().url(url)
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "text/event-stream")
            .header("X-Device-Id", deviceIdProvider())
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        val call = client.newCall(builder.build())
        // Cancelling the coroutine cancels the call, which unblocks a pending read.
        job?.invokeOnCompletion(onCancelling = true) { if (it != null) call.cancel() }
        return call.execute()
    }
}
