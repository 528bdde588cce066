/*
 * Feeds synthetic audio through ShadowAudioRecord and checks three things: dictated text is
 * appended after the typed "前文", partial results appear while listening, and a second microphone
 * tap cancels. The frames and reads counters are shared between the test thread and the thread
 * that reads audio.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import cn.cytatec.app.waitUntil
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAudioRecord

/** 听写：识别的文字接在已打的字后面进输入框；听写中再点麦克风取消。 */
class VoiceInputTest : VoiceBar() {
    @Test
    fun speakFillsDraftAfterTypedTextAndStopCancels() {
        // 麦克风：每 100 ms 一帧同一响度的声音，[frames] 帧之后不再出声。
        val frames = AtomicInteger(13)
        // Counts every read, including silent ones, so the test can check later that reading
        // stopped after the cancel.
        val reads = AtomicInteger()
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(a: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                    reads.incrementAndGet()
                    // getAndDecrement returns 13 down to 1 for the sounded frames; after that
                    // every read returns 0 bytes of silence.
                    if (frames.getAndDecrement() <= 0) return 0
                    // Sleeping size/32 ms paces reads close to real time: a 3200-byte read takes
                    // 100 ms.
                    Thread.sleep(size / 32L)
                    // Every byte pair is 0x00, 0x10, so all samples hold one constant value, which
                    // gives the constant loudness the expected text shows.
                    for (i in off until off + size step 2) { a[i] = 0; a[i + 1] = 0x10 }
                    return size
                }
            }
        }
        val seen = mutableSetOf<String>()
        voiceControl(left = false).click() // 输入框右侧的麦克风
        // Collects each draft seen while polling, so a partial result that appears only briefly is
        // still caught.
        waitUntil { seen += vm.state.value.draft; vm.state.value.isListening }
        waitUntil { seen += vm.state.value.draft; !vm.state.value.isListening }
        // A partial result for the first second, with 100 to 900 ms counted, must have appeared
        // before listening ended.
        assertTrue(seen.toString(), seen.any { Regex("前文〔第1秒 响度13% [1-9]00毫秒〕").matches(it) })
        // 13 frames of 100 ms are 1300 ms: one full second of 1000 ms plus 300 ms in the second.
        val heard = "前文〔第1秒 响度13% 1000毫秒〕〔第2秒 响度13% 300毫秒〕"
        assertEquals(heard, vm.state.value.draft)
        rule.waitForIdle()
        rule.onNode(hasSetTextAction()).assertTextEquals(heard)

        // 听写中再点麦克风：取消，麦克风停下，输入框不再变。
        frames.set(Int.MAX_VALUE)
        voiceControl(left = false).click()
        // Waits until a partial result has changed the draft, so the cancel happens in the middle
        // of dictation.
        waitUntil { vm.state.value.isListening && vm.state.value.draft != heard }
        rule.waitForIdle()
        voiceControl(left = false).click()
        assertFalse(vm.state.value.isListening)
        val draft = vm.state.value.draft
        val n = reads.get()
        Thread.sleep(400)
        rule.waitForIdle()
        assertEquals(draft, vm.state.value.draft)
        // One extra read is allowed for a read already in progress when the cancel happened.
        assertTrue(reads.get() <= n + 1)
        assertFalse(vm.state.value.isListening)
    }
}
