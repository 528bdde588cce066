package cn.cytatec.app.core.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import cn.cytatec.app.core.config.AppConfig

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

import org.json.JSONObject

/**
 * 连续流式识别：麦克风 16 kHz 单声道 PCM 16-bit 经 websocket 推给 [AppConfig.asrStreamWs]，
 * 服务端的 ready / partial / final / error 消息转成回调。
 * [abort] 之后不再回调。
 */
class AsrStream(
    private val tokenProvider: () -> String?,
    private val onReady: () -> Unit,
    private val onPartial: (String) -> Unit,
    private val onSegment: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val onFinish: () -> Unit,
) {
    private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    @Volatile private var aborted = false
    @Volatile private var socket: WebSocket? = null

    fun start() {
        val token = tokenProvider()
        if (token.isNullOrBlank()) {
            onError("请先登录后使用语音")
            return
        }
        val scheme = if (AppConfig.baseUrl.startsWith("https")) "wss" else "ws"
        val req = Request.Builder()
            .url(scheme + AppConfig.asrStreamWs)
            .header("Authorization", "Bearer $token")
            .build()
        socket = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (!aborted) Thread({ record(webSocket) }, "asr-record").start()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (aborted) return
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (msg.optString("type")) {
                    "ready" -> onReady()
                    "partial" -> onPartial(msg.optString("text"))
                    "final" -> onSegment(msg.optString("text"))
                    "error" -> onError(msg.optString("message").ifEmpty { "语音识别出错" })
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!aborted) onFinish()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                fail("语音识别连接失败：${t.message ?: "网络异常"}")
            }
        })
    }

    /** 停止录音并关闭连接，不再回调。 */
    fun abort() {
        aborted = true
        socket?.close(1000, null)
        socket = null
    }

    /** 出错收尾：报错、结束并断开，此后不再回调。 */
    private fun fail(message: String) {
        if (aborted) return
        abort()
        onError(message)
        onFinish()
    }

    /** 录音线程：读麦克风，按二进制帧发送，直到 abort、连接结束或麦克风不再出声。 */
    private fun record(ws: WebSocket) {
        val bufSize = maxOf(
            AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            3200,
        )
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
        } catch (e: Exception) {
            null
        }
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            rec?.release()
            fail("无法使用麦克风，请检查录音权限")
            return
        }
        try {
            rec.startRecording()
            // 每帧 100 ms
            val buf = ByteArray(3200)
            while (!aborted) {
                val n = rec.read(buf, 0, buf.size)
                if (n <= 0) break
                if (!ws.send(buf.toByteString(0, n))) break
            }
            // 麦克风不再出声：正常关闭，服务端答完余下的 final 后关连接，随之 onFinish。
            if (!aborted) ws.close(1000, null)
        } catch (e: Exception) {
            fail("录音失败：${e.message ?: "未知错误"}")
        } finally {
            runCatching { rec.stop() }
            rec.release()
        }
    }
}
