/*
 * Sends a silent bug report with an empty issue and ignores any failure, then always refreshes the
 * tunnel.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.data.api.BugRequest
import pro.zenridor.bag.tunnel.ApiTunnelController

private suspend fun reportBlankBug(tunnel: ApiTunnelController) {
    runCatching { tunnel.api.bugReport(BugRequest(issue = "", silent = true)) }
    tunnel.refresh()
}
