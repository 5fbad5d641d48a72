/*
 * Drives one socket session: it exposes the sender, resets the backoff, pings, then feeds text
 * frames to LiveHub.onWs.
 */
package app.telvilio.core

import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.ReceiveChannel
import kotlin.jvm.internal.Ref

internal class StartReceiveLoop(
    private val hub: LiveHub,
    private val backoff: Ref.LongRef,
) : suspend (ReceiveChannel<Frame>, suspend (WsMsg) -> Unit) -> Unit {
    override suspend fun invoke(channel: ReceiveChannel<Frame>, sender: suspend (WsMsg) -> Unit) {
        hub.wsSend = sender
        backoff.element = 1_000L
        // Cleared before the ping, so the server's pong starts catchUp for this connection.
        hub.synced = false
        sender(WsMsg("ping"))
        for (frame in channel) if (frame is Frame.Text) hub.onWs(frame.readText())
    }
}
