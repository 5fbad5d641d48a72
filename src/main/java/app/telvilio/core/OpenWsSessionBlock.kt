package app.telvilio.core

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Runs [block] on an open WebSocket session. The block gets the incoming frames and a
 * send function that encodes each [WsMsg] as a JSON text frame on the outgoing channel.
 */
class OpenWsSessionBlock(
    private val block: suspend (ReceiveChannel<Frame>, sendMsg: suspend (WsMsg) -> Unit) -> Unit,
) {
    /**
     * Returns only when block returns; each call binds a new sender to this session's outgoing
     * channel.
     */
    suspend operator fun invoke(wsSession: DefaultClientWebSocketSession) {
        block(wsSession.incoming, WsMsgSender(wsSession.outgoing)::invoke)
    }
}
