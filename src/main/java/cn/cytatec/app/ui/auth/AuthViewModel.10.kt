package cn.cytatec.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.config.ModelPoolStore
import cn.cytatec.app.core.conversation.CustomModelListResponse
import cn.cytatec.app.core.conversation.ModelItem
import cn.cytatec.app.core.conversation.ModelListResponse
import cn.cytatec.app.core.conversation.collapseDuplicateModelRows
import cn.cytatec.app.core.net.ApiException
import cn.cytatec.app.core.net.dxJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    val session = AuthSession(application)

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    fun loadModels() {
        // Does nothing, and leaves the state untouched, when there is no authenticated session.
        if (!session.isAuthenticated()) return
        // Skips the call while a load is already marked as running.
        if (_state.value.loadingModels) return

        viewModelScope.launch {
            _state.update { it.copy(loadingModels = true, error = null) }
            try {
                val response = session.api.request("GET", AppConfig.v1Api + "/user/models")
                session.api.requireOk(response)
                val root = dxJson.parseToJsonElement(response.body).jsonObject
                // The payload may arrive wrapped in "data" or bare at the root, so both shapes are
                // accepted.
                val data = (root["data"] as? JsonObject) ?: root
                val modelsResponse = dxJson.decodeFromJsonElement(ModelListResponse.serializer(), data)

                // 去重
                val deduplicated = modelsResponse.models.collapseDuplicateModelRows()

                // 首次 seed 时默认全部勾选
                val ctx = getApplication<Application>()
                // Seeding must run before the pool ids are read below, so on the first load every
                // fetched model already counts as pooled.
                ModelPoolStore.seedModelsOnce(ctx, deduplicated.map { it.model_id })

                _state.update { current ->
                    val poolIds = ModelPoolStore.modelIds(ctx)
                    // 选中模型只在已入池的模型中保留或默认选取
                    val pooled = deduplicated.filter { it.model_id in poolIds }
                    // The current model stays selected only while it is still in the pool.
                    // Otherwise the first pooled model is chosen, but only when no workgroup is
                    // selected, since a model and a workgroup are never selected together. An
                    // empty pool leaves it null.
                    current.copy(
                        loadingModels = false,
                        models = deduplicated,
                        poolModelIds = poolIds,
                        selectedModelId = current.selectedModelId?.takeIf { id -> pooled.any { it.model_id == id } }
                            ?: if (current.selectedWorkgroupId.isNullOrBlank()) pooled.firstOrNull()?.model_id else null,
                    )
                }

                // 游客态跳过自定义模型
                if (session.isGuest()) return@launch

                // 辅助通道：失败吞掉，不阻塞主流程
                try {
                    // loadingModels is already false here, so this request runs after the main
                    // list is shown.
                    val customResp = session.api.request(
                        "GET",
                        AppConfig.v1Api + "/user/custom-models/enabled",
                    )
                    session.api.requireOk(customResp)
                    val customRoot = dxJson.parseToJsonElement(customResp.body).jsonObject
                    val customData = (customRoot["data"] as? JsonObject) ?: customRoot
                    val customResponse = dxJson.decodeFromJsonElement(CustomModelListResponse.serializer(), customData)

                    // The custom id fills both model_id and model_uuid. A null or blank provider
                    // becomes "custom".
                    val customItems = customResponse.models.map { custom ->
                        ModelItem(
                            model_id = custom.id,
                            model_uuid = custom.id,
                            display_name = custom.name,
                            provider = custom.provider?.takeIf { it.isNotBlank() } ?: "custom",
                            lifecycle_category = "自定义模型",
                        )
                    }

                    _state.update {
                        it.copy(
                            customModels = customItems,
                        )
                    }
                } catch (_: Exception) {
                    // 自定义模型加载失败不阻塞
                    _state.update { it.copy(customModels = emptyList()) }
                }
            } catch (e: ApiException) {
                // API errors show their message as is. Other failures get a prefix, with "网络异常"
                // when the message is null.
                _state.update { it.copy(loadingModels = false, error = e.message) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loadingModels = false,
                        error = "模型列表加载失败：${e.message ?: "网络异常"}",
                    )
                }
            }
        }
    }

    /**
     * Choosing a model clears any workgroup selection.
     */
    fun selectModel(modelId: String) {
        _state.update {
            it.copy(
                selectedModelId = modelId,
                selectedWorkgroupId = null,
                selectedWorkgroupLabel = null,
            )
        }
    }

    /**
     * Choosing a workgroup clears the model selection.
     */
    fun selectWorkgroup(id: String, label: String) {
        _state.update {
            it.copy(
                selectedModelId = null,
                selectedWorkgroupId = id,
                selectedWorkgroupLabel = label,
            )
        }
    }

    /** 切换模型入池/移出。 */
    fun toggleModelPool(modelId: String) {
        val ctx = getApplication<Application>()
        // State takes the set returned by the store, so it matches what is persisted.
        val newSet = ModelPoolStore.toggleModel(ctx, modelId)
        _state.update { it.copy(poolModelIds = newSet) }
    }

    /** 切换工作群入池/移出。 */
    fun toggleWgPool(wgId: String) {
        val ctx = getApplication<Application>()
        val newSet = ModelPoolStore.toggleWg(ctx, wgId)
        _state.update { it.copy(poolWgIds = newSet) }
    }

    /** 确保工作群列表已加载。 */
    fun ensureWorkgroupsLoaded() {
        // An empty list triggers a reload on every call.
        if (_state.value.meetingWorkgroups.isEmpty()) {
            loadWorkgroups()
        }
    }

    fun setSendError(msg: String) {
        _state.update { it.copy(sendError = msg) }
    }

    fun clearSendError() {
        _state.update { it.copy(sendError = null) }
    }
}
