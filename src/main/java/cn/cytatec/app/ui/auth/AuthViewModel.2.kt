package cn.cytatec.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cn.cytatec.app.core.meeting.ActiveSpeaker
import cn.cytatec.app.core.meeting.HOST_LABEL
import cn.cytatec.app.core.meeting.MeetingRoleItem
import cn.cytatec.app.core.meeting.generateMeetingFolderName
import cn.cytatec.app.core.meeting.isMeetingActive
import cn.cytatec.app.core.meeting.maxOneRoles
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(AuthUiState())

    private var streamJob: Job? = null
    @Volatile private var meetingAbort: Boolean = false

    // ── Meeting role / speaker management ──

    fun toggleMeetingRoleItem(role: String, item: MeetingRoleItem) {
        // update may rerun this lambda when another write races it, so it only derives a new state
        // from s and has no side effects.
        _state.update { s ->
            val items = s.meetingConfigs[role] ?: emptyList()
            val configs = s.meetingConfigs.toMutableMap()
            if (items.any { it.id == item.id }) {
                val filtered = items.filter { it.id != item.id }
                // An emptied role is removed from the map rather than kept with an empty list.
                if (filtered.isEmpty()) configs.remove(role) else configs[role] = filtered
            } else if (role in maxOneRoles && items.isNotEmpty()) {
                configs[role] = listOf(item)
            } else if (items.none { it.modelId == item.modelId && item.modelId.isNotBlank() }) {
                // Skip adding a second item bound to the same model
                configs[role] = items + item
            }
            var queue = s.speakerQueue
            // Drop queued speakers whose role item is no longer configured, so the queue never
            // points at a removed item.
            queue = queue.filter { qi ->
                configs[qi.role]?.any { it.id == qi.roleItemId } == true
            }
            s.copy(meetingConfigs = configs, speakerQueue = queue)
        }
    }

    private fun removeMeetingItem(roleName: String, itemId: String) {
        _state.update { s ->
            var configs = s.meetingConfigs
            var queue = s.speakerQueue
            val currentItems = configs[roleName] ?: emptyList()
            val filtered = currentItems.filter { it.id != itemId }
            configs = configs.toMutableMap().apply {
                if (filtered.isEmpty()) remove(roleName) else put(roleName, filtered)
            }
            // Only the entry matching both role and item id is dropped; the same id under another
            // role stays queued.
            queue = queue.filter { !(it.roleItemId == itemId && it.role == roleName) }
            s.copy(meetingConfigs = configs, speakerQueue = queue)
        }
    }

    fun toggleSpeakerInQueue(sp: ActiveSpeaker) {
        _state.update { s ->
            val exists = s.speakerQueue.any { it.slotId == sp.slotId }
            // Presence is keyed by slotId, so queuing the same slot again removes it.
            val queue = if (exists) s.speakerQueue.filter { it.slotId != sp.slotId }
                       else s.speakerQueue + sp
            s.copy(speakerQueue = queue)
        }
    }

    fun removeSpeakerFromQueue(slotId: String) {
        _state.update { s ->
            s.copy(speakerQueue = s.speakerQueue.filter { it.slotId != slotId })
        }
    }

    fun clearSpeakerQueue() {
        _state.update { it.copy(speakerQueue = emptyList()) }
    }

    fun setMeetingRounds(n: Int) {
        // Clamped to 1..5, e.g. 0 becomes 1 and 9 becomes 5.
        _state.update { it.copy(meetingRounds = n.coerceIn(1, 5)) }
    }

    fun startMeeting() {
        val s0 = _state.value
        if (!isMeetingActive(s0.meetingConfigs)) {
            _state.update { it.copy(meetingError = "请先为至少一个角色分配模型") }
            return
        }
        // Check host exists
        val hostItems = s0.meetingConfigs[HOST_LABEL] ?: emptyList()
        if (hostItems.isEmpty()) {
            _state.update { it.copy(meetingError = "会议缺少主持人（执笔），请先为主持人分配模型再开始") }
            return
        }
        // Reuse the current folder and round when continuing an active meeting
        val folder = if (s0.meetingActive) s0.meetingFolder.ifBlank { generateMeetingFolderName() }
                     else generateMeetingFolderName()
        val round = if (s0.meetingActive) s0.meetingRound else 1
        _state.update {
            it.copy(
                meetingActive = true,
                meetingFolder = folder,
                meetingRound = round,
                meetingError = null
            )
        }
    }

    /** 停止正在进行的多角色推演队列，保留会话（文件夹与轮次不变）。 */
    fun stopMeetingQueue() {
        // The flag is @Volatile, so other threads see this write.
        meetingAbort = true
        streamJob?.cancel()
        _state.update {
            it.copy(
                isStreaming = false,
                meetingContext = "",
                meetingRecords = emptyList(),
                currentSpeaker = null,
                meetingQueueRunning = false,
                meetingPendingTask = null
            )
        }
    }

    /**
     * Unlike stopMeetingQueue, this also clears the folder, round and speaker queue.
     */
    fun endMeeting() {
        meetingAbort = true
        streamJob?.cancel()
        _state.update {
            it.copy(
                isStreaming = false,
                meetingQueueRunning = false,
                meetingActive = false,
                meetingRecords = emptyList(),
                meetingContext = "",
                currentSpeaker = null,
                meetingFolder = "",
                meetingRound = 1,
                meetingPendingTask = null,
                speakerQueue = emptyList()
            )
        }
    }

}
