package app.telvilio.core

import io.ktor.websocket.Frame
import kotlinx.coroutines.channels.SendChannel

// Encodes a WsMsg as JSON and sends it as a text frame.
internal class WsMsgSender(private val out: SendChannel<Frame>) {
    suspend operator fun invoke(msg: WsMsg) {
        // Suspends while the outgoing channel is full; throws once it is closed.
        val encoded = AppJson.json.encodeToString(WsMsg.serializer(), msg)
        out.send(Frame.Text(encoded))
    }
}
