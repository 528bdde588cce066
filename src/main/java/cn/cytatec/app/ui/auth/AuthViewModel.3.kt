package cn.cytatec.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.config.AppPrefs
import cn.cytatec.app.ui.theme.DesignTokens
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val session: AuthSession = Graph.session

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /** If not signed in, provisions a guest token (one retry); then loads models and conversations. */
    fun boot() {
        if (!session.isAuthenticated) {
            // Guards against a second boot() starting another guest provisioning while one is
            // still in flight; the flag is cleared only when the coroutine finishes.
            if (_state.value.guestBusy) return
            // Clears any earlier notice so a stale message does not show during the new attempt.
            _state.update { it.copy(guestBusy = true, kickedMessage = null) }
            viewModelScope.launch {
                // The second call runs only when the first returns null, so at most two attempts
                // are made.
                val tok = session.ensureGuestToken() ?: session.ensureGuestToken()
                _state.update {
                    it.copy(
                        authenticated = tok != null,
                        isGuest = tok != null,
                        guestBusy = false,
                        // Only a guest we tried (and failed) to provision surfaces
                        // a kicked notice; never the signed-in case.
                        kickedMessage = if (tok == null) session.kickedMessage else null,
                    )
                }
                if (tok != null) {
                    loadModels()
                    loadConversations()
                }
            }
            return
        }
        // Already signed in: fetches only lists that are still empty, so repeated boot() calls do
        // not reload.
        if (_state.value.models.isEmpty()) loadModels()
        if (_state.value.conversations.isEmpty()) loadConversations()
    }

    fun openThemeSheet() {
        _state.update { it.copy(showThemeSheet = true) }
    }

    fun closeThemeSheet() {
        _state.update { it.copy(showThemeSheet = false) }
    }

    /**
     * Persist and apply a chosen theme. No-op for an unknown id.
     */
    fun setTheme(themeId: String) {
        // Keeps unknown ids out of preferences and state alike.
        if (!DesignTokens.byId.containsKey(themeId)) return
        AppPrefs.setThemeId(getApplication(), themeId)
        _state.update { it.copy(activeThemeId = themeId) }
    }

    fun setShowLogin(show: Boolean) {
        _state.update { it.copy(showLogin = show) }
    }

    /** Open the account console (re-fetches every time it opens); signed-in non-guest users only. */
    fun openMe() {
        if (!session.isAuthenticated || session.isGuest) return
        _state.update { it.copy(showMe = true) }
        loadMeConsole()
    }

    fun closeMe() {
        _state.update { it.copy(showMe = false) }
    }

}
