/*
 * Builds the pieces of a multi-role meeting: speaker labels, a timestamped folder name, message
 * records, and the per-speaker request sent to the chat API. buildLockedQueue orders a round so
 * one host opens and closes it. For each speaker, buildMeetingApiMessages builds a system prompt
 * from the role prompt, meeting and memory context, debate crossfire and a draft-not-ready notice,
 * then maps the round's finished messages into assistant or user slots. Messages still
 * "streaming", such as fresh assistant placeholders, and separators are left out of every prompt.
 */
package cn.cytatec.app.core.meeting

import java.util.Calendar

/**
 * A workgroup item with a tier gets a tier label; a tier with no name from pickTierNames falls
 * back to "T" plus the number, so tier 2 gives "T2". Every other item is labelled from its model
 * label.
 */
fun makeSpeakerLabel(role: String, item: MeetingRoleItem): Pair<String, String> {
    val wgName = item.wgName
    if (wgName.isNotBlank() && item.tier != null) {
        val tierName = pickTierNames(wgName)[item.tier] ?: "T${item.tier}"
        return role to makeTierShort(wgName, tierName)
    }
    return role to makeModelShort(item.modelLabel)
}

/**
 * True if any role has at least one item; an empty map, or a map whose lists are all empty, gives
 * false.
 */
fun isMeetingActive(configs: Map<String, List<MeetingRoleItem>>): Boolean {
    return configs.values.any { it.isNotEmpty() }
}

fun generateMeetingFolderName(): String {
    val now = Calendar.getInstance()
    // Pads to two digits, so 7 becomes "07".
    val pad = { n: Int -> n.toString().padStart(2, '0') }
    val year = now.get(Calendar.YEAR)
    // Calendar.MONTH counts from zero, so March (2) becomes "03"; the name has the shape
    // prefix-YYYY-MM-DD-HHmmss.
    val month = pad(now.get(Calendar.MONTH) + 1)
    val day = pad(now.get(Calendar.DAY_OF_MONTH))
    val hour = pad(now.get(Calendar.HOUR_OF_DAY))
    val min = pad(now.get(Calendar.MINUTE))
    val sec = pad(now.get(Calendar.SECOND))
    return "会议-$year-$month-$day-$hour$min$sec"
}

fun createMeetingSeparator(text: String, folder: String, round: Int): MeetingMessage {
    // The id is the current millisecond in base 36, with no random suffix.
    val ts = System.currentTimeMillis().toString(36)
    return MeetingMessage(
        id = "meeting-sep-$ts",
        role = "system",
        content = text,
        status = "done",
        meetingFolder = folder,
        meetingRound = round,
        isSeparator = true,
    )
}

fun createMeetingUserMessage(text: String, folder: String, round: Int): MeetingMessage {
    val ts = System.currentTimeMillis().toString(36)
    // The random part, 0 to 9999 in base 36 (9999 gives "7pr"), keeps two ids from the same
    // millisecond apart.
    val rand = (0..9999).random().toString(36)
    return MeetingMessage(
        id = "meeting-usr-$ts$rand",
        role = "user",
        content = text,
        status = "done",
        meetingFolder = folder,
        meetingRound = round,
    )
}

/**
 * Starts empty with status "streaming". The speaker is marked "ai", which decides how
 * buildMeetingApiMessages later slots it.
 */
fun createMeetingAssistantPlaceholder(speaker: ActiveSpeaker, folder: String, round: Int): MeetingMessage {
    val ts = System.currentTimeMillis().toString(36)
    val rand = (0..9999).random().toString(36)
    val speakerInfo = MessageSpeaker(
        role = speaker.role,
        roleItemId = speaker.roleItemId,
        modelId = speaker.modelId,
        modelLabel = speaker.modelLabel,
        wgId = speaker.wgId,
        tier = speaker.tier,
        speakerType = "ai",
    )
    return MeetingMessage(
        id = "meeting-ast-$ts$rand",
        role = "assistant",
        content = "",
        speaker = speakerInfo,
        status = "streaming",
        meetingFolder = folder,
        meetingRound = round,
    )
}

// ─── Build host-locked queue ───
// Only enforce host first/last when there are BOTH host and non-host speakers
fun buildLockedQueue(raw: List<ActiveSpeaker>): List<ActiveSpeaker> {
    val host = raw.filter { isHostRole(it.role) }
    val others = raw.filter { !isHostRole(it.role) }
    val distinctRoles = raw.map { it.role }.distinct().size
    // With raw [host, A, B], the result is [host opening, A, B, host closing]. Host items after
    // the first are dropped. A queue of only hosts or only non-hosts is returned unchanged.
    val needsHostLock = distinctRoles >= 2 && host.isNotEmpty() && others.isNotEmpty()
    if (!needsHostLock) return raw
    val primaryHost = host.first()
    // Both copies come from the same host item, so the nanoTime ids and hostTurn are what tell
    // them apart.
    return listOf(primaryHost.copy(hostTurn = HostTurn.OPENING, id = "host-open-${System.nanoTime()}")) +
            others +
            listOf(primaryHost.copy(hostTurn = HostTurn.CLOSING, id = "host-close-${System.nanoTime()}"))
}

/**
 * Build crossfire prompt for debate.
 * Returns "" when the speaker has no debate opponent or the opponent role is not configured;
 * otherwise a first-mover guide if the opponent has not finished a turn this round yet,
 * or the rebuttal rules referencing the opponent's finished turn.
 */
fun buildDebateCrossfire(
    speaker: ActiveSpeaker,
    roundMessages: List<MeetingMessage>,
    configs: Map<String, List<MeetingRoleItem>>,
): String {
    // A role with no debate opponent gets no crossfire text.
    val opponentRole = debateOpponentLabel(speaker.role) ?: return ""
    if (configs[opponentRole].orEmpty().isEmpty()) return ""
    // Only finished AI turns of the opponent role count. A user message or an unfinished reply
    // does not end the first-mover case.
    val opponentMsgs = roundMessages.filter {
        it.speaker?.speakerType == "ai" && it.speaker.role == opponentRole &&
                it.status == "done" && !it.isSeparator
    }
    if (opponentMsgs.isEmpty()) {
        return "\n\n【辩论先手引导 — 最高优先级】\n你的对手「${opponentRole}」本轮尚未发言，你是先手。\n· 禁止臆造“对手已说过 XX”来反驳，更禁止把主持人或主持人方案称作「${opponentRole}」（主持人不是你的辩论对手）。\n· 直接针对「主持人当前方案」本身立论：逐条列出方案的问题 / 风险 / 盲区（或论证方案的正确性，依你的立场），每条附依据与置信度。\n· 🔴 严禁“退货”：即使主持人初稿看起来不完整 / 未写完 / 疑似被截断，也不得向主持人索要完整稿或追问“这是否是定稿”。你是辩手不是审稿人——就现有内容立论，把缺失处作为“方案应补强的方向”写进你的论证即可。\n· 待对手发言后，你会在后续回合再正面回击它；本轮只把对方案的立场说清楚。"
    }
    // Uses the opponent's first finished message; a blank model label falls back to the role name.
    val opponentModelName = opponentMsgs.first().speaker?.modelLabel
    val opponentLabel = if (opponentModelName.isNullOrBlank()) opponentRole else opponentModelName
    return """

【辩论交锋规则 — 最高优先级】

你的对手「${opponentRole}·${opponentLabel}」已在本轮发言（见上方标注了「${opponentRole}」的消息）。
注意：这是辩论，不是轮流演讲。禁止自说自话！你必须：

1. 🔴 逐条回应对手在发言中对你提出的质疑和挑战
   - 找到对手反驳你的具体论点，逐一回应
   - 不要回避核心问题（如对手指出你的逻辑漏洞，必须正面回应）
2. 🔴 禁止直接复读自己上一轮的立场而不理会对手说了什么
3. 回应完对手的所有挑战后，才能提出你的新论点或补充论证

输出结构：先「回应对手」，再「我的新论点」。"""
}

/**
 * Any finished AI message from a host role counts as a draft, including an opening turn.
 */
private fun hasHostDraft(roundMessages: List<MeetingMessage>): Boolean =
    roundMessages.any {
        it.status == "done" &&
                !it.isSeparator &&
                it.speaker?.speakerType == "ai" &&
                isHostRole(it.speaker.role)
    }

// Memory hint appended to the system prompt; the host additionally gets retrieval guidance
private fun buildMeetingMemoryContext(folder: String, isHost: Boolean): String {
    // A non-host gets only this folder line. The host also gets lines pointing it to search_memory
    // instead of the disk folder.
    val lines = mutableListOf("[会议记忆] 当前会议：$folder")
    if (isHost) {
        lines.add("历史会议内容已沉淀进统一记忆库：需要回顾既往会议时，用 search_memory 检索（会议记忆按 mode=meeting 归档于记忆库），不要读取磁盘 记忆/ 目录。")
        lines.add("之前的执笔方案和摘要可作为本次讨论的参考上下文。")
    }
    return lines.joinToString("\n")
}

// ─── Build API messages for meeting mode ───
fun buildMeetingApiMessages(
    speaker: ActiveSpeaker,
    roundMessages: List<MeetingMessage>,
    configs: Map<String, List<MeetingRoleItem>>,
    folder: String,
    currentRound: Int,
): List<ApiChatMessage> {
    val msgs = mutableListOf<ApiChatMessage>()
    // Order of parts: role prompt, folder and round line, memory context, crossfire, draft notice.
    // The system message is always first in the list.
    var system = getRoleSystemPrompt(speaker.role, currentRound, speaker.hostTurn)
    system += "\n\n当前会议：$folder，第 $currentRound 轮\n\n" + buildMeetingMemoryContext(folder, isHostRole(speaker.role))
    val crossfire = buildDebateCrossfire(speaker, roundMessages, configs)
    if (crossfire.isNotBlank()) system += crossfire

    // ── Draft-not-ready notice; skip when host has already drafted this round ──
    if (needsHostDraft(speaker.role) && !hasHostDraft(roundMessages)) {
        system += "\n\n【方案尚未就绪】主持人当前还没有产出方案初稿。请勿越位代写方案；可先就议题本身作简要预期，待主持人出稿后再正式审查 / 辩论。"
    }

    msgs += ApiChatMessage("system", system)

    // Classify the accumulated message history into API slots
    for (m in roundMessages) {
        // Skips unfinished and separator messages, including the current speaker's own empty
        // placeholder.
        if (m.status != "done" || m.isSeparator) continue
        val sp = m.speaker
        // Speakerless assistant messages go to the assistant slot, and speakerless user messages
        // or "user" speakers go to the user slot. Any other non-AI message, such as a speakerless
        // system message, is dropped.
        if (sp == null || sp.speakerType != "ai") {
            // user / speakerless messages → treat by role
            if (m.role == "assistant" && sp == null) {
                msgs += ApiChatMessage("assistant", m.content)
            } else if (m.role == "user" && sp == null) {
                msgs += ApiChatMessage("user", formatUserMessage(m.content))
            } else if (sp != null && sp.speakerType == "user") {
                msgs += ApiChatMessage("user", formatUserMessage(m.content))
            }
            continue
        }
        // A past turn counts as the speaker's own only when both item id and role match. Another
        // item of the same role is sent as a user message labelled with its role and model.
        if (sp.roleItemId == speaker.roleItemId && sp.role == speaker.role) {
            // Own past turn → assistant slot
            msgs += ApiChatMessage("assistant", m.content)
        } else {
            // Other role's turn → user slot
            msgs += ApiChatMessage("user", formatSpeakerMessage(sp.role, sp.modelLabel, m.content))
        }
    }
    return msgs
}
