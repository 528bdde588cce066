/*
 * Pins the text rules applied before speech. cutSpeakUnit splits buffered text into a unit ready
 * to speak and a remainder, with a flag for whether the stream has ended. hasSpeakable decides
 * whether any letter, digit or script character is present. cleanForSpeech swaps markup for short
 * spoken placeholders or plain text.
 */
package cn.cytatec.app.core.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** 朗读前的文本规则：切句、可念判断、清洗。 */
class SpeechTextTest {
    @Test
    fun cutSpeakUnitCutsSentencesOfAtLeastMinCharsAndBreaksLongRuns() {
        // The first sentence is 12 characters including 。, past the minimum, so it is cut there
        // and 然后呢 waits.
        assertEquals("今天天气很好，适合出门。" to "然后呢", cutSpeakUnit("今天天气很好，适合出门。然后呢", false))
        assertEquals("第一行的内容比较长\n" to "第二行", cutSpeakUnit("第一行的内容比较长\n第二行", false))
        // 前 8 个字里的句末不成句：流没结束就等，结束了整段念。
        assertEquals("" to "好的。今天去公园", cutSpeakUnit("好的。今天去公园", false))
        assertEquals("好的。今天去公园" to "", cutSpeakUnit("好的。今天去公园", true))
        assertEquals("" to "", cutSpeakUnit("", true))
        // 满 64 字无句末：断在最后一个空格之后，没有空格就硬切。
        val spaced = "a".repeat(50) + " " + "b".repeat(19)
        // spaced is 70 characters: the cut keeps the 50 a's plus the space (51) and leaves the 19
        // b's.
        assertEquals(spaced.take(51) to "b".repeat(19), cutSpeakUnit(spaced, false))
        val solid = "字".repeat(70)
        // 70 characters with no space: the head is exactly 64 and the remainder 6.
        assertEquals(solid.take(64) to solid.drop(64), cutSpeakUnit(solid, false))
    }

    @Test
    fun hasSpeakableNeedsALetterDigitOrScriptChar() {
        listOf("ok", "42", "你", "こんにちは", "안녕", "Привет").forEach { assertTrue(it, hasSpeakable(it)) }
        // Punctuation and whitespace alone are never spoken.
        listOf("……！", "，。", " \n", "（）——").forEach { assertFalse(it, hasSpeakable(it)) }
    }

    @Test
    fun cleanForSpeechReplacesMarkupAndDropsAnOpenFenceWhileStreaming() {
        assertEquals("看这段：\n（代码块）\n完", cleanForSpeech("看这段：\n```kotlin\nval a = 1\n```\n完"))
        // While streaming, the unclosed fence and everything after it is dropped, along with the
        // newline before it.
        assertEquals("先说明。", cleanForSpeech("先说明。\n```kotlin\nval a", streaming = true))
        assertEquals("运行 npm install 即可", cleanForSpeech("运行 `npm install` 即可"))
        assertEquals("看图（图片）好", cleanForSpeech("看图![示意](http://x/a.png)好"))
        // The body between the file markers is dropped, and only the path is kept in the
        // placeholder.
        assertEquals("见（文件: docs/a.txt）", cleanForSpeech("见[file:docs/a.txt]正文[/file:docs/a.txt]"))
        // A heading gains a full stop, and bold or italic marks are removed.
        assertEquals("标题。重点说明", cleanForSpeech("## 标题\n\n**重点**_说明_"))
    }
}
