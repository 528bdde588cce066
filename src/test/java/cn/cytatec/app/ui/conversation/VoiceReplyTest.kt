/*
 * In voice mode, sending the draft has the reply synthesized sentence by sentence into WAV files
 * in the cache directory, each played by a MediaPlayer. The media info provider maps each player's
 * data source back to its file and derives the character count from the file size. It then sets
 * the duration at 60 ms per character. Playback only advances as the test idles the main looper.
 */
package cn.cytatec.app.ui.conversation

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.cytatec.app.core.voice.cleanForSpeech
import cn.cytatec.app.waitUntil
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** 语音模式下发送：回答逐句合成播放；停止流即停止朗读。 */
class VoiceReplyTest : VoiceBar() {
    @Test
    fun voiceSendSpeaksEachSentenceAndStopSilences() {
        // 每段合成的 WAV 交给播放器时，按其长度记下字数（替身每字 60 ms），播放时长照实。
        val cache = rule.activity.cacheDir
        val played = CopyOnWriteArrayList<Int>()
        val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
        // Records every player created, in order, so index 3 is the first sentence of the second
        // reply.
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        ShadowMediaPlayer.setMediaInfoProvider { ds ->
            val wav = cache.listFiles()!!.first { DataSource.toDataSource(it.absolutePath) == ds }
            // Subtracts the 44-byte header, then allows 2 bytes per sample and 960 samples per
            // character. For example, 19 244 bytes give 5 characters and a duration of 300 ms.
            val chars = ((wav.length() - 44) / 2 / 960).toInt()
            played += chars
            ShadowMediaPlayer.MediaInfo(chars * 60, 0)
        }
        rule.onNodeWithText("发送").performClick()
        // 播放的时间在主线程的时钟上走。
        playUntil { !vm.state.value.isStreaming && players.size == 3 && players.all { it.state == ShadowMediaPlayer.State.END } }
        val reply = cleanForSpeech(vm.state.value.messages.last().content)
        // Splits the cleaned reply after each ；or 。 and counts code points, so the list must match
        // the played sentences in order.
        val sentences = Regex("[^；。]+[；。]").findAll(reply).map { it.value.codePointCount(0, it.value.length) }.toList()
        assertEquals(sentences, played)
        // The sum check shows no text outside those sentences went unspoken.
        assertEquals(reply.codePointCount(0, reply.length), played.sum())

        // 朗读中停止：这一句停下并释放，后面的句子不再合成播放。
        rule.onNode(hasSetTextAction()).performTextInput("再说一遍")
        rule.waitForIdle()
        rule.onNodeWithText("发送").performClick()
        // The fourth player starting means the second reply is being spoken.
        waitUntil { players.size == 4 && players[3].state == ShadowMediaPlayer.State.STARTED }
        vm.stopStreaming()
        playUntil { players[3].state == ShadowMediaPlayer.State.END }
        // 20 idles of 200 ms advance 4 s of main-looper time, plus 300 ms of real time, giving any
        // later synthesis the chance to create a fifth player.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
        Thread.sleep(300)
        assertEquals(4, players.size)
    }

    /**
     * Each poll advances the main looper by 50 ms so the shadow players move through their states.
     */
    private fun playUntil(cond: () -> Boolean) = waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        cond()
    }
}
