/*
 * Renders the multi-AI meeting panel from an AuthUiState snapshot and sends every change to
 * meeting data through AuthViewModel. The only state these composables hold themselves is
 * expand/collapse flags. A fixed header shows the status and the end and close controls. Below it,
 * a scrolling body holds an error banner, the transcript, a member pool where each role is given
 * workgroups, tiers or models, and the speaker queue with round and start/stop controls.
 * Assignments are MeetingRoleItem values built by wgItem and modelItemFor and passed to
 * toggleMeetingRoleItem. Tapping an assigned badge turns it into an ActiveSpeaker whose slot id is
 * "role::itemId". Queue membership, removal and the speaking marker are all matched by that slot
 * id.
 */
package cn.cytatec.app.ui.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.core.conversation.ModelItem
import cn.cytatec.app.core.meeting.ActiveSpeaker
import cn.cytatec.app.core.meeting.MeetingMessage
import cn.cytatec.app.core.meeting.MeetingRoleItem
import cn.cytatec.app.core.meeting.MeetingWgOption
import cn.cytatec.app.core.meeting.allMeetingRoles
import cn.cytatec.app.core.meeting.makeSpeakerLabel
import cn.cytatec.app.core.meeting.maxOneRoles
import cn.cytatec.app.core.meeting.meetingItemAbbr
import cn.cytatec.app.core.meeting.pickTierNames
import cn.cytatec.app.ui.auth.AuthUiState
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.conversation.DxAtlasAvatar
import cn.cytatec.app.ui.conversation.DxUserAvatar
import cn.cytatec.app.ui.conversation.MarkdownBlocks
import cn.cytatec.app.ui.theme.DxIcon
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxIcons
import cn.cytatec.app.ui.theme.DxTheme

/**
 * Root of the panel: a header above a body column that takes all remaining height through
 * weight(1f) and scrolls vertically, so only the body scrolls while the header stays fixed.
 */
@Composable
fun DxMeetingPanel(
    model: AuthViewModel,
    state: AuthUiState,
) {
    val c = DxTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bgChat),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MeetingHeader(model, state)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The banner exists only while meetingError is non-null; a null error renders nothing
            // and takes no space.
            state.meetingError?.let {
                Text(
                    it,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(c.dangerBg, RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    style = TextStyle(color = c.dangerText, fontSize = DxMobile.dxMobileFont),
                )
            }
            // Both the transcript heading and its rows are skipped when there are no messages, so
            // before anyone speaks the member pool sits directly under any error banner.
            if (state.meetingMessages.isNotEmpty()) {
                SectionTitle("会议实录")
                for (message in state.meetingMessages) {
                    MeetingMessageRow(message, state)
                }
            }
            SectionTitle("成员池 · 给角色派工组/档位/模型")
            MeetingMemberPool(model, state)

            SectionTitle("发言队列")
            MeetingQueueSection(model, state)
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * Muted, semibold caption used to separate the body's sections; it adds no padding of its own and
 * relies on the parent's 8.dp spacing.
 */
@Composable
private fun SectionTitle(text: String) {
    val c = DxTheme.colors
    Text(
        text,
        style = TextStyle(
            color = c.textMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.3.sp,
        ),
    )
}

// Header bar of the meeting screen: the title, the status line,
// and the controls to end the meeting or close the panel.
@Composable
private fun MeetingHeader(model: AuthViewModel, state: AuthUiState) {
    val colors = DxTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .height(DxMobile.titlebarHeight)
            .background(colors.bgPanel)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "多AI协作会议",
            style = TextStyle(
                color = colors.textStrong,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
        Spacer(Modifier.width(8.dp))
        // Shows "未开始" until meetingActive is true; after that it carries the round number, e.g.
        // round 2 with meetingRunning true gives "第 2 轮 · 发言中", and with meetingRunning false
        // gives "第 2 轮 · 进行中".
        val status = if (state.meetingActive) {
            if (state.meetingRunning) "第 ${state.meetingRound} 轮 · 发言中"
            else "第 ${state.meetingRound} 轮 · 进行中"
        } else "未开始"
        Text(
            status,
            style = TextStyle(
                color = if (state.meetingActive) colors.accent else colors.textDim,
                fontSize = DxMobile.dxMobileFont,
            ),
        )
        Spacer(Modifier.weight(1f))
        // The end button is composed only while a meeting is active, whereas the close button
        // after it is always shown and calls setMeetingOpen(false) rather than endMeeting.
        if (state.meetingActive) {
            Box(
                Modifier
                    .height(26.dp)
                    .border(1.dp, colors.danger, RoundedCornerShape(4.dp))
                    .clickable { model.endMeeting() }
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "结束会议",
                    style = TextStyle(
                        color = colors.danger,
                        fontSize = DxMobile.dxMobileFont,
                    ),
                )
            }
        }
        Box(
            Modifier
                .size(28.dp)
                .clickable { model.setMeetingOpen(false) },
            contentAlignment = Alignment.Center,
        ) {
            DxIcon(DxIcons.CLOSE, size = 15.dp, tint = colors.textMuted, strokeWidth = 1.8)
        }
    }
}

/** One message row: a user bubble, an assistant reply or a centred separator. */
@Composable
private fun MeetingMessageRow(
    message: MeetingMessage,
    state: AuthUiState,
) {
    val colors = DxTheme.colors
    // Branch order matters: the separator flag or the "system" role is checked first, then "user",
    // and any other role, including unknown ones, falls through to the assistant layout.
    when {
        // Separator / system marker.
        message.isSeparator || message.role == "system" -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = message.content,
                    style = TextStyle(
                        color = colors.textMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    ),
                )
            }
        }
        message.role == "user" -> {
            // User row — a small gray bubble with a border, user avatar on the left.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                message.speaker?.let {
                    // A user-role message may carry a speaker whose type is not "user"; the tag
                    // then shows that speaker's role and model label instead of "用户".
                    SpeakerTag(if (it.speakerType == "user") "用户" else "${it.role}·${it.modelLabel}")
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    DxUserAvatar(state.avatar)
                    Box(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .background(colors.bgHover, RoundedCornerShape(8.dp))
                            .border(1.dp, colors.border, RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = message.content,
                            color = colors.text,
                            style = TextStyle(
                                fontSize = DxMobile.dxMobileFont,
                                lineHeight = 21.sp,
                            ),
                        )
                    }
                }
            }
        }
        else -> {
            // Assistant reply — Markdown; while streaming, the live streaming text is shown.
            val shownText = if (message.status == "streaming") state.streamingText else message.content
            // Rows whose status is "streaming" render the shared state.streamingText instead of
            // their stored content, so every such row shows the same live text; all other rows
            // render message.content.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                message.speaker?.let { SpeakerTag("${it.role}·${it.modelLabel}") }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    DxAtlasAvatar()
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Blank text, such as streaming text that is still empty, shows the "思考中…"
                        // placeholder instead of an empty Markdown block.
                        if (shownText.isBlank()) {
                            Text(
                                text = "思考中…",
                                style = TextStyle(color = colors.textMuted, fontSize = DxMobile.dxMobileFont),
                            )
                        } else {
                            MarkdownBlocks(text = shownText, baseColor = colors.textStrong, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}

// Shows a speaker's name in a tinted, rounded tag and draws nothing when the name is blank.
@Composable private fun SpeakerTag(text: String) {
    if (text.isBlank()) return
    val colors = DxTheme.colors
    Box(modifier = Modifier.padding(bottom = 4.dp)) {
        Box(
            modifier = Modifier
                .background(colors.bgHover, RoundedCornerShape(9.dp))
                .padding(horizontal = 8.dp, vertical = 1.dp),
        ) {
            Text(
                text = text,
                style = TextStyle(color = colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium),
            )
        }
    }
}

// Lists every meeting role as a bordered panel with its assigned members;
// tapping a role's header toggles its assignment picker.
@Composable
private fun MeetingMemberPool(model: AuthViewModel, state: AuthUiState) {
    val colors = DxTheme.colors
    // Holds the name of the single role whose picker is open, or null when none is. Opening one
    // role therefore closes any other. The value is local to this composable and is lost when it
    // leaves composition.
    val expandedRole = remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        allMeetingRoles.forEach { role ->
            val members = state.meetingConfigs[role].orEmpty()
            // A role with no entry in meetingConfigs gets an empty member list. The card border
            // switches to the accent colour while this role's picker is open. Tapping the header
            // row stores this role, or null when it was already open, which acts as a toggle.
            Column(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, if (expandedRole.value == role) colors.accent else colors.border, RoundedCornerShape(8.dp))
                    .background(colors.bgPanel, RoundedCornerShape(8.dp)),
            ) {
                // Header
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { expandedRole.value = if (expandedRole.value == role) null else role }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        role,
                        style = TextStyle(color = colors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                    )
                    // "限1" is only a label here; nothing in this composable limits how many
                    // members such a role receives.
                    if (role in maxOneRoles) {
                        Spacer(Modifier.width(6.dp))
                        Text("限1", style = TextStyle(color = colors.textDim, fontSize = 10.sp))
                    }
                    Spacer(Modifier.weight(1f))
                    // The assigned count appears only when at least one member is present, e.g.
                    // three members show "已派 3".
                    if (members.isNotEmpty()) {
                        Text("已派 ${members.size}",
                            style = TextStyle(color = colors.accent, fontSize = DxMobile.dxMobileFont))
                    }
                }
                // Existing members display
                if (members.isNotEmpty()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(start = 10.dp, end = 10.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Badges sit in a horizontally scrolling row, so a role with many members
                        // stays one line tall instead of wrapping.
                        members.forEach { m ->
                            MemberBadge(model, state, role, m)
                        }
                    }
                }
                // Picker
                if (expandedRole.value == role) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
                    ) {
                        MeetingAssignCascade(model, state, role)
                    }
                }
            }
        }
    }
}

/**
 * Pill for one assigned member. It fills with the accent colour and gains a check mark while a
 * speaker with the same slot id is queued. Tapping it adds or removes that speaker through
 * toggleSpeakerInQueue.
 */
@Composable
private fun MemberBadge(model: AuthViewModel, state: AuthUiState, role: String, item: MeetingRoleItem) {
    val colors = DxTheme.colors
    val speaker = speakerFor(role, item)
    // Matching by slot id rather than item id keeps one item assigned under two roles as two
    // independent queue entries.
    val active = state.speakerQueue.any { it.slotId == speaker.slotId }
    Box(
        modifier = Modifier
            .height(26.dp)
            .background(if (active) colors.accent else colors.bgHover, RoundedCornerShape(13.dp))
            .border(1.dp, if (active) colors.accent else colors.border, RoundedCornerShape(13.dp))
            .clickable { model.toggleSpeakerInQueue(speaker) }
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) { Text(((if (active) "✓ " else "") + meetingItemAbbr(item)), style = TextStyle(color = if (active) Color.White else colors.text, fontSize = DxMobile.dxMobileFont)) }
}

// The slot id "role::itemId" identifies the speaker in the queue.
private fun speakerFor(role: String, item: MeetingRoleItem): ActiveSpeaker {
    // When the second part of makeSpeakerLabel's result is blank, the item's abbreviation is used
    // as the label instead.
    val label = makeSpeakerLabel(role, item).second.ifBlank { meetingItemAbbr(item) }
    // A blank wgId is passed on as null. Example: role "A" with item id "m1" gets slot id "A::m1",
    // which MemberBadge and the queue section compare against.
    return ActiveSpeaker(role, item.id, item.modelId, label, item.wgId.ifBlank { null }, item.tier, slotId = role + "::" + item.id)
}

// Assignment cascade for one meeting role: login and loading hints, the
// workgroup list, and the model list grouped by provider with expandable sections.
@Composable
private fun MeetingAssignCascade(model: AuthViewModel, state: AuthUiState, role: String) {
  val colors = DxTheme.colors
  val chosen = state.meetingConfigs[role] ?: emptyList()
  // Guests count as not signed in: isAuthenticated must be true and isGuest false. Otherwise only
  // the login hint is rendered and the early return skips everything below.
  val signedIn = state.isAuthenticated && !state.isGuest
  if (!signedIn) {
    Text(
      "会议需登录账号后使用（右上角头像登录）。",
      style = TextStyle(color = colors.textDim, fontSize = DxMobile.dxMobileFont),
    )
    return
  }
  // While workgroups are loading, the hint replaces the whole cascade, the model list included,
  // because of the early return.
  if (state.loadingWorkgroups) {
    Text(
      "工组加载中…",
      style = TextStyle(color = colors.textMuted, fontSize = DxMobile.dxMobileFont),
    )
    return
  }

  // ── 工组 section
  if (state.meetingWorkgroups.isNotEmpty()) {
    // The workgroup heading and rows appear only when meetingWorkgroups is non-empty; the model
    // section below is rendered either way.
    Text("工组", style = TextStyle(color = colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium))
    Spacer(Modifier.height(4.dp))
    for (wg in state.meetingWorkgroups) {
      WgRow(model, role, wg, chosen)
    }
  }

  // ── 模型 section — provider groups collapsed by default ────────────────
  Spacer(Modifier.height(8.dp))
  Text("模型", style = TextStyle(color = colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium))
  Spacer(Modifier.height(4.dp))

  // Blank or missing providers fall into "其他".
  val grouped = state.models.groupBy { it.provider?.takeIf(String::isNotBlank) ?: "其他" }
  // groupBy keeps groups in the order their providers first appear in state.models, so the
  // on-screen group order follows the model list.
  if (state.models.isEmpty()) {
    Text(
      "没有可用模型。",
      style = TextStyle(color = colors.textDim, fontSize = DxMobile.dxMobileFont),
    )
  } else {
    for ((provider, items) in grouped) {
      // The flag is remembered with the provider as key. If a different provider comes to occupy
      // this position in the loop, e.g. after the model list changes, a fresh flag is created and
      // starts closed.
      val open = remember(provider) { mutableStateOf(false) }
      Column(Modifier.fillMaxWidth()) {
        Row(
          Modifier
            .fillMaxWidth()
            .clickable { open.value = !open.value }
            .padding(vertical = 5.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(provider, style = TextStyle(color = colors.text, fontSize = 13.sp))
          Spacer(Modifier.weight(1f))
          Text(
            if (open.value) "收起" else "展开",
            style = TextStyle(color = colors.textMuted, fontSize = DxMobile.dxMobileFont),
          )
        }
        if (open.value) {
          for (item in items) {
            // A model counts as assigned when any item already chosen for this role has the same
            // id, and modelItemFor sets that id to the model's own id.
            val mi = modelItemFor(provider, item)
            val assigned = chosen.any { it.id == mi.id }
            ModelAssignRow(model, role, mi, assigned)
          }
        }
      }
    }
  }
}

/**
 * Plain accessors over a MutableState. Writing the value makes every composable that read it
 * recompose.
 */
private fun cascadeOpen(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setCascadeOpen(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

/**
 * One workgroup row. A workgroup without tiers is toggled directly on tap and shows its assignment
 * dot. A workgroup with tiers instead toggles a list of tier sub-rows, each of which is a
 * separately assignable item.
 */
@Composable
private fun WgRow(model: AuthViewModel, role: String, wg: MeetingWgOption, picked: List<MeetingRoleItem>) {
    val c = DxTheme.colors
    // Expansion is remembered per workgroup id and starts closed, so each workgroup row keeps its
    // own open state.
    val expanded = remember(wg.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { if (wg.hasTiers) expanded.value = !(expanded.value) else model.toggleMeetingRoleItem(role, wgItem(wg, null)) }
                .padding(horizontal = 0.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(wg.name, style = TextStyle(color = c.text, fontSize = 13.sp))
            Spacer(Modifier.weight(1f))
            if (wg.hasTiers) {
                Text(if (expanded.value) "收起" else "档位", style = TextStyle(color = c.textMuted, fontSize = DxMobile.dxMobileFont))
            } else {
                AssignDot(picked.any { it.id == wg.id })
            }
        }
        // hasTiers is checked again here, so an expanded flag left over from earlier cannot show
        // tier rows for a workgroup whose hasTiers is now false.
        if (expanded.value && wg.hasTiers) {
            for (t in wg.tiers) {
                // Each tier value is converted with toInt() and looked up in pickTierNames for
                // this workgroup's name; with no name found, tier 2 shows as "T2".
                val tier = t.toInt()
                val tlabel = pickTierNames(wg.name)[tier] ?: "T$tier"
                // The tier item's id is "<wg id>-<tier>", so each tier is assigned and checked
                // apart from the plain workgroup id and from other tiers.
                val item = wgItem(wg, tier)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { model.toggleMeetingRoleItem(role, item) }
                        .padding(start = 16.dp, end = 0.dp, top = 3.dp, bottom = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(tlabel, style = TextStyle(color = c.textDim, fontSize = DxMobile.dxMobileFont))
                    Spacer(Modifier.weight(1f))
                    AssignDot(picked.any { it.id == item.id })
                }
            }
        }
    }
}

private fun wgRowFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setWgRowFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * 某角色下一个可分配项的行；点即切换该项对该角色的分配。
 */
@Composable
private fun ModelAssignRow(
    model: AuthViewModel,
    role: String,
    item: MeetingRoleItem,
    checked: Boolean,
) {
    val colors = DxTheme.colors
    // The whole row is the tap target, not only the dot, and each tap flips this item's assignment
    // through toggleMeetingRoleItem.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable { model.toggleMeetingRoleItem(role, item) }
            .padding(start = 8.dp, top = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For items from modelItemFor this label reads "<provider> • <title>".
        Text(
            item.modelLabel,
            style = TextStyle(color = colors.textDim, fontSize = DxMobile.dxMobileFont),
        )
        Spacer(Modifier.weight(1f))
        AssignDot(checked = checked)
    }
}

/**
 * Square indicator: accent fill with a white check when checked, a muted plus on the hover colour
 * otherwise. It has no click handler; taps are handled by the enclosing row.
 */
@Composable
private fun AssignDot(checked: Boolean) {
    val colors = DxTheme.colors
    Box(
        modifier = Modifier
            .size(22.dp)
            .background(
                if (checked) colors.accent else colors.bgHover,
                RoundedCornerShape(4.dp)
            )
            .border(
                1.dp,
                if (checked) colors.accent else colors.border,
                RoundedCornerShape(4.dp)
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (checked) "✓" else "+",
            style = TextStyle(color = if (checked) Color.White else colors.textMuted, fontSize = 13.sp),
        )
    }
}

/**
 * Speaker queue card: numbered entries with remove buttons, a round picker and the start or stop
 * control. Each reads the state and writes through the view model.
 */
@Composable
private fun MeetingQueueSection(model: AuthViewModel, state: AuthUiState) {
  val c = DxTheme.colors
  Column(
    modifier = Modifier.fillMaxWidth().border(1.dp, c.border, RoundedCornerShape(8.dp))
      .background(c.bgPanel, RoundedCornerShape(8.dp)).padding(10.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    if (state.speakerQueue.isNotEmpty()) {
      Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Numbers are 1-based positions in speakerQueue, which is the order in which members were
        // tapped in the pool.
        state.speakerQueue.forEachIndexed { index, speaker ->
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${index + 1}.", style = TextStyle(color = c.textDim, fontSize = DxMobile.dxMobileFont))
            Spacer(Modifier.width(6.dp))
            Text(
              text = "${speaker.role}·${speaker.modelLabel}",
              modifier = Modifier.weight(1f),
              style = TextStyle(color = c.text, fontSize = DxMobile.dxMobileFont),
            )
            // The "发言中" tag needs both a matching slot id and meetingRunning, so it is hidden
            // whenever meetingRunning is false, even if activeSpeaker is still set.
            if (state.activeSpeaker?.slotId == speaker.slotId && state.meetingRunning) {
              Text("发言中", style = TextStyle(color = c.accent, fontSize = 11.sp))
              Spacer(Modifier.width(8.dp))
            }
            // Removal is by slot id; a null slotId is sent as an empty string.
            Box(
              modifier = Modifier.size(22.dp).clickable { model.removeSpeakerFromQueue(speaker.slotId ?: "") },
              contentAlignment = Alignment.Center,
            ) {
              DxIcon(
                DxIcons.CLOSE,
                size = 12.dp,
                tint = c.textMuted,
                strokeWidth = 1.8,
              )
            }
          }
        }
      }
    } else {
      Text(
        text = "在成员池点选发言人，组成发言队列（按点选顺序依次发言）。",
        style = TextStyle(color = c.textDim, fontSize = DxMobile.dxMobileFont),
      )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text("轮次", style = TextStyle(color = c.textMuted, fontSize = DxMobile.dxMobileFont))
      Spacer(Modifier.width(8.dp))
      // Only rounds 1 to 5 can be chosen; if meetingRounds holds any other value, no box is
      // highlighted.
      for (round in 1..5) {
        val selected = state.meetingRounds == round
        Box(
          modifier = Modifier.size(26.dp)
            .background(if (selected) c.accent else c.bgHover, RoundedCornerShape(4.dp))
            .border(1.dp, if (selected) c.accent else c.border, RoundedCornerShape(4.dp))
            .clickable { model.setMeetingRounds(round) },
          contentAlignment = Alignment.Center,
        ) {
          Text(
            text = round.toString(),
            style = TextStyle(color = if (selected) Color.White else c.textMuted, fontSize = DxMobile.dxMobileFont),
          )
        }
        Spacer(Modifier.width(4.dp))
      }
    }
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Three cases: an inactive meeting shows the start button; active and running shows the stop
      // button; active but idle shows a hint to speak in the input box.
      if (state.meetingActive) {
        if (state.meetingRunning) {
          ActionButton("停止发言", false, { model.stopMeetingQueue() }, Modifier.weight(1f))
        } else {
          Text(
            text = "已开会：在下方输入框发言，队列将依次自动发言。",
            modifier = Modifier.weight(1f),
            style = TextStyle(color = c.accent, fontSize = 12.sp),
          )
        }
      } else {
        ActionButton("开始开会", true, { model.startMeeting() }, Modifier.weight(1f))
      }
    }
  }
}

/**
 * Primary buttons get the accent fill with white text, secondary ones the hover fill with normal
 * text. The caller's modifier is chained first, so a weight from the parent row sets the width
 * while the height stays 34.dp.
 */
@Composable
private fun ActionButton(label: String, primary: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = DxTheme.colors
    Box(
        modifier = modifier
            .height(34.dp)
            .background(if (primary) colors.accent else colors.bgHover, RoundedCornerShape(6.dp))
            .border(1.dp, if (primary) colors.accent else colors.border, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = TextStyle(color = if (primary) Color.White else colors.text, fontSize = 13.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Builds the assignable item for a workgroup, optionally at one tier. Example: a workgroup with id
 * "w1" and name "N" at tier 3, with no tier name, gives id "w1-3" and name "N • T3". With a null
 * tier it gives id "w1" and name "N". The two trailing fields are left as empty strings.
 */
private fun wgItem(wg: MeetingWgOption, tier: Int?): MeetingRoleItem {
    val tierName = tier?.let { pickTierNames(wg.name)[it] ?: "T$it" }
    return MeetingRoleItem(
        if (tier == null) wg.id else "${wg.id}-$tier",
        if (tier == null) wg.name else "${wg.name} • $tierName",
        wg.id,
        tier,
        "",
        "",
    )
}

/**
 * Builds the assignable item for a model. Its id is also passed as the model id, the title falls
 * back to label when name is null or blank, and the displayed text is "<provider> • <title>".
 */
private fun modelItemFor(provider: String, m: ModelItem): MeetingRoleItem {
    var title = m.name?.takeIf { it.isNotBlank() } ?: m.label
    // Drop a leading provider name so it is not shown twice.
    val prefix = provider.lowercase() + " "
    // Example: provider "Acme" and title "acme Pro" match the lowercase prefix "acme ", so
    // substring(5) leaves "Pro" and the label becomes "Acme • Pro". A title equal to just the
    // provider name lacks the trailing space and is kept whole.
    if (title.lowercase().startsWith(prefix)) title = title.substring(provider.length + 1)
    return MeetingRoleItem(
        m.id,
        "",
        "",
        null,
        m.id,
        "$provider • $title",
    )
}

/**
 * Writes the string into the state holder, which makes every composable that read it recompose.
 */
private fun updateMemberPoolState(state: MutableState<String>, s: String) {
    state.value = s
}
