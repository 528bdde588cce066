package cn.cytatec.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.file.CloudWsInit
import cn.cytatec.app.core.file.CloudWsList
import cn.cytatec.app.core.net.dxJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class AuthViewModel(app: Application) : AndroidViewModel(app) {

    private val session = AuthSession(app)

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /** 云空间刷新：保留旧文件树，只清掉已加载标记后重拉根目录。
     *  会话就绪且非游客才执行，已有"刷新中"就跳过。 */
    fun refreshCloud() {
        // Guests and unauthenticated sessions never reach the cloud endpoints; the call is
        // silently ignored.
        if (!session.isAuthenticated || session.isGuest) return
        // The flag is raised inside loadCloudRoot before its first suspension, so a second tap
        // while loading returns here.
        if (_state.value.cloudLoadingRoot) return
        viewModelScope.launch {
            _state.update { it.copy(cloudLoaded = false) }
            loadCloudRoot()
        }
    }

    /** 加载云空间根目录：先 /cloud-ws/init 拿根路径，再 /cloud-ws/list 列根目录。 */
    private suspend fun loadCloudRoot() {
        _state.update { it.copy(cloudLoadingRoot = true, cloudError = null) }
        try {
            // 已有 cloudRoot 就跳过 init，直接列旧根；否则先 init 拿根路径。
            var rootPath = _state.value.cloudRoot
            if (rootPath.isBlank()) {
                val api = session.api
                val initResult = api.request("GET", "${AppConfig.apiBase}/cloud-ws/init")
                api.requireOk(initResult)
                val initJson = dxJson.parseToJsonElement(initResult.body).jsonObject
                // 响应体可能把内容包在 data 里，没有就用整个对象。
                val initData = initJson["data"] as? JsonObject ?: initJson
                val init: CloudWsInit = dxJson.decodeFromJsonElement(CloudWsInit.serializer(), initData)
                // This return sits inside try, so the catch block does not overwrite this more
                // specific error.
                if (!init.ok || init.path.isBlank()) {
                    _state.update {
                        it.copy(cloudLoadingRoot = false, cloudError = "云空间没打开：初始化未返回根目录")
                    }
                    return
                }
                rootPath = init.path
            }
            val client = session.api
            val listResult = client.request("GET", "${AppConfig.apiBase}/cloud-ws/list?path=" + enc(rootPath))
            client.requireOk(listResult)
            val listJson = dxJson.parseToJsonElement(listResult.body).jsonObject
            val listData = listJson["data"] as? JsonObject ?: listJson
            val listing: CloudWsList = dxJson.decodeFromJsonElement(CloudWsList.serializer(), listData)
            // Map and set plus replace or add only the root entry; cached listings of
            // subdirectories stay untouched.
            _state.update {
                it.copy(
                    cloudRoot = rootPath,
                    cloudChildren = it.cloudChildren + (rootPath to listing.items),
                    cloudExpanded = it.cloudExpanded + rootPath,
                    cloudLoadingRoot = false,
                    cloudLoaded = true,
                    cloudError = null,
                )
            }
        } catch (e: Exception) {
            // On failure the previous root, tree and expansion stay as they were, and cloudLoaded
            // stays false.
            _state.update {
                it.copy(
                    cloudLoadingRoot = false,
                    cloudError = "云工作区名录没拉到：${e.message ?: "网络异常"}",
                )
            }
        }
    }

    /** 展开 / 折叠一个目录节点；展开时既未拉过子表、也不在加载中才发请求，否则只反转展开态。 */
    fun toggleDir(path: String) {
        val s = _state.value
        // Collapsing keeps the cached children, so expanding again shows them without a request.
        if (path in s.cloudExpanded) {
            _state.update { it.copy(cloudExpanded = it.cloudExpanded - path) }
            return
        }
        if (path in s.cloudChildren || path in s.cloudLoadingDirs) {
            // 已拉过（或正拉）直接展开；loading 态就不重复发请求。
            _state.update { it.copy(cloudExpanded = it.cloudExpanded + path) }
            return
        }
        // Marking the path as loading before launching makes a collapse and re-expand during the
        // request reuse it instead of sending another.
        _state.update {
            it.copy(
                cloudExpanded = it.cloudExpanded + path,
                cloudLoadingDirs = it.cloudLoadingDirs + path,
            )
        }
        viewModelScope.launch {
            try {
                val client = session.api
                val result = client.request("GET", "${AppConfig.apiBase}/cloud-ws/list?path=" + enc(path))
                client.requireOk(result)
                val json = dxJson.parseToJsonElement(result.body).jsonObject
                val data = json["data"] as? JsonObject ?: json
                val listing: CloudWsList = dxJson.decodeFromJsonElement(CloudWsList.serializer(), data)
                _state.update {
                    it.copy(
                        cloudChildren = it.cloudChildren + (path to listing.items),
                        cloudLoadingDirs = it.cloudLoadingDirs - path,
                    )
                }
            } catch (e: Exception) {
                // Dropping the path from both sets lets the next expand retry. cloudError is
                // shared with the root load.
                _state.update {
                    it.copy(
                        cloudExpanded = it.cloudExpanded - path,
                        cloudLoadingDirs = it.cloudLoadingDirs - path,
                        cloudError = "该目录读失败：${e.message ?: "网络异常"}",
                    )
                }
            }
        }
    }

}
