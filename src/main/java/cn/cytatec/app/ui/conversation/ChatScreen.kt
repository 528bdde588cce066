/*
 * Builds the main chat screen in Compose from an AuthUiState snapshot and sends every user action
 * to AuthViewModel methods. The composables here keep only view-local state, such as whether the
 * conversation list, the model picker or a row menu is open. ChatScreen decides what fills the
 * space under the title bar: the conversation list, the meeting panel, or the mode bar with the
 * message area, followed by notice bars and the input bar. The input bar keeps a local draft,
 * writes it back to the view model on every edit, and reloads it when the view model's draft
 * changes. doSend is the shared send path; it routes text either to the meeting or to a normal
 * send.
 */
package cn.cytatec.app.ui.conversation

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.core.auth.GuestWorkgroup
import cn.cytatec.app.core.conversation.ConversationMessage
import cn.cytatec.app.core.conversation.ConversationSummary
import cn.cytatec.app.ui.auth.AuthUiState
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.auth.DxAttachment
import cn.cytatec.app.ui.auth.DxFileAttachment
import cn.cytatec.app.ui.auth.PinnedFirst
import cn.cytatec.app.ui.auth.ThenByUpdatedAt
import cn.cytatec.app.ui.shell.StartListeningAction
import cn.cytatec.app.ui.shell.loadAttachmentBitmap
import cn.cytatec.app.ui.meeting.DxMeetingPanel
import cn.cytatec.app.ui.theme.DxIcon
import cn.cytatec.app.ui.theme.DxIcons
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared label content for the Save button in ConversationRow's rename editor; it is declared once
 * at top level so every row passes the same lambda.
 */
private val saveButtonLabel: @Composable RowScope.() -> Unit = {
    Text("保存")
}

/**
 * Label content for the rename Cancel button, used the same way as saveButtonLabel.
 */
private val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * 聊天主屏：顶栏（会话列表开关、标题、新会话），模式与模型条，消息区，同步失败与错误条，输入栏。
 * 会话列表打开时占据顶栏以下的区域。
 */
@Composable
fun ChatScreen(vm: AuthViewModel, state: AuthUiState) {
    val dx = DxTheme.colors
    // Tracks whether the conversation list is showing. It is remembered without a key, so it
    // survives recomposition but resets when ChatScreen leaves the composition. The menu icon
    // toggles it; the new-conversation icon and opening a conversation from the list both set it
    // false.
    val listOpen = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize().background(dx.bgChat)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(DxMobile.titlebarHeight)
                .background(dx.bgPanel)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The menu icon toggles the list and uses the accent tint while the list is open.
            DxIcon(
                d = DxIcons.MENU_TWO, size = 20.dp, tint = if (listOpen.value) dx.accent else dx.textMuted,
                modifier = Modifier.clickable { listOpen.value = !listOpen.value },
            )
            Spacer(Modifier.width(10.dp))
            // Shows 新会话 when no conversation title is set. weight(1f) gives the title the space
            // between the two icons and lets it ellipsize.
            Text(
                state.openConversationTitle ?: "新会话",
                modifier = Modifier.weight(1f),
                style = TextStyle(color = dx.textStrong, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Starting a new conversation also closes the list, so the empty chat is shown next.
            DxIcon(
                d = DxIcons.PLUS, size = 20.dp, tint = dx.textMuted,
                modifier = Modifier.clickable { vm.startNewConversation(); listOpen.value = false },
            )
        }
        // The list replaces everything below the title bar, including the notice bars and the
        // input bar, so none of them are composed while it is open.
        if (listOpen.value) {
            ConversationList(vm, state, Modifier.weight(1f)) { listOpen.value = false }
        } else {
            if (state.meetingOpen) {
                // 会议面板占消息区，下方输入框用来发言。
                Box(Modifier.weight(1f)) { DxMeetingPanel(vm, state) }
            } else {
                // ChatBar has no weight and takes only its own height; MessageArea takes the
                // remaining height through weight(1f).
                ChatBar(vm, state)
                MessageArea(state, Modifier.weight(1f))
            }
            // A round-sync failure gets its own bar with a retry action, shown independently of
            // the send error and general error bars below.
            state.roundSyncFailed?.let { f ->
                NoticeBar("本轮记录同步失败：${f.message}", onClose = { vm.dismissRoundSync() }, action = "重试", onAction = { vm.retryRoundSync() })
            }
            // These locals are smart-castable copies of the two error fields. A send error takes
            // precedence: when both are set only the send error bar shows, and the general error
            // appears once the send error is cleared.
            val sendError = state.sendError
            val error = state.error
            if (sendError != null) NoticeBar(sendError, onClose = ClearSendErrorAction(vm))
            else if (error != null) NoticeBar(error, onClose = { vm.clearError() })
            // The input bar also stays under the meeting panel, not only under the chat.
            InputBar(vm, state)
        }
    }
}

/** 发送按钮与键盘「完成」共用：发出当前草稿；语音模式下回答会朗读。 */
internal fun doSend(state: AuthUiState, vm: AuthViewModel, draftState: MutableState<String>) {
    // The meeting path applies only when the panel is both open and active. Otherwise, including
    // an open but inactive meeting, the draft goes to vm.send, and voice mode decides viaVoice.
    if (state.meetingOpen && state.meetingActive) {
        // 会议进行中：这句话交给发言队列；被拒时草稿留着。
        val before = vm.state.value.meetingMessages.size
        vm.runMeeting(draftState.value)
        // Acceptance is detected by comparing the meetingMessages size read from vm.state before
        // and after runMeeting. The draft is cleared locally and in the view model only if the
        // list has grown by the time runMeeting returns. Example: size 4 before and 5 after clears
        // the draft; 4 before and 4 after keeps it.
        if (vm.state.value.meetingMessages.size > before) { draftState.value = ""; vm.setDraft("") }
    } else {
        // This branch does not touch draftState itself; the local draft text is passed as it
        // stands.
        vm.send(draftState.value, viaVoice = state.voiceMode)
    }
}

// ── 会话列表 ──

@Composable
private fun ConversationList(vm: AuthViewModel, state: AuthUiState, modifier: Modifier, onOpened: () -> Unit) {
    // 置顶在前，同置顶内按 updated_at 倒序。
    val sorted = remember(state.conversations) { state.conversations.sortedWith(ThenByUpdatedAt(PinnedFirst())) }
    Column(modifier = modifier.fillMaxWidth()) {
        // Failures from row actions appear here as a dismissible bar above the list.
        state.listActionError?.let { NoticeBar(it, onClose = { vm.clearActionError() }) }
        val loadError = state.conversationsError
        // A hint appears only when the sorted list is empty. Loading wins over a load error, and a
        // load error wins over the empty-list message. Once any conversation is present, neither
        // loading nor an error shows a hint.
        when {
            sorted.isNotEmpty() -> Unit
            state.loadingConversations -> Hint("加载中…")
            loadError != null -> Hint(loadError)
            else -> Hint("还没有会话")
        }
        // The LazyColumn is composed even when empty and takes the height left under any bar or
        // hint.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Items are keyed by conversation id, so ids must be unique within the list, because
            // Compose rejects duplicate keys. A row counts as current when its id equals
            // openConversationId. Opening a row also calls onOpened, which lets ChatScreen close
            // the list.
            items(sorted, key = { it.id }) { conv ->
                ConversationRow(
                    conv = conv,
                    current = conv.id == state.openConversationId,
                    onOpen = { vm.openConversation(conv); onOpened() },
                    onPin = { vm.togglePin(conv) },
                    onRename = { vm.renameConversation(conv, it) },
                    onDelete = { vm.deleteConversation(conv) },
                )
            }
        }
    }
}

/**
 * Shows one conversation as a title row plus an expandable action row, which can switch to an
 * inline rename editor. All data changes go through the callbacks passed in by ConversationList;
 * the row itself holds only UI state.
 */
@Composable
private fun ConversationRow(
    conv: ConversationSummary,
    current: Boolean,
    onOpen: () -> Unit,
    onPin: () -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
) {
    val dx = DxTheme.colors
    // expanded, renaming and draft are keyed on conv.id. If a LazyColumn slot is reused for a
    // different conversation, the menu therefore closes and the rename text clears instead of
    // carrying over.
    val expanded = remember(conv.id) { mutableStateOf(false) }
    val renaming = remember(conv.id) { mutableStateOf(false) }
    val draft = remember(conv.id) { mutableStateOf("") }
    // pinned is an integer flag here: only the value 1 counts as pinned, and any other value
    // counts as unpinned.
    val pinned = conv.pinned == 1
    // The whole row, including the expanded actions, gets the selected background when it is the
    // open conversation.
    Column(modifier = Modifier.fillMaxWidth().background(if (current) dx.bgSelected else Color.Transparent)) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (pinned) {
                Text("置顶", style = TextStyle(color = dx.accent, fontSize = 11.sp))
                Spacer(Modifier.width(6.dp))
            }
            // Null, empty and whitespace-only titles all show 未命名会话.
            Text(
                conv.title?.takeIf { it.isNotBlank() } ?: "未命名会话",
                modifier = Modifier.weight(1f),
                style = TextStyle(color = if (current) dx.fgSelected else dx.text, fontSize = DxMobile.dxMobileFont),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The ellipsis is a separate click target inside the row, so tapping it toggles the
            // menu and does not open the conversation.
            Text(
                "⋯",
                modifier = Modifier.clickable(onClick = ToggleExpandedAction(expanded, renaming)).padding(horizontal = 12.dp),
                style = TextStyle(color = dx.textMuted, fontSize = 16.sp),
            )
        }
        // The expanded row shows either the rename editor or the action buttons, never both;
        // renaming decides which one.
        if (expanded.value) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (renaming.value) {
                    // A single-line field bound to the row-local draft; typing here does not call
                    // onRename.
                    BasicTextField(
                        value = draft.value,
                        onValueChange = RenameDraftChange(draft),
                        modifier = Modifier
                            .weight(1f)
                            .border(1.dp, dx.border, RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        textStyle = TextStyle(color = dx.textStrong, fontSize = DxMobile.dxMobileFont),
                        singleLine = true,
                    )
                    TextButton(onClick = ConfirmRenameAction(onRename, draft, renaming, expanded), content = saveButtonLabel)
                    TextButton(onClick = CancelRenameAction(renaming), content = cancelButtonLabel)
                } else {
                    // The pin button's label follows the current pinned flag.
                    TextButton(onClick = PinAction(onPin)) { Text(if (pinned) "取消置顶" else "置顶", color = dx.text) }
                    TextButton(onClick = StartRenameAction(conv, draft, renaming)) { Text("重命名", color = dx.text) }
                    TextButton(onClick = DeleteAction(onDelete)) { Text("删除", color = dx.danger) }
                    // The spacer pushes the collapse button to the far end of the row.
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = ToggleExpandedAction(expanded, renaming)) { CollapseButtonLabel(dx)(this) }
                }
            }
        }
    }
}

// ── 模式、模型与工作组 ──

@Composable
private fun ChatBar(vm: AuthViewModel, state: AuthUiState) {
    val dx = DxTheme.colors
    // The picker open flag is local to ChatBar. The picker is drawn below the scrolling chip row,
    // not inside it.
    val pickerOpen = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mode chips compare chatMode with the literal strings chat and topic; any other value
        // leaves both chips unselected.
        Chip("对话", state.chatMode == "chat") { vm.setChatMode("chat") }
        // 已在话题模式时再点，结束当前话题、下一条消息开新话题。
        Chip(if (state.chatMode == "topic" && state.currentTopicId != null) "新话题" else "话题", state.chatMode == "topic") {
            vm.setChatMode("topic")
        }
        // Guests choose from the fixed GuestWorkgroup entries and, once a quota is loaded, see the
        // remaining count for the selected workgroup. Signed-in users get the model picker chip
        // instead.
        if (state.isGuest) {
            GuestWorkgroup.entries.forEach { wg -> Chip(wg.chipLabel, wg == state.guestWorkgroup) { vm.setGuestWorkgroup(wg) } }
            state.guestQuota?.let { q ->
                Text("剩余 ${q.remaining(state.guestWorkgroup)} 次", style = TextStyle(color = dx.textMuted, fontSize = 12.sp))
            }
        } else {
            // Label priority: first the selected workgroup's label, then the label of the first
            // built-in or custom model whose model_id equals selectedModelId, then 选择模型. Example:
            // with no workgroup selected and selectedModelId matching only a custom model, the
            // chip shows that custom model's label.
            val label = state.selectedWorkgroupLabel
                ?: (state.models + state.customModels).firstOrNull { it.model_id == state.selectedModelId }?.label
                ?: "选择模型"
            // Opening the picker asks for workgroups to be loaded; closing it makes no call.
            Chip("$label ▾", pickerOpen.value) {
                pickerOpen.value = !pickerOpen.value
                if (pickerOpen.value) vm.ensureWorkgroupsLoaded()
            }
        }
    }
    // The !isGuest check hides the picker for a guest even if pickerOpen is still true.
    if (pickerOpen.value && !state.isGuest) ModelPicker(vm, state) { pickerOpen.value = false }
}

/** 选模型 / 工作组；「管理可见」时列出全部，点一项切换它在池中是否可见。 */
@Composable
private fun ModelPicker(vm: AuthViewModel, state: AuthUiState, onPicked: () -> Unit) {
    val dx = DxTheme.colors
    // manage switches the picker between choosing an item and editing the visibility pools. It
    // starts false each time the picker enters the composition.
    val manage = remember { mutableStateOf(false) }
    // Height is capped at 300dp, and the content scrolls within that cap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 300.dp)
            .background(dx.bgPanel)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("工作组", Modifier.weight(1f))
            Text(
                if (manage.value) "完成" else "管理可见",
                modifier = Modifier.clickable { manage.value = !manage.value }.padding(4.dp),
                style = TextStyle(color = dx.link, fontSize = 12.sp),
            )
        }
        // The loading hint is shown above any workgroups already loaded; it does not hide them.
        if (state.loadingWorkgroups) Hint("工组加载中…")
        // In pick mode, only workgroups whose id is in poolWorkgroups are listed. In manage mode,
        // all of them are listed, and the third argument marks pool membership. A tap toggles
        // membership while managing; otherwise it selects the workgroup and closes the picker
        // through onPicked.
        state.meetingWorkgroups.filter { manage.value || it.id in state.poolWorkgroups }.forEach { wg ->
            PickRow(wg.name, wg.id == state.selectedWorkgroupId, if (manage.value) wg.id in state.poolWorkgroups else null) {
                if (manage.value) vm.toggleWgPool(wg.id) else { vm.selectWorkgroup(wg.id, wg.name); onPicked() }
            }
        }
        SectionLabel("模型")
        if (state.loadingModels) Hint("模型加载中…")
        // Built-in models follow the same pick and manage rules, checked against poolModels.
        state.models.filter { manage.value || it.model_id in state.poolModels }.forEach { m ->
            PickRow(m.label, m.model_id == state.selectedModelId, if (manage.value) m.model_id in state.poolModels else null) {
                if (manage.value) vm.toggleModelPool(m.model_id) else { vm.selectModel(m.model_id); onPicked() }
            }
        }
        // Custom models bypass the pool: they are always listed in pick mode and never in manage
        // mode.
        if (!manage.value) {
            state.customModels.forEach { m ->
                PickRow(m.label, m.model_id == state.selectedModelId, null) { vm.selectModel(m.model_id); onPicked() }
            }
        }
    }
}

/** visible 为 null 时是选择行，否则是池管理行。 */
@Composable
private fun PickRow(label: String, selected: Boolean, visible: Boolean?, onClick: () -> Unit) {
    val dx = DxTheme.colors
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = TextStyle(color = if (selected) dx.accent else dx.text, fontSize = DxMobile.dxMobileFont),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Pick rows show 当前 only on the selected item and an empty mark otherwise. Manage rows
        // show 可见 or 隐藏 whether or not the item is selected.
        val mark = when (visible) {
            null -> if (selected) "当前" else ""
            true -> "可见"
            false -> "隐藏"
        }
        Text(mark, style = TextStyle(color = dx.textMuted, fontSize = 12.sp))
    }
}

// ── 消息区 ──

@Composable
private fun MessageArea(state: AuthUiState, modifier: Modifier) {
    val listState = rememberLazyListState()
    val topicMode = state.chatMode == "topic"
    // 话题模式：未归入话题的消息在前，其后按 topicId 分组成话题卡。
    val loose = state.messages.filter { it.topicId == null }
    // groupBy keeps the order in which each topicId first appears, so topic cards follow message
    // order. Each card's title is the first non-null topicTitle among its messages, or null if
    // none has one. The !! is covered by the filter just before it.
    val topics = state.messages.filter { it.topicId != null }.groupBy { it.topicId!! }
        .map { (id, ms) -> TopicGroup(id, ms.firstNotNullOfOrNull { it.topicTitle }, ms) }
    // count is the number of list items that will be rendered. In topic mode it is the loose
    // messages plus one per topic; otherwise it is every message. Streaming adds one more.
    // Example: 3 loose messages and 5 messages in 2 topics, while streaming, give 3 + 2 + 1 = 6 in
    // topic mode, or 8 + 1 = 9 in chat mode.
    val count = (if (topicMode) loose.size + topics.size else state.messages.size) + (if (state.isStreaming) 1 else 0)
    // 新消息或流式文字到来时滚到底。
    LaunchedEffect(count, state.messages.size, state.streamingText.length) {
        // Jumps to the last item with a large offset so the end of a tall last item is visible.
        // The keys include the streaming text length, so growing streamed text scrolls again even
        // when count stays the same. Nothing happens when the list is empty.
        if (count > 0) listState.scrollToItem(count - 1, 100_000)
    }
    val messagesError = state.messagesError
    Box(modifier = modifier.fillMaxWidth()) {
        // Loading takes precedence over an error, and an error takes precedence over showing
        // messages.
        when {
            state.loadingMessages -> Hint("加载中…")
            messagesError != null -> Hint(messagesError)
            topicMode -> LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                // Each loose-message key is the message's index in the full state.messages list,
                // found by identity, with the prefix msg_.
                items(
                    count = loose.size,
                    key = messageKeyOf({ m: ConversationMessage -> "msg_" + state.messages.indexOfFirst { it === m } }, loose),
                    contentType = messageContentTypeOf(nullContentType, loose),
                ) { idx -> MessageItem(loose, state, idx) }
                items(
                    count = topics.size,
                    key = keyOf(TopicKeyMapper, topics),
                    contentType = contentTypeOf(nullTopicContentType, topics),
                ) { idx -> TopicItem(topics, state, idx) }
                // The streaming item comes last under a fixed key, which matches the extra one
                // counted for streaming.
                if (state.isStreaming) item(key = "streaming") { StreamingItem(state) }
            }
            else -> LazyColumn(modifier = Modifier.fillMaxSize(), state = listState, content = MessageListContent(state))
        }
    }
}

// ── 输入栏 ──

@Composable
private fun InputBar(vm: AuthViewModel, state: AuthUiState) {
    val dx = DxTheme.colors
    val context = LocalContext.current
    // 草稿在本地即时编辑并同步写回 VM（听写接在已输入的文字之后）；VM 草稿变化（听写、发送后清空）再取回。
    val draftState = remember { mutableStateOf(state.draft) }
    // Re-runs whenever state.draft changes and reads vm.state directly, so the local field picks
    // up the view model's current draft, for example after dictation adds text or a send clears
    // it.
    LaunchedEffect(state.draft) { draftState.value = vm.state.value.draft }
    val onDraftChange = DraftChangeHandler(draftState)
    // 系统选择器：图片上传，其余文件抽取文本。
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val resolver = context.contentResolver
            // The display name comes from the DISPLAY_NAME column of the first cursor row. A query
            // exception, a null or empty cursor, or a null value falls back to the URI's last path
            // segment, and then to 附件.
            val name = runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }.getOrNull() ?: uri.lastPathSegment ?: "附件"
            // Routing depends on the resolved MIME type, whichever icon launched the picker. Only
            // types starting with image/ go to addImage; any other type, or a null type, goes to
            // addFile.
            if (resolver.getType(uri)?.startsWith("image/") == true) vm.addImage(uri, name) else vm.addFile(uri, name)
        }
    }
    // 游客不需选模型；登录用户需选中模型或工作组。
    val hasSel = state.isGuest || !state.selectedModelId.isNullOrBlank() || !state.selectedWorkgroupId.isNullOrBlank()
    Column(modifier = Modifier.fillMaxWidth().background(dx.bgPanel).padding(horizontal = 8.dp, vertical = 6.dp)) {
        // The pending strip appears only when there is at least one image or file attachment;
        // images are listed before files.
        if (state.attachments.isNotEmpty() || state.fileAttachments.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                state.attachments.forEach { a -> PendingImage(a) { vm.removeAttachment(a.id) } }
                state.fileAttachments.forEach { f -> PendingFile(f) { vm.removeFileAttachment(f.id) } }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The image icon and the paperclip icon launch the same picker and differ only in the
            // MIME filter they pass.
            DxIcon(
                d = DxIcons.IMAGE, size = 20.dp, tint = dx.textMuted, circles = DxIcons.IMAGE_CIRCLES,
                modifier = Modifier.clickable { picker.launch("image/*") },
            )
            DxIcon(d = DxIcons.PAPERCLIP, size = 20.dp, tint = dx.textMuted, modifier = Modifier.clickable { picker.launch("*/*") })
            // 语音模式开关：开着时显示键盘（点回打字），关着时显示麦克风。
            DxIcon(
                d = if (state.voiceMode) DxIcons.KEYBOARD else DxIcons.MIC,
                size = 20.dp,
                tint = if (state.voiceMode) dx.accent else dx.textMuted,
                circles = if (state.voiceMode) DxIcons.KEYBOARD_CIRCLES else emptyList(),
                modifier = Modifier.clickable { vm.setVoiceMode(!state.voiceMode) },
            )
            // The bordered input box takes the width left over in the row.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .border(1.dp, dx.border, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                // The placeholder is drawn beneath the field only while the local draft is empty.
                if (draftState.value.isEmpty()) PlaceholderLabel(dx)()
                // Each edit goes to onDraftChange first and then to vm.setDraft. The keyboard
                // shows a Done action wired to SendOnDoneAction, and the field grows to at most
                // five lines.
                BasicTextField(
                    value = draftState.value,
                    onValueChange = { onDraftChange(it); vm.setDraft(it) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = dx.textStrong, fontSize = DxMobile.dxMobileFont),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = SendOnDoneAction(state, vm, draftState)),
                    maxLines = 5,
                )
            }
            // The dictation mic is present only in voice mode. It turns red while listening.
            if (state.voiceMode) {
                // 麦克风：点一下开始听写，听写中再点取消。
                DxIcon(
                    d = DxIcons.MIC, size = 22.dp, tint = if (state.isListening) dx.danger else dx.link,
                    modifier = Modifier.clickable { if (state.isListening) vm.stopListening() else StartListeningAction(vm)() },
                )
            }
            // While a reply streams, the send button is replaced by a stop button. The send label
            // receives hasSel and the draft.
            if (state.isStreaming) {
                TextButton(onClick = StopStreamingAction(vm)) { StopButtonLabel(dx)(this) }
            } else {
                TextButton(onClick = SendClickAction(state, vm, draftState)) { SendButtonLabel(hasSel, dx, draftState)(this) }
            }
        }
    }
}

/** 待发图片：缩略图 + 移除；下方显示上传中或错误。 */
@Composable
private fun PendingImage(a: DxAttachment, onRemove: () -> Unit) {
    val dx = DxTheme.colors
    val context = LocalContext.current
    // The bitmap starts as null and loads on the IO dispatcher. It is keyed on localUri, so a new
    // local URI reloads it. A null result leaves only the placeholder background.
    val bitmap by produceState<ImageBitmap?>(null, a.localUri) {
        value = withContext(Dispatchers.IO) { loadAttachmentBitmap(context, a) }
    }
    Column(modifier = Modifier.width(64.dp)) {
        // The remove icon sits over the thumbnail's top-right corner on its own small background.
        Box(modifier = Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)).background(dx.bgHover)) {
            bitmap?.let { Image(bitmap = it, contentDescription = a.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            DxIcon(
                d = DxIcons.CLOSE, size = 16.dp, tint = dx.textStrong,
                modifier = Modifier.align(Alignment.TopEnd).background(dx.bgPanel, RoundedCornerShape(8.dp)).clickable(onClick = onRemove),
            )
        }
        // Status line under the thumbnail; PendingStatus decides which text, if any, appears.
        PendingStatus(a.error, a.uploading, "上传中…")
    }
}

/** 待发文件：文件名 + 移除；下方显示解析中或错误。 */
@Composable
private fun PendingFile(f: DxFileAttachment, onRemove: () -> Unit) {
    val dx = DxTheme.colors
    Row(
        modifier = Modifier.border(1.dp, dx.border, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        DxIcon(d = DxIcons.PAPERCLIP, size = 16.dp, tint = dx.textMuted)
        // The file name and status are capped at 140dp wide and ellipsize.
        Column(modifier = Modifier.widthIn(max = 140.dp)) {
            Text(f.name, style = TextStyle(color = dx.text, fontSize = 12.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            PendingStatus(f.error, f.parsing, "解析中…")
        }
        DxIcon(d = DxIcons.CLOSE, size = 16.dp, tint = dx.textMuted, modifier = Modifier.clickable(onClick = onRemove))
    }
}

@Composable
private fun PendingStatus(error: String?, busy: Boolean, busyText: String) {
    val dx = DxTheme.colors
    // An error always wins over the busy text. With no error and busy false, the function returns
    // before emitting anything, so no empty line takes up space. Example: error null with busy
    // true shows busyText in the muted colour; a non-null error shows in the danger colour even
    // while busy.
    val text = error ?: if (busy) busyText else return
    Text(
        text,
        style = TextStyle(color = if (error != null) dx.danger else dx.textMuted, fontSize = 11.sp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// ── 小件 ──

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    val dx = DxTheme.colors
    // Selection changes the border, background and text colour together. Padding comes after
    // clickable, so the whole padded chip is the touch target.
    Text(
        label,
        modifier = Modifier
            .border(1.dp, if (selected) dx.accent else dx.border, RoundedCornerShape(6.dp))
            .background(if (selected) dx.bgFrame else dx.bgPanel, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        style = TextStyle(color = if (selected) dx.accent else dx.textDim, fontSize = 13.sp),
        maxLines = 1,
    )
}

@Composable
private fun NoticeBar(text: String, onClose: () -> Unit, action: String? = null, onAction: () -> Unit = {}) {
    val dx = DxTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().background(dx.dangerBg).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The message takes whatever width the optional action and the close icon leave. The
        // action text appears only when action is non-null, and onAction does nothing by default.
        Text(text, modifier = Modifier.weight(1f), style = TextStyle(color = dx.dangerText, fontSize = 12.sp))
        if (action != null) {
            Text(action, modifier = Modifier.clickable(onClick = onAction), style = TextStyle(color = dx.link, fontSize = 12.sp))
        }
        DxIcon(d = DxIcons.CLOSE, size = 14.dp, tint = dx.dangerText, modifier = Modifier.clickable(onClick = onClose))
    }
}

@Composable
private fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(top = 6.dp, bottom = 2.dp),
        style = TextStyle(color = DxTheme.colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium),
    )
}

@Composable
private fun Hint(text: String) {
    Text(text, modifier = Modifier.padding(12.dp), style = TextStyle(color = DxTheme.colors.textMuted, fontSize = DxMobile.dxMobileFont))
}
