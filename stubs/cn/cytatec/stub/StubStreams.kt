// 本地替身后端（stand-in for the app's backend）：只供测试与本地启动使用，不是产品代码。
// 流式接口：对话 / 会议的 SSE、语音合成的 WAV、语音识别的 websocket。
// 这里没有语言模型，也没有语音识别：答复都是按请求算出来的替身文字。
package cn.cytatec.stub

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import okio.ByteString

/** 事件逐条写成 `data: <json>` 加空行；限速发送，客户端分几次收到。 */
fun sse(events: List<JsonObject>): MockResponse = MockResponse()
    .setHeader("Content-Type", "text/event-stream; charset=utf-8")
    .setHeader("Cache-Control", "no-cache")
    .setChunkedBody(events.joinToString("") { "data: $it\n\n" }, 128)
    .throttleBody(96, 40, TimeUnit.MILLISECONDS)

class StubStreams(private val server: StubServer) {

    /**
     * POST /v1/api/agent/turn。访客须带一张未用过的票据，否则 rejected；
     * config_id 不认得（或为空且工组也对不上）时 error。本身不记录任何东西（由 save-round 记）。
     */
    fun chatTurn(s: StubSession, b: JsonObject): MockResponse {
        var workgroup = b.str("workgroup")
        if (s.user.isGuest) {
            val ticketGroup = server.auth.useTicket(s.user, b.str("guest_ticket"))
                ?: return sse(listOf(obj("type" to "rejected", "message" to "体验票据无效或已用过，请重新发送")))
            workgroup = workgroup ?: ticketGroup
        }
        val configId = b.text("config_id")
        val config = server.configFor(configId.ifBlank { workgroup.orEmpty() })
            ?: return sse(listOf(obj("type" to "error", "message" to if (configId.isBlank()) "未指定模型或工组" else "模型配置不存在：$configId")))
        val content = b.text("content")
        val history = b.objects("history")
        val reply = "（本地替身回复，未接语言模型）收到你的消息：「${content.take(200)}」，共 ${content.length} 字；" +
            "附带历史 ${history.size} 条；模型 ${config.str("name") ?: config.text("id")}（配置 ${config.text("id")}）" +
            (workgroup?.let { "，工组 $it" } ?: "") + "。"
        val convId = b.text("conversation_id").ifBlank { UUID.randomUUID().toString() }
        return sse(pieces(reply, 6).map { obj("type" to "delta", "text" to it) } + obj("type" to "done", "conversation_id" to convId))
    }

    /** POST /v1/api/meeting/turn：按发言模型与上下文拼一段替身发言，c / cid 交替，最后 done。 */
    fun meetingTurn(b: JsonObject): MockResponse {
        val configId = b.text("config_id")
        val config = server.configFor(configId)
            ?: return sse(listOf(obj("type" to "error", "error" to "模型配置不存在：$configId")))
        val messages = b.objects("messages")
        val last = messages.lastOrNull { it.str("role") == "user" }?.text("content") ?: messages.lastOrNull()?.text("content").orEmpty()
        val reply = "【${config.str("name") ?: config.text("id")}·替身发言】读到上下文 ${messages.size} 条，" +
            "最后一条是：「${last.take(80)}」。这是本地替身服务按请求拼出的发言。"
        val events = pieces(reply, 6).flatMapIndexed { i, p -> listOf(obj("type" to "c", "c" to p), obj("type" to "cid", "cid" to i + 1)) }
        return sse(events + obj("type" to "done"))
    }

    /** POST /api/tts/synthesize：16 kHz 单声道 WAV，每个字 60 ms 的音，空白处静音。 */
    fun tts(b: JsonObject): MockResponse {
        val text = b.text("text")
        if (text.isBlank()) fail(400, "朗读内容为空")
        val cps = text.codePoints().limit(600).toArray()
        val perChar = RATE * 60 / 1000
        val n = cps.size * perChar
        val buf = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) {
            val cp = cps[i / perChar]
            val hz = 220.0 + cp % 440
            val v = if (Character.isWhitespace(cp)) 0.0 else sin(2 * PI * hz * i / RATE) * 8000
            buf.putShort(v.toInt().toShort())
        }
        return MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(buf.array()))
    }

    private companion object {
        const val RATE = 16000
    }
}

/**
 * /api/asr/stream 的一条连接：收 PCM 16-bit 小端单声道 16 kHz，
 * 每收满一秒答一条 final（第几秒、响度），不满一秒的部分答 partial；客户端关闭时把余下的也答成 final 再关。
 */
class AsrListener : WebSocketListener() {
    private val pending = ByteArrayOutputStream()
    private var second = 0

    override fun onOpen(webSocket: WebSocket, response: Response) {
        webSocket.send(obj("type" to "ready").toString())
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        pending.write(bytes.toByteArray())
        val all = pending.toByteArray()
        var at = 0
        while (all.size - at >= SECOND_BYTES) {
            webSocket.send(obj("type" to "final", "text" to describe(all, at, SECOND_BYTES, true)).toString())
            at += SECOND_BYTES
        }
        pending.reset()
        pending.write(all, at, all.size - at)
        if (all.size > at) webSocket.send(obj("type" to "partial", "text" to describe(all, at, all.size - at, false)).toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        webSocket.send(obj("type" to "error", "message" to "只收二进制音频帧").toString())
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        val rest = pending.toByteArray()
        if (rest.size >= 2) webSocket.send(obj("type" to "final", "text" to describe(rest, 0, rest.size, true)).toString())
        webSocket.close(1000, null)
    }

    /** 一段音频的替身文字：第几秒、时长、响度（均方根占满幅的百分比）。 */
    private fun describe(a: ByteArray, from: Int, len: Int, final: Boolean): String {
        val samples = len / 2
        var sum = 0.0
        for (k in 0 until samples) {
            val v = ((a[from + 2 * k].toInt() and 0xff) or (a[from + 2 * k + 1].toInt() shl 8)).toDouble()
            sum += v * v
        }
        val loud = if (samples == 0) 0 else (sqrt(sum / samples) / 32768 * 100).roundToInt()
        val ms = samples * 1000 / 16000
        if (final) second++
        val index = if (final) second else second + 1
        return if (loud == 0) "〔第${index}秒 静音 ${ms}毫秒〕" else "〔第${index}秒 响度${loud}% ${ms}毫秒〕"
    }

    private companion object {
        const val SECOND_BYTES = 32000
    }
}
