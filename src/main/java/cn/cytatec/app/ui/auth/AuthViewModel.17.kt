package cn.cytatec.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.file.CloudWsItem
import cn.cytatec.app.core.file.CloudWsRead
import cn.cytatec.app.core.file.FilePreview
import cn.cytatec.app.core.memory.MemoryTabSpec
import cn.cytatec.app.core.memory.MemoryTaxonomyResponse
import cn.cytatec.app.core.net.dxJson
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    fun openFilePreview(item: CloudWsItem) {
        _state.update {
            it.copy(
                filePreview = FilePreview(name = item.name, path = item.path, loading = true),
            )
        }
        viewModelScope.launch {
            try {
                val api = session.api
                val res = api.request("GET", AppConfig.apiBase + "/cloud-ws/read?path=" + enc(item.path))
                api.requireOk(res)
                val root = dxJson.parseToJsonElement(res.body).jsonObject
                // The payload may come wrapped in a "data" object or as the bare root; both decode
                // the same.
                val data = (root["data"] as? JsonObject) ?: root
                val read = dxJson.decodeFromJsonElement(CloudWsRead.serializer(), data)
                _state.update {
                    // If the preview was closed meanwhile, filePreview is null and the result is
                    // dropped instead of reopening it.
                    it.copy(filePreview = it.filePreview?.copy(loading = false, content = read.content))
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        filePreview = it.filePreview?.copy(loading = false, error = e.message ?: "读取失败"),
                    )
                }
            }
        }
    }

    fun closeFilePreview() {
        _state.update {
            it.copy(
                filePreview = null,
            )
        }
    }

    // 登录后进「记忆」Tab 时确保分类树已加载一次，并选定默认激活 tab。
    // 已经加载过（memoryTabsLoaded=true）就直接用。
    fun ensureMemoryLoaded() {
        // Guests and signed-out users never fetch the taxonomy.
        if (!session.isAuthenticated() || session.isGuest()) return
        val s = _state.value
        if (s.memoryTabsLoaded) {
            // 已加载 → 若没当前激活 tab，选第一个非 overview
            if (s.memorySelectedTab == null) {
                // A null overview counts as a normal tab; only an explicit true is skipped.
                val first = s.memoryTabs.firstOrNull { it.overview != true }?.key
                    ?: s.memoryTabs.firstOrNull()?.key
                selectMemoryTab(first)
            }
            return
        }
        viewModelScope.launch { loadMemoryTaxonomy() }
    }

    // 拉取分类表，写入 tabs 后选定激活 tab（已有选中则沿用）
    private suspend fun loadMemoryTaxonomy() {
        _state.update { it.copy(memoryLoading = true, memoryError = null) }
        try {
            val api = session.api
            val res = api.request("GET", AppConfig.baseUrl + "/v1/api/memory/taxonomy")
            api.requireOk(res)
            val root = dxJson.parseToJsonElement(res.body).jsonObject
            val data = (root["data"] as? JsonObject) ?: root
            val tax = dxJson.decodeFromJsonElement(MemoryTaxonomyResponse.serializer(), data)
            if (tax.tabs.isEmpty()) {
                _state.update {
                    // Leaving memoryTabsLoaded false makes the next ensureMemoryLoaded call fetch
                    // again.
                    it.copy(memoryTabsLoaded = false, memoryLoading = false, memoryError = "分类表为空或形状不符")
                }
                return
            }
            _state.update {
                it.copy(
                    memoryLoading = false,
                    memoryTabs = tax.tabs,
                    memoryTabsLoaded = true,
                )
            }
            // A tab chosen before loading is kept. Otherwise the first non-overview tab is used,
            // then the first tab; first() cannot throw because tabs is non-empty here.
            val firstKey = _state.value.memorySelectedTab
                ?: tax.tabs.firstOrNull { it.overview != true }?.key
                ?: tax.tabs.first().key
            selectMemoryTab(firstKey)
        } catch (e: Exception) {
            // memoryTabsLoaded is left false, so a later ensureMemoryLoaded retries the fetch.
            _state.update {
                it.copy(
                    memoryLoading = false,
                    memoryError = "记忆分类没拉到：${describeMemoryFailure(e.message)}",
                )
            }
        }
    }

    fun selectMemoryTab(key: String?) {
        if (key == null) return
        _state.update { it.copy(memorySelectedTab = key, memoryError = null) }
        // The key is stored even if no tab matches it; items load only for a known tab.
        val spec = _state.value.memoryTabs.firstOrNull { it.key == key } ?: return
        viewModelScope.launch { loadMemoryItems(spec) }
    }

}
