/*
 * Turns a markdown string into Compose UI for chat messages. MarkdownBlocks parses the text into
 * MdBlock values once per distinct text, then picks a composable for each block. Block text goes
 * through parseInline and runsToAnnotated, so every heading, paragraph, quote, list item and table
 * cell gets the same inline styling. The parsers are pure functions with no shared state. All
 * colours are read from DxTheme.colors inside the composables, so runsToAnnotated needs the
 * DxColors passed in.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.ui.theme.DxColors
import cn.cytatec.app.ui.theme.DxTheme

/**
 * A small markdown renderer sized for chat bubbles.
 *
 * Covers ATX headings (# to ######), **bold**, *italic*, `inline code`,
 * [links](href), fenced code blocks, bullet/numbered lists, block quotes,
 * horizontal rules, and GitHub-style tables. Anything not recognised
 * falls back to plain paragraph text.
 *
 * The renderer works in two stages:
 *
 *  1. [parseMarkdown] — line-oriented scanner that emits a sealed [MdBlock]
 *     model (heading / paragraph / list / code / table / quote / rule).
 *  2. [parseInline] — within each block's text, emits a flat list of
 *     [Run] segments (text/bold/italic/code/link) so the caller can map them
 *     onto a single AnnotatedString with proper SpanStyles.
 */

// === Block model =========================================================

sealed interface MdBlock {
    /**
     * level is the count of leading '#' characters, from 1 to 6.
     */
    data class Heading(val level: Int, val text: String) : MdBlock
    data class Para(val text: String) : MdBlock
    /**
     * Each item holds the text after its marker, with inline markup still unparsed.
     */
    data class Bullets(val items: List<String>) : MdBlock
    /**
     * Source numbers are dropped here, so the renderer numbers items from 1 by position.
     */
    data class Numbers(val items: List<String>) : MdBlock
    data class Quote(val text: String) : MdBlock
    /**
     * lang is the word after the opening fence and is empty when none is given. body keeps its
     * inner line breaks but has trailing newlines removed.
     */
    data class Code(val lang: String, val body: String) : MdBlock
    /**
     * Rows may have a different cell count from header. MdRow pads or truncates them when drawing.
     */
    data class Table(val header: List<String>, val rows: List<List<String>>) : MdBlock
    data object Hr : MdBlock
}

/**
 * Needs whitespace after the hashes: "## Title" gives level 2 and text "Title", while "#Title"
 * falls through to paragraph text.
 */
private val HEADING_RE = Regex("^(#{1,6})\\s+(.*)$")
/**
 * Each rule must use a single character repeated at least three times, optionally surrounded by
 * spaces. "---" matches, but "- - -" does not.
 */
private val HR_RE = Regex("^\\s*(?:-{3,}|\\*{3,}|_{3,})\\s*$")
private val BULLET_RE = Regex("^\\s*[-*+]\\s+(.*)$")
/**
 * Any digits followed by a dot and whitespace start an item, so "3. x" and "10. y" both match.
 */
private val NUM_RE = Regex("^\\s*\\d+\\.\\s+(.*)$")
private val QUOTE_RE = Regex("^\\s*>\\s?(.*)$")
/**
 * The language tag may use only letters, digits, '+', '#' and '-'. A fence line such as "```c++"
 * matches, but "```my lang" does not and is treated as ordinary text.
 */
private val FENCE_RE = Regex("^\\s*```\\s*([A-Za-z0-9+#-]*)\\s*$")
/**
 * The pattern needs at least two dash segments separated by '|'. "|---|---|" is a separator, while
 * a single-column "|---|" is not, so one-column tables are never detected.
 */
private val TABLE_SEP_RE = Regex("^\\s*\\|?\\s*:?-{2,}:?\\s*(\\|\\s*:?-{2,}:?\\s*)+\\|?\\s*$")

/**
 * Outer pipes are optional: "| a | b |" and "a|b" both become ["a", "b"]. Empty cells are kept as
 * empty strings.
 */
private fun splitRow(line: String): List<String> =
    line.trim()
        .removePrefix("|")
        .removeSuffix("|")
        .split("|")
        .map { it.trim() }

/**
 * Scans lines top to bottom, and each branch advances i past the lines it consumes. The order of
 * checks matters: fences, blanks, headings, tables, rules, quotes, bullets, numbers, then
 * paragraph text. "***" therefore becomes a rule before any other pattern can claim it.
 */
fun parseMarkdown(src: String): List<MdBlock> {
    val out = mutableListOf<MdBlock>()
    // Normalising CRLF first keeps a stray '\r' from blocking the '$'-anchored patterns.
    val lines = src.replace("\r\n", "\n").split("\n")
    var i = 0
    // Holds consecutive plain lines until a blank line or another block ends the paragraph.
    val para = StringBuilder()
    // Every non-paragraph branch calls this before adding its own block, so the paragraph text
    // stays ahead of the block in output order.
    fun flushParagraph() {
        if (para.isNotEmpty()) {
            val text = para.toString().trim()
            if (text.isNotEmpty()) out.add(MdBlock.Para(text))
            para.setLength(0)
        }
    }
    while (i < lines.size) {
        val line = lines[i]
        // A fence takes priority over every other rule, so markdown-looking lines inside a code
        // block are kept verbatim.
        FENCE_RE.find(line)?.let { start ->
            flushParagraph()
            val lang = start.groupValues[1]
            val body = StringBuilder()
            i++
            while (i < lines.size && !FENCE_RE.matches(lines[i])) {
                body.append(lines[i]).append('\n')
                i++
            }
            // Skips the closing fence only when one was found.
            if (i < lines.size) i++
            out.add(MdBlock.Code(lang, body.toString().trimEnd('\n')))
            return@let
        } ?: run {
            // A blank line ends the current paragraph. It also stops lists and quotes, because
            // their loops break on any non-matching line.
            if (line.isBlank()) {
                flushParagraph()
                i++
                return@run
            }
            HEADING_RE.find(line)?.let { m ->
                flushParagraph()
                out.add(MdBlock.Heading(m.groupValues[1].length, m.groupValues[2].trim()))
                i++
                return@run
            }
            // Table detection: header row, separator row, then zero or more data rows.
            if ('|' in line && i + 1 < lines.size && TABLE_SEP_RE.matches(lines[i + 1])) {
                flushParagraph()
                val header = splitRow(line)
                // Skips both the header and the separator line.
                i += 2
                val rows = mutableListOf<List<String>>()
                while (i < lines.size && '|' in lines[i] && lines[i].isNotBlank()) {
                    rows.add(splitRow(lines[i]))
                    i++
                }
                out.add(MdBlock.Table(header, rows))
                return@run
            }
            // Checked before paragraph accumulation, so "---" directly under text is a rule rather
            // than a heading underline.
            HR_RE.matchEntire(line)?.let {
                flushParagraph()
                out.add(MdBlock.Hr)
                i++
                return@run
            }
            // Consecutive quote lines are joined with single spaces: "> a" then ">b" gives
            // Quote("a b").
            QUOTE_RE.find(line)?.let { first ->
                flushParagraph()
                val q = StringBuilder(first.groupValues[1])
                i++
                while (i < lines.size) {
                    val m = QUOTE_RE.find(lines[i]) ?: break
                    q.append(' ').append(m.groupValues[1])
                    i++
                }
                out.add(MdBlock.Quote(q.toString().trim()))
                return@run
            }
            // Collects consecutive bullet lines. A blank line between items yields two separate
            // Bullets blocks.
            BULLET_RE.find(line)?.let { first ->
                flushParagraph()
                val items = mutableListOf(first.groupValues[1])
                i++
                while (i < lines.size) {
                    val m = BULLET_RE.find(lines[i]) ?: break
                    items.add(m.groupValues[1])
                    i++
                }
                out.add(MdBlock.Bullets(items))
                return@run
            }
            // Stops at the first line that is not a numbered item, so a bullet line ends the
            // numbered list.
            NUM_RE.find(line)?.let { first ->
                flushParagraph()
                val items = mutableListOf(first.groupValues[1])
                i++
                while (i < lines.size) {
                    val m = NUM_RE.find(lines[i]) ?: break
                    items.add(m.groupValues[1])
                    i++
                }
                out.add(MdBlock.Numbers(items))
                return@run
            }
            // Plain paragraph text — accumulate with soft newlines folded.
            if (para.isNotEmpty()) para.append(' ')
            para.append(line.trim())
            i++
        }
    }
    // Emits any paragraph still open when input ends without a blank line.
    flushParagraph()
    return out
}

// === Inline model ========================================================

data class Run(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val href: String? = null,
)

/**
 * Parse backtick / star-style inline emphasis with a hand-rolled scanner
 * (no regex).
 *
 * Handles `\`code\``, `**bold**`, `*italic*`, and `[text](href)`; links
 * are styled as links (color and underline) and keep their href.
 */
fun parseInline(s: String, bold: Boolean = false, italic: Boolean = false): List<Run> {
    /**
     * bold and italic are the styles inherited from the enclosing markup, and every run emitted
     * here carries them.
     */
    val out = mutableListOf<Run>()
    val buf = StringBuilder()
    /**
     * Emits the pending plain text as one run before a styled run is added.
     */
    fun flush() {
        if (buf.isNotEmpty()) {
            out.add(Run(buf.toString(), bold = bold, italic = italic))
            buf.setLength(0)
        }
    }
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            c == '`' -> {
                // Code spans win over emphasis, so "`a*b`" stays literal. indexOf returns -1 when
                // there is no closer, which fails the end > i check and makes the backtick
                // literal.
                val end = s.indexOf('`', i + 1)
                if (end > i) {
                    flush()
                    // Example: "x **y** `z`" yields Run("x "), Run("y", bold), Run(" ") and
                    // Run("z", code).
                    out.add(Run(s.substring(i + 1, end), bold = bold, italic = italic, code = true))
                    i = end + 1
                } else {
                    buf.append(c); i++
                }
            }
            // Checked before the single-star case so that "**" is never read as two italic
            // markers.
            c == '*' && i + 1 < s.length && s[i + 1] == '*' -> {
                val end = s.indexOf("**", i + 2)
                if (end > i) {
                    flush()
                    // The inner text is parsed recursively with bold set, so "**a `b`**" gives a
                    // bold code run for "b".
                    out.addAll(parseInline(s.substring(i + 2, end), bold = true, italic = italic))
                    i = end + 2
                } else {
                    // Unclosed "**": both stars are kept as literal characters.
                    buf.append("**"); i += 2
                }
            }
            c == '*' -> {
                // Pairs with the next star, so "a * b * c" italicises " b ". A star with no
                // partner stays literal.
                val end = s.indexOf('*', i + 1)
                if (end > i) {
                    flush()
                    out.addAll(parseInline(s.substring(i + 1, end), bold = bold, italic = true))
                    i = end + 1
                } else {
                    buf.append(c); i++
                }
            }
            c == '[' -> {
                val endText = s.indexOf(']', i + 1)
                // The '[' becomes a link only when ']' is followed immediately by '('. Otherwise
                // the bracket is kept as text and scanning resumes right after it.
                if (endText > 0 && endText + 1 < s.length && s[endText + 1] == '(') {
                    val endLink = s.indexOf(')', endText + 2)
                    if (endLink > 0) {
                        flush()
                        val label = s.substring(i + 1, endText)
                        val href = s.substring(endText + 2, endLink)
                        // "[see](page)" gives Run("see", href = "page"). The label is not parsed
                        // for nested markup.
                        out.add(Run(label, bold = bold, italic = italic, href = href))
                        i = endLink + 1
                        continue
                    }
                }
                buf.append(c); i++
            }
            else -> {
                buf.append(c); i++
            }
        }
    }
    flush()
    return out
}

/**
 * Appends each run as one styled span and records start before appending, so the span covers
 * exactly that run's text.
 */
private fun runsToAnnotated(runs: List<Run>, dx: DxColors, baseColor: Color): AnnotatedString {
    return buildAnnotatedString {
        runs.forEach { r ->
            if (r.text.isEmpty()) return@forEach
            val style = SpanStyle(
                color = when {
                    // Link colour beats bold colour, which beats the caller's base colour.
                    r.href != null -> dx.link
                    r.bold -> dx.textStrong
                    else -> baseColor
                },
                fontSize = if (r.code) 12.sp else TextUnit.Unspecified,
                fontWeight = when {
                    // Bold wins over italic. When both flags are set, the run is drawn SemiBold
                    // and upright, because fontStyle below is italic only when bold is off.
                    r.bold -> FontWeight.SemiBold
                    r.italic -> FontWeight.Normal
                    else -> null
                },
                fontStyle = if (r.italic && !r.bold) FontStyle.Italic else FontStyle.Normal,
                fontFamily = if (r.code) FontFamily.Monospace else null,
                background = if (r.code) dx.bgHover else Color.Unspecified,
                textDecoration = if (r.href != null) TextDecoration.Underline else TextDecoration.None,
            )
            // Code runs get a space on each side so their background extends past the glyphs.
            val text = if (r.code) " ${r.text} " else r.text
            val start = length
            append(text)
            addStyle(style, start, length)
        }
    }
}

@Composable
fun MarkdownBlocks(
    text: String,
    baseColor: Color,
    modifier: Modifier = Modifier,
) {
    val dx = DxTheme.colors
    // Parsing is cached per text value. Inline parsing and styling still run on each
    // recomposition.
    val blocks = remember(text) { parseMarkdown(text) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        blocks.forEachIndexed { index, block ->
            when (block) {
                is MdBlock.Heading -> {
                    // Maps level 1 to 17sp, 2 to 15sp, 3 to 14sp and 4–6 to 13sp. Line height is
                    // 1.5×, so a level-2 heading gets 22.5sp.
                    val size = when (block.level) {
                        1 -> 17
                        2 -> 15
                        3 -> 14
                        else -> 13
                    }
                    // Inline runs start bold so heading text picks up the strong colour and
                    // SemiBold weight. Links inside a heading still use the link colour.
                    val annotated = runsToAnnotated(parseInline(block.text, bold = true), dx, dx.textStrong)
                    Text(
                        annotated,
                        style = TextStyle(
                            color = dx.textStrong,
                            fontSize = size.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = (size * 1.5).sp,
                        ),
                        modifier = Modifier.padding(top = if (index == 0) 0.dp else 6.dp),
                    )
                }
                is MdBlock.Para -> {
                    val annotated = runsToAnnotated(parseInline(block.text), dx, baseColor)
                    Text(
                        annotated,
                        style = TextStyle(color = baseColor, fontSize = 13.sp, lineHeight = 20.8.sp),
                    )
                }
                is MdBlock.Quote -> {
                    // IntrinsicSize.Min sizes the row to the text height, so the bar's
                    // fillMaxHeight spans the quote instead of expanding without limit.
                    Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .fillMaxHeight()
                                .background(dx.border),
                        )
                        Spacer(Modifier.width(10.dp))
                        val annot = runsToAnnotated(parseInline(block.text), dx, dx.textMuted)
                        Text(
                            annot,
                            style = TextStyle(color = dx.textMuted, fontSize = 13.sp, lineHeight = 20.8.sp),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                is MdBlock.Bullets -> {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        block.items.forEach { item ->
                            BulletRow(marker = "•", text = item, baseColor = baseColor)
                        }
                    }
                }
                is MdBlock.Numbers -> {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Numbers come from the item's position, not the source: "3." and "7."
                        // render as "1." and "2.".
                        block.items.forEachIndexed { i, item ->
                            BulletRow(marker = "${i + 1}.", text = item, baseColor = baseColor)
                        }
                    }
                }
                is MdBlock.Hr -> {
                    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(dx.border))
                }
                is MdBlock.Code -> {
                    CodeBlock(lang = block.lang, body = block.body)
                }
                is MdBlock.Table -> {
                    MdTable(header = block.header, rows = block.rows)
                }
            }
        }
    }
}

@Composable
private fun BulletRow(marker: String, text: String, baseColor: Color) {
    val dx = DxTheme.colors
    // Markers are drawn in a fixed-width column so wrapped item text lines up under the first
    // line.
    Row(modifier = Modifier.fillMaxWidth().padding(start = 4.dp), verticalAlignment = Alignment.Top) {
        Text(
            marker,
            style = TextStyle(color = baseColor, fontSize = 13.sp),
            modifier = Modifier.width(if (marker.length <= 1) 16.dp else 24.dp),
        )
        val annot = runsToAnnotated(parseInline(text), dx, baseColor)
        Text(
            annot,
            style = TextStyle(color = baseColor, fontSize = 13.sp, lineHeight = 20.8.sp),
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun CodeBlock(lang: String, body: String) {
    val dx = DxTheme.colors
    val shape = RoundedCornerShape(4.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, dx.border, shape),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(dx.bgHover)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fence without a language tag is labelled "text". The Text takes the remaining
            // width, which pushes the second label to the right edge.
            Text(
                if (lang.isBlank()) "text" else lang,
                style = TextStyle(color = dx.textMuted, fontSize = 11.sp),
                modifier = Modifier.weight(1f),
            )
            Text("复制", style = TextStyle(color = dx.textMuted, fontSize = 11.sp))
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(dx.bgFrame),
        ) {
            // horizontalScroll lets long code lines scroll sideways instead of wrapping. The
            // scroll state is remembered per block position.
            Text(
                body,
                style = TextStyle(
                    color = dx.textStrong,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 18.sp,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(12.dp),
            )
        }
    }
}

@Composable
private fun MdTable(header: List<String>, rows: List<List<String>>) {
    val dx = DxTheme.colors
    // The header fixes the column count. coerceAtLeast(1) keeps at least one column when the
    // header is empty.
    val cols = header.size.coerceAtLeast(1)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, dx.border, RoundedCornerShape(4.dp)),
    ) {
        MdRow(cells = header, cols = cols, header = true)
        rows.forEach { row -> MdRow(cells = row, cols = cols, header = false) }
    }
}

@Composable
private fun MdRow(cells: List<String>, cols: Int, header: Boolean) {
    val dx = DxTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (header) dx.bgHover else Color.Transparent),
        verticalAlignment = Alignment.Top,
    ) {
        // Walks header-count columns: missing cells render empty and extra cells are ignored. Each
        // cell takes weight(1f), so all columns share the row width equally.
        for (i in 0 until cols) {
            val cell = cells.getOrNull(i).orEmpty()
            // Header cells pass textStrong as the base colour, and body cells use dx.text.
            val annot = runsToAnnotated(parseInline(cell), dx, if (header) dx.textStrong else dx.text)
            Text(
                annot,
                style = TextStyle(
                    color = if (header) dx.textStrong else dx.text,
                    fontSize = 13.sp,
                    fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal,
                ),
                modifier = Modifier
                    .weight(1f)
                    .border(1.dp, dx.border)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
}
