/*
 * Checks the meeting helpers using in-memory data only. It covers queue order, per-speaker API
 * message building, debate prompts, the role table and prompt texts, and workgroup options and
 * labels. The helper builders make speakers whose id and name equal the given id, with the label
 * defaulting to it too. Turns are copies of a placeholder with their content and status replaced.
 */
package cn.cytatec.app.core.meeting

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** 会议的编排（发言队列、每位发言人的消息）、角色表与工组/标签规则。 */
class MeetingRulesTest {
    private val reviewer = "审查员"
    private val pro = "正辩方"
    private val con = "反辩方"

    /**
     * slotId joins role and id with "::", so the same id under two roles gives two different
     * slots.
     */
    private fun speaker(role: String, id: String, label: String = id) = ActiveSpeaker(role, id, id, label, slotId = "$role::$id")
    private fun item(id: String) = MeetingRoleItem(id, "", "", null, id, id)
    private fun turn(sp: ActiveSpeaker, text: String, status: String = "done") =
        createMeetingAssistantPlaceholder(sp, "会议-x", 1).copy(content = text, status = status)

    @Test
    fun lockedQueuePutsTheHostFirstAndLast() {
        val host = speaker(HOST_LABEL, "h")
        val host2 = speaker(HOST_LABEL, "h2")
        val r = speaker(reviewer, "r")
        val p = speaker(pro, "p")
        val q = buildLockedQueue(listOf(r, host, p, host2))
        assertEquals(listOf(HOST_LABEL, reviewer, pro, HOST_LABEL), q.map { it.role })
        // 只用第一个主持人，开场与收口各一份，id 不同。
        assertEquals(listOf("h", "h"), listOf(q.first().roleItemId, q.last().roleItemId))
        assertEquals(listOf(HostTurn.OPENING, null, null, HostTurn.CLOSING), q.map { it.hostTurn })
        assertNotEquals(q.first().id, q.last().id)
        // 只有主持人或没有主持人时，队列原样。
        assertEquals(listOf(host, host2), buildLockedQueue(listOf(host, host2)))
        assertEquals(listOf(r, p), buildLockedQueue(listOf(r, p)))
    }

    @Test
    fun apiMessagesSlotTheHistoryForTheSpeaker() {
        val host = speaker(HOST_LABEL, "h", "H1")
        val me = speaker(reviewer, "r")
        val configs = mapOf(HOST_LABEL to listOf(item("h")), reviewer to listOf(item("r")))
        val history = listOf(
            createMeetingUserMessage("议题", "会议-x", 2),
            turn(host, "初稿"),
            turn(me, "我上次的意见"),
            createMeetingSeparator("⚠ 跳过", "会议-x", 2),
            turn(host, "还在说", status = "streaming"),
        )
        // me is the reviewer. From the five history entries, the separator and the host's
        // streaming turn give no message. Other speakers' turns become user messages prefixed with
        // role and label, and me's own turn stays an assistant message with no prefix.
        val msgs = buildMeetingApiMessages(me, history, configs, "会议-x", 2)
        assertEquals(listOf("system", "user", "user", "assistant"), msgs.map { it.role })
        assertEquals(listOf("**[用户]**: 议题", "**[$HOST_LABEL·H1]**: 初稿", "我上次的意见"), msgs.drop(1).map { it.content })
        val system = msgs[0].content
        assertTrue(system.contains("你是本次会议的「$reviewer」") && system.contains("当前会议：会议-x，第 2 轮"))
        // 主持人已出稿：不带「方案尚未就绪」；主持人只在流式中时带上。
        assertFalse(system.contains("【方案尚未就绪】"))
        // With only the topic and a streaming host turn there is no finished host draft, so the
        // not-ready marker appears. The streaming turn still adds nothing, leaving the system
        // message plus the topic, which is 2.
        val early = buildMeetingApiMessages(me, history.take(1) + history.last(), configs, "会议-x", 2)
        assertTrue(early[0].content.contains("【方案尚未就绪】"))
        assertEquals(2, early.size)
        // 主持人自己的记忆提示多出检索指引。
        assertTrue(buildMeetingApiMessages(host, history, configs, "会议-x", 2)[0].content.contains("search_memory"))
    }

    @Test
    fun debateCrossfireFollowsTheOpponent() {
        val p = speaker(pro, "p")
        val c = speaker(con, "c", "C7")
        val both = mapOf(pro to listOf(item("p")), con to listOf(item("c")))
        assertEquals("", buildDebateCrossfire(p, emptyList(), mapOf(pro to listOf(item("p")))))
        assertEquals("", buildDebateCrossfire(speaker(reviewer, "r"), emptyList(), both))
        // 对手本轮还没说完：先手引导；说完了：交锋规则，点出对手的模型。
        assertTrue(buildDebateCrossfire(p, listOf(turn(c, "…", status = "streaming")), both).contains("【辩论先手引导"))
        // C7 is the opponent's label, and the rule text quotes it together with the opponent's
        // role.
        val rebut = buildDebateCrossfire(p, listOf(turn(c, "反对")), both)
        assertTrue(rebut.contains("【辩论交锋规则") && rebut.contains("「$con·C7」"))
    }

    @Test
    fun roleTableAndPrompts() {
        // There are seven roles in a fixed order with the host first, and only the host is limited
        // to one.
        assertEquals(listOf(HOST_LABEL, reviewer, "信息员", "谏言人", pro, con, "执行人"), allMeetingRoles)
        assertEquals(listOf(HOST_LABEL), maxOneRoles)
        // isHostRole matches the exact label only, so the English word host does not count.
        assertTrue(isHostRole(HOST_LABEL) && !isHostRole(reviewer) && !isHostRole("host"))
        assertEquals(con, debateOpponentLabel(pro))
        assertEquals(pro, debateOpponentLabel(con))
        assertEquals(null, debateOpponentLabel(reviewer))
        // needsHostDraft is true for the reviewer but false for the host and for 信息员.
        assertTrue(needsHostDraft(reviewer) && !needsHostDraft(HOST_LABEL) && !needsHostDraft("信息员"))

        // A role without its own prompt gets the generic sentence with its name filled in.
        assertEquals("你是本次会议的观察员。请根据你的职责参与讨论。", getRoleSystemPrompt("观察员"))
        val open = getRoleSystemPrompt(HOST_LABEL, 3, HostTurn.OPENING)
        // Round 3 is written into the opening prompt, and no {LABEL} placeholder is left in it.
        assertTrue(open.contains("（当前为第 3 轮）") && open.contains("【输出格式】") && !open.contains("{LABEL}"))
        assertTrue(open.contains("「$HOST_LABEL」。无论驱动你的是哪个模型"))
        val closing = getRoleSystemPrompt(HOST_LABEL, null, HostTurn.CLOSING)
        assertTrue(closing.contains("【收尾输出格式】\n$HOST_CLOSING_FORMAT") && !closing.contains("【输出格式】"))
        // A null round leaves out the round note.
        assertFalse(closing.contains("当前为第"))
        // 收口只对主持人生效。
        val r = getRoleSystemPrompt(reviewer, 1, HostTurn.CLOSING)
        assertTrue(r.contains("【输出格式】") && !r.contains("【收尾输出格式】"))
    }

    @Test
    fun workgroupOptionsAndLabels() {
        // Of five raw workgroups, solo (type single) and one (type single_model) are filtered out,
        // leaving three.
        val opts = buildMeetingWgOptions(listOf(
            UserWorkgroupRaw("free", "免费组", "wg-free", "free", "m-lite"),
            UserWorkgroupRaw("solo", "单模型", null, "single", "m-a"),
            UserWorkgroupRaw("one", null, null, "single_model", null),
            UserWorkgroupRaw("editor", null, "wg-editor", null, null),
            UserWorkgroupRaw("standard"),
        ))
        // 单模型类工组不进会议；名称依次取 name / workgroup_id / id，类型缺省时按 id 反查。
        assertEquals(setOf("free", "editor", "standard"), opts.map { it.id }.toSet())
        val byId = opts.associateBy { it.id }
        assertEquals(listOf("免费组", "wg-editor", "standard"), listOf("free", "editor", "standard").map { byId.getValue(it).name })
        // editor and standard have no type, so theirs is looked up from the id. free keeps its
        // given type.
        assertEquals(listOf("free", "editor", "standard"), listOf("free", "editor", "standard").map { byId.getValue(it).type })
        assertEquals("m-lite", byId.getValue("free").agentModelId)

        // Active means at least one role has at least one item. An empty list under a role does
        // not count.
        assertFalse(isMeetingActive(emptyMap()))
        assertFalse(isMeetingActive(mapOf(reviewer to emptyList())))
        assertTrue(isMeetingActive(mapOf(reviewer to listOf(item("r")))))
        // 带档位、档位无名时落到「T+数字」。
        val tiered = MeetingRoleItem("w-9", "某组", "w", 9, "", "")
        // tiered has tier 9 and an empty tier name. The label's second part therefore ends in T9,
        // while the first part stays the role.
        assertEquals(reviewer, makeSpeakerLabel(reviewer, tiered).first)
        assertTrue(makeSpeakerLabel(reviewer, tiered).second.endsWith("T9"))
        // The folder name contains a date and a six-digit time, so it changes with the clock and
        // only its shape is checked.
        assertTrue(Regex("会议-\\d{4}-\\d{2}-\\d{2}-\\d{6}").matches(generateMeetingFolderName()))
    }
}
