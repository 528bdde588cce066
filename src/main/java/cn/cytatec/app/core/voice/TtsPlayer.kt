package cn.cytatec.app.core.voice

import android.media.MediaPlayer

import cn.cytatec.app.core.config.AppConfig

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Streaming sentence-level TTS player.
 *
 * The caller replays the accumulated cleaned text on every delta; [feed]
 * diff-consumes only the newly grown suffix into speakable units via
 * [cutSpeakUnit], queues them, and a single pump coroutine synthesizes and
 * plays them strictly in order.
 *
 * Diff invariant: [consumed] is how many chars of [lastCleaned] have already
 * been turned into speech (or judged unspeakable and skipped). A prefix change
 * invalidates [consumed] only if it intrudes on the consumed region.
 */
class TtsPlayer(
    private val cacheDir: File,
    private val token: () -> String?,
) {
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var session: Job? = null

    private var player: MediaPlayer? = null
    /**
     * Starts true, so feed and close do nothing until startSession.
     */
    @Volatile private var cancelled = true

    private var lastCleaned = ""
    private var consumed = 0
    private val lock = Any()
    private val queue = ArrayDeque<String>()
    @Volatile private var closedForCut = false

    /** 新一轮回答开始：清掉上轮音频与队列。 */
    fun startSession() {
        // Stop the old pump and player before resetting state for the new session.
        stopNow()
        cancelled = false
        lastCleaned = ""
        consumed = 0
        closedForCut = false
        synchronized(lock) { queue.clear() }
        session = scope.launch { pump() }
    }

    /** 流式增量：拿当前已清洗的累积全文，有新增就切句入队。 */
    fun feed(cleanedFull: String) {
        if (cancelled) return
        // 新旧全文的公共前缀长度
        val min = minOf(lastCleaned.length, cleanedFull.length)
        var prefixLen = 0
        while (prefixLen < min && lastCleaned[prefixLen] == cleanedFull[prefixLen]) prefixLen++
        if (prefixLen < consumed) consumed = prefixLen // 前缀变动侵入已念区
        lastCleaned = cleanedFull
        cutAndEnqueue()
    }

    /** 本轮回答结束：把 tail 残句也断句播出。 */
    fun close() {
        if (cancelled) return
        closedForCut = true
        cutAndEnqueue()
    }

    /** 静默。幂等。 */
    fun stop() = stopNow()

    private fun stopNow() {
        cancelled = true
        session?.cancel()
        session = null
        releasePlayer()
    }

    private fun cutAndEnqueue() {
        while (true) {
            val tail = lastCleaned.substring(consumed)
            val (unit, rest) = cutSpeakUnit(tail, closedForCut)
            // An empty unit means the cutter wants more text, or the tail is exhausted after
            // close.
            if (unit.isEmpty()) return
            // Advance past every unit, including unspeakable ones, so they are never cut again.
            consumed += unit.length
            if (hasSpeakable(unit)) synchronized(lock) { queue.addLast(unit) }
            if (rest.isEmpty()) return
        }
    }

    private suspend fun pump() {
        while (coroutineContext.isActive && !cancelled) {
            val next = synchronized(lock) {
                if (queue.isEmpty()) null else queue.removeFirst()
            }
            if (next == null) {
                // 队列暂空：只有流已结束(closedForCut)且队列真空才算说完；
                // 否则持续 poll，等后续 delta 触发 cutAndEnqueue 重新塞句子。
                if (closedForCut && synchronized(lock) { queue.isEmpty() }) break
                delay(80)
                continue
            }
            val mp3 = synth(next)
            // synth blocks and ignores coroutine cancellation, so check again before playing.
            if (cancelled) break       // 期间被打断：丢弃，不播放
            if (mp3 != null) playAndWait(mp3)
        }
    }

    private fun synth(text: String): ByteArray? {
        return try {
            val body = JSONObject().put("text", text).toString()
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url(AppConfig.ttsSynthesizeUrl)
                .post(body)
                .header("Content-Type", "application/json")
                .apply { token()?.let { header("Authorization", "Bearer $it") } }
                .build()
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return null
                // HTML 响应不算音频。
                val ct = r.body?.contentType()?.toString()?.lowercase().orEmpty()
                if (ct.contains("text/html")) return null
                val bytes = r.body?.bytes() ?: return null
                // Bodies under 200 bytes are skipped rather than played.
                if (bytes.size < 200) null else bytes
            }
        } catch (e: Exception) {
            // Any failure skips just this unit, and the pump moves on to the next.
            null
        }
    }

    private suspend fun playAndWait(mp3: ByteArray): Unit = suspendCancellableCoroutine<Unit> { cont ->
        val tmp = File(cacheDir, "tts-${System.nanoTime()}.mp3")
        fun finish(mp: MediaPlayer) {
            runCatching { mp.release() }
            if (player === mp) player = null
            // The isActive guard keeps a second callback from resuming twice.
            if (cont.isActive) cont.resume(Unit)
        }
        try {
            tmp.writeBytes(mp3)
            val mp = MediaPlayer()
            player = mp
            mp.setOnCompletionListener { finish(mp) }
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            mp.setOnErrorListener { _, _, _ -> finish(mp); true }
            mp.setDataSource(tmp.absolutePath)
            mp.prepare()
            mp.start()
            cont.invokeOnCancellation {
                runCatching { mp.release() }
                if (player === mp) player = null
            }
        } catch (e: Exception) {
            // Rethrow cancellation so the pump stops instead of treating it as a playback error.
            if (e is CancellationException) throw e
            runCatching { player?.release() }
            player = null
            if (cont.isActive) cont.resume(Unit)
        } finally {
            // Runs once start() returns, not when playback completes.
            runCatching { tmp.delete() }
        }
    }

    private fun releasePlayer() {
        player?.let { mp ->
            runCatching { if (mp.isPlaying) mp.stop() }
            runCatching { mp.release() }
        }
        player = null
    }
}
