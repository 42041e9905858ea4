package com.elledor.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Each watcher runs in its own coroutine so a long-lived collect does not block the others.
internal fun TvActivity.startWatchers(scope: CoroutineScope) {
    // Launch order sets no run order between watchers; cancelling the scope stops them all.
    scope.launch { observeVpnState(this@startWatchers) }
    scope.launch { observeServers(this@startWatchers) }
    scope.launch { observeUpdateState(this@startWatchers) }
    scope.launch { updateFlagsOnServers(this@startWatchers) }
    scope.launch { watchImages() }
    scope.launch { watchNotice() }
    scope.launch { watchSyncing() }
    scope.launch { watchScreen() }
    scope.launch { watchPings() }
    scope.launch { watchSnapshot() }
}
