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
        // 与 pump 的「已结束且队列空」判断同锁：残句入队前 pump 不会先收工。
        synchronized(lock) {
            closedForCut = true
            cutAndEnqueue()
        }
    }

    /** 本轮回答结束；awaitPlayback 时挂起到本轮念完（或被 stop 打断）。 */
    suspend fun finishSession(awaitPlayback: Boolean) {
        close()
        if (awaitPlayback) session?.join()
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
            // synth blocks and ignores coroutine cancellation, so check again before playing; a new
            // session resets the flag, so this pump's own cancelled job is checked too.
            if (cancelled || !coroutineContext.isActive) break       // 期间被打断：丢弃，不播放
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

private const val SPEAK_MAX_UNIT_CHARS = 64
private const val SPEAK_MIN_UNIT_CHARS = 8
private val SENTENCE_END = Regex("[。！？!?；;\\n]")

internal fun cutSpeakUnit(text: String, done: Boolean, minChars: Int = SPEAK_MIN_UNIT_CHARS, maxChars: Int = SPEAK_MAX_UNIT_CHARS): Pair<String, String> {
    if (text.isEmpty()) return "" to ""
    val limit = minOf(text.length, maxChars)
    // Cut after the first sentence end that leaves at least minChars; otherwise
    // flush everything when done, or break at a space once maxChars is reached.
    val sentenceCut = run {
        for (i in 0 until limit) {
            // A terminator within the first minChars chars is skipped, so "好。" alone never forms a
            // unit.
            if (SENTENCE_END.matches(text[i].toString()) && i + 1 >= minChars) return@run i + 1
        }
        -1
    }
    if (sentenceCut > 0) return text.substring(0, sentenceCut) to text.substring(sentenceCut)
    if (done) return text to ""
    if (text.length >= maxChars) {
        val breakAt = text.lastIndexOf(' ', maxChars - 1)
        // A space at index minChars or later ends the unit and stays in it; otherwise cut hard at
        // maxChars. With the defaults and a space at index 50, the unit is 51 chars.
        val end = if (breakAt >= minChars) breakAt + 1 else maxChars
        return text.substring(0, end) to text.substring(end)
    }
    // Nothing is ready yet, so all text stays buffered.
    return "" to text
}

internal fun hasSpeakable(text: String): Boolean =
    Regex("[A-Za-z0-9\\u4e00-\\u9fff\\u3040-\\u30ff\\uac00-\\ud7af\\u0400-\\u04ff]").containsMatchIn(text)

/**
 * Strips Markdown-ish noise from a text before handing it to TTS.
 * @param streaming  when true, an unclosed code fence is treated as "still
 *                   streaming" and everything from it onwards is dropped.
 */
internal fun cleanForSpeech(raw: String, streaming: Boolean = false): String {
    // If streaming and we're inside an open ``` fence, cut from there.
    var text = raw
    if (streaming) {
        val fenceCount = Regex("```").findAll(text).count()
        if (fenceCount % 2 == 1) {
            // An odd count means the last fence is still open, so everything from it is dropped.
            text = text.substring(0, text.lastIndexOf("```"))
        }
    }
    // Fences are replaced before inline code so their backticks are not read as inline spans.
    return text
        // code fences
        .replace(Regex("```[\\s\\S]*?```"), "（代码块）")
        // inline code
        .replace(Regex("`[^`]+`"), { it.value.substring(1, it.value.length - 1) })
        // images
        .replace(Regex("!\\[[^\\]]*]\\([^)]+\\)"), "（图片）")
        // file tags ([file:path]...[/file:path])
        .replace(
            Regex("\\[file:[^\\]]+][\\s\\S]*?\\[/file:[^\\]]+]"),
            { mr -> "（文件: " + (Regex("\\[file:([^\\]]+)]").find(mr.value)?.groupValues?.get(1) ?: "文件") + "）" },
        )
        // Markdown decorations
        .replace(Regex("[#*_~>|\\-]"), "")
        .replace(Regex("\\n{2,}"), "。")
        .trim()
}
