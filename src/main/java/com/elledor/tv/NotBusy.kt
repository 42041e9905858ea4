/*
 * Reports true when the given session controller state is not busy.
 */
package com.elledor.tv

import com.elledor.app.vpn.VpnSessionController

internal suspend fun notBusy(state: VpnSessionController.State) = !state.busy
