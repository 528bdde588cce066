package cn.cytatec.app.core.voice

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
