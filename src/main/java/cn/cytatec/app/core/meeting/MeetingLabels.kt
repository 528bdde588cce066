/*
 * Builds short badge text for meeting participants and the ordered list of workgroup choices.
 * makeModelShort splits a model label into segments at separators and character-class boundaries,
 * keeps numeric segments whole, and shortens the rest. meetingItemAbbr uses it when a model label
 * is present; otherwise it uses the workgroup name, with a tier name from TIER_NAMES appended when
 * a tier is set. buildMeetingWgOptions turns raw workgroup records into MeetingWgOption values,
 * takes their tiers from FIXED_TIERS and sorts them by WG_ORDER.
 */
package cn.cytatec.app.core.meeting

/** 档位名称。 */
val TIER_NAMES = mapOf(
    0 to "Auto", 1 to "", 2 to "", 3 to "", 4 to "", 5 to "",
)

/** 轻量档位名称。 */
val LIGHT_TIER_NAMES = mapOf(
    0 to "Auto", 1 to "", 2 to "", 3 to "",
)

/** 按工作组名选择档位名称表。 */
fun pickTierNames(wgName: String): Map<Int, String> =
    if (wgName != "" && wgName != "") TIER_NAMES else LIGHT_TIER_NAMES

private val RE_LOWER = Regex("")
private val RE_UPPER = Regex("")
private val RE_ALPHA = Regex("")
private val RE_DIGIT = Regex("")
private val RE_DIGIT_DOT = Regex("")
private val RE_NON_CJK = Regex("")
private val RE_CJK = Regex("")
private val RE_ALL_DIGIT_DOT = Regex("")
private val RE_CAMEL = Regex("")

/**
 * Half-open range: 0x4E00 counts as CJK and 0xA000 does not.
 */
private fun isCjk(c: Char) = c.code in 0x4e00 until 0xa000

/**
 * 模型标签缩写:按分隔符、大小写、字母/数字、CJK 边界切段,
 * 数字段整段保留,其余段取首字符(首段可取 2~3 个字符)。
 */
fun makeModelShort(label: String): String {
    // Only the last piece of the label is shortened, after surrounding whitespace is trimmed.
    val last = label.split(*charArrayOf()).lastOrNull() ?: label
    val trimmed = last.trim()
    val segs = mutableListOf<String>()
    var cur = ""
    val chars = trimmed.toList()
    for (i in chars.indices) {
        val c = chars[i]
        val prev = chars.getOrNull(i - 1)
        // A boundary means c starts a new segment; each rule compares the previous character with
        // the current one.
        val boundary = when {
            c == ' ' || c == '-' || c == '_' -> true
            prev != null && RE_LOWER.containsMatchIn(prev.toString()) && RE_UPPER.matches(c.toString()) -> true
            prev != null && RE_ALPHA.containsMatchIn(prev.toString()) && RE_DIGIT.matches(c.toString()) -> true
            prev != null && RE_DIGIT_DOT.containsMatchIn(prev.toString()) && RE_ALPHA.matches(c.toString()) -> true
            prev != null && RE_NON_CJK.containsMatchIn(prev.toString()) && isCjk(c) -> true
            prev != null && isCjk(prev) && !isCjk(c) -> true
            else -> false
        }
        if (boundary) {
            // This guard stops repeated separators from producing empty segments, so "a--b" gives
            // ["a", "b"].
            if (cur.isNotEmpty()) segs += cur
            // A separator ends the segment and is dropped; any other boundary character starts the
            // next segment.
            cur = if (c == ' ' || c == '-' || c == '_') "" else c.toString()
        } else {
            cur += c
        }
    }
    // Flushes the final segment, which no later boundary would close.
    if (cur.isNotEmpty()) segs += cur

    val out = StringBuilder()
    segs.forEachIndexed { i, seg ->
        when {
            // Branch order matters: whole-number segments are kept before the CJK rule, and the
            // longer prefix applies only to the first segment.
            seg == "." -> out.append('.')
            RE_ALL_DIGIT_DOT.matches(seg) -> out.append(seg)
            RE_CJK.containsMatchIn(seg) -> out.append(seg[0])
            i == 0 && seg.length >= 2 ->
                if (RE_CAMEL.containsMatchIn(seg))
                    // Keeps the first character plus later uppercase letters, lowercased and
                    // capped at three, so "DeepSeek" becomes "ds".
                    out.append(seg.filterIndexed { idx, ch -> idx == 0 || (ch.isUpperCase() && ch != ch.lowercaseChar()) }
                        .map { it.lowercaseChar() }.joinToString("").take(3))
                else
                    out.append(seg.take(2).lowercase())
            else -> out.append(seg[0].lowercaseChar())
        }
    }
    return out.toString()
}

/** 工作组名与档位名拼成档位短码。 */
fun makeTierShort(wgName: String, tierName: String): String {
    val head = if (wgName.isEmpty()) "" else wgName.substring(0)
    return head + "" + tierName
}

/** 会议卡片角标:有模型标签按模型缩写,否则按工作组名(带档位时附档位名)。 */
fun meetingItemAbbr(ci: MeetingRoleItem): String =
    if (ci.modelLabel.isNotBlank()) {
        makeModelShort(ci.modelLabel)
    } else {
        when {
            // Only the first piece of the workgroup name is used; a tier missing from TIER_NAMES
            // falls back to its number as text.
            ci.tier != null -> makeTierShort(ci.wgName.split(*charArrayOf())[0].trim(), TIER_NAMES[ci.tier] ?: ("" + ci.tier))
            else -> ci.wgName.split(*charArrayOf())[0].trim()
        }
    }

/** 各工作组的固定档位列表。 */
val FIXED_TIERS: Map<String, List<Int>> = mapOf(
    "" to listOf(3, 2, 1, 0),
    "" to listOf(3, 2, 1, 0),
    "" to listOf(5, 4, 3, 2, 1, 0),
    "" to emptyList(),
)

/** 工作组排序权重。 */
val WG_ORDER: Map<String, Int> = mapOf(
    "" to 0, "" to 1, "" to 2, "" to 3,
)

/** 按工作组 id 反查类型。 */
val WG_TYPE_BY_ID: Map<String, String> = mapOf(
    "engineering" to "engineering",
    "editor" to "editor",
    "standard" to "standard",
    "free" to "free",
)

/**
 * 工作组列表:过滤掉 single 类型,补默认名称/类型/档位,
 * 按 [WG_ORDER] 排序(未知沉底)。
 */
fun buildMeetingWgOptions(raw: List<UserWorkgroupRaw>): List<MeetingWgOption> =
    raw.filter { it.type != "single" && it.type != "single_model" }
        .map { wg ->
            val groupName = wg.name ?: wg.workgroup_id ?: wg.id
            // The name falls back from name to workgroup_id to id, and the type falls back to
            // WG_TYPE_BY_ID. Names not in WG_ORDER get weight 99, so they sort last, and the
            // stable sort keeps their input order.
            MeetingWgOption(
                wg.id,
                groupName,
                wg.type ?: WG_TYPE_BY_ID[wg.id],
                FIXED_TIERS[groupName] ?: emptyList(),
                wg.agentModelId,
            )
        }
        .sortedBy { WG_ORDER[it.name] ?: 99 }
