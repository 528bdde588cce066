package cn.cytatec.app.ui.auth

import cn.cytatec.app.core.auth.GuestQuota
import cn.cytatec.app.core.auth.GuestWorkgroup
import cn.cytatec.app.core.conversation.ConversationMessage
import cn.cytatec.app.core.conversation.ConversationSummary
import cn.cytatec.app.core.conversation.MeConsoleData
import cn.cytatec.app.core.conversation.ModelItem
import cn.cytatec.app.core.file.CloudWsItem
import cn.cytatec.app.core.file.FilePreview
import cn.cytatec.app.core.meeting.ActiveSpeaker
import cn.cytatec.app.core.meeting.MeetingMessage
import cn.cytatec.app.core.meeting.MeetingRoleItem
import cn.cytatec.app.core.meeting.MeetingWgOption
import cn.cytatec.app.core.memory.MemoryTabSpec
import cn.cytatec.app.core.memory.TeamMemory
import cn.cytatec.app.ui.theme.DesignTokens

/**
 * UI state for the auth, conversation, meeting, cloud drive and team memory screens.
 */
data class AuthUiState(
    val isAuthenticated: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val displayName: String = "",
    val avatar: String = "",
    // --- 会话 ---
    val conversations: List<ConversationSummary> = emptyList(),
    val loadingConversations: Boolean = false,
    val conversationsError: String? = null,
    /** 当前打开的会话 id；null = 无打开会话 */
    val openConversationId: String? = null,
    /** 打开会话的标题 */
    val openConversationTitle: String? = null,
    val messages: List<ConversationMessage> = emptyList(),
    val loadingMessages: Boolean = false,
    val messagesError: String? = null,
    /** 列表操作返回的错误 */
    val listActionError: String? = null,
    val models: List<ModelItem> = emptyList(),
    /** custom 型模型 */
    val customModels: List<ModelItem> = emptyList(),
    val selectedModelId: String? = null,
    val selectedWorkgroupId: String? = null,
    val selectedWorkgroupLabel: String? = null,
    val loadingModels: Boolean = false,
    val modelsError: String? = null,
    val poolModels: Set<String> = emptySet(),
    val poolWorkgroups: Set<String> = emptySet(),
    val isStreaming: Boolean = false,
    val streamingText: String = "",
    val sendError: String? = null,
    /** 最近一次发送后的同步失败信息 */
    val roundSyncFailed: RoundSyncFailure? = null,
    // --- 聊天模式 + 话题 + 游客体验 ---
    /** 聊天模式，默认 "chat" */
    val chatMode: String = "chat",
    /** 当前话题 id */
    val currentTopicId: String? = null,
    /** 游客体验中 */
    val isGuest: Boolean = false,
    /** 游客动作进行中 */
    val guestBusy: Boolean = false,
    /** 游客 / 登录错误 */
    val guestError: String? = null,
    /** 游客体验中的工作组 */
    val guestWorkgroup: GuestWorkgroup = GuestWorkgroup.FREE,
    /** 游客额度 */
    val guestQuota: GuestQuota? = null,
    /** 主题色板 id */
    val themeId: String = DesignTokens.defaultThemeId,
    /** 是否显示登录卡 */
    val showLogin: Boolean = false,
    // --- 多模态输入 ---
    /** 待发送图片 */
    val attachments: List<DxAttachment> = emptyList(),
    /** 语音输入模式 */
    val voiceMode: Boolean = false,
    /** 正在语音输入 */
    val isListening: Boolean = false,
    /** 输入框草稿 */
    val draft: String = "",
    /** 文件附件 */
    val fileAttachments: List<DxFileAttachment> = emptyList(),
    // --- 「我的」控制台 ---
    val meOpen: Boolean = false,
    /** 主题 sheet 是否打开 */
    val themeSheetOpen: Boolean = false,
    val meLoading: Boolean = false,
    val meError: String? = null,
    val meData: MeConsoleData? = null,
    // --- 多AI会议 ---
    val meetingOpen: Boolean = false,
    val meetingActive: Boolean = false,
    /** 按工作组缓存的会议员工 */
    val meetingConfigs: Map<String, List<MeetingRoleItem>> = emptyMap(),
    /** 发言人队列 */
    val speakerQueue: List<ActiveSpeaker> = emptyList(),
    /** 跑会议用的队列快照 */
    val runningQueue: List<ActiveSpeaker> = emptyList(),
    /** 当前发言人 */
    val activeSpeaker: ActiveSpeaker? = null,
    /** 时间线消息 */
    val meetingMessages: List<MeetingMessage> = emptyList(),
    val meetingFolder: String = "",
    /** 当前轮次 */
    val meetingRound: Int = 1,
    /** 总轮次 */
    val meetingRounds: Int = 1,
    val meetingRunning: Boolean = false,
    /** 正在流式输出的发言人 */
    val meetingStreamingSpeaker: ActiveSpeaker? = null,
    /** 会议可选的工作组 */
    val meetingWorkgroups: List<MeetingWgOption> = emptyList(),
    val loadingWorkgroups: Boolean = false,
    val meetingError: String? = null,
    // --- 云盘 ---
    val cloudRoot: String = "",
    val cloudChildren: Map<String, List<CloudWsItem>> = emptyMap(),
    val cloudExpanded: Set<String> = emptySet(),
    val cloudLoadingDirs: Set<String> = emptySet(),
    val cloudLoadingRoot: Boolean = false,
    val cloudLoaded: Boolean = false,
    val cloudError: String? = null,
    val filePreview: FilePreview? = null,
    // --- 团队记忆 ---
    val memoryTabs: List<MemoryTabSpec> = emptyList(),
    val memorySelectedTab: String? = null,
    val memoryItems: List<TeamMemory> = emptyList(),
    val memoryTabsLoaded: Boolean = false,
    val memoryLoading: Boolean = false,
    val memoryError: String? = null,
    val memoryDetail: TeamMemory? = null,
)
