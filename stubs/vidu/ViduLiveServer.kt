// Stand-in for the Vidu live-avatar WebSocket service, which cannot be reached here: a server on
// loopback, built on okhttp's mockwebserver, for the example and the tests.
package vidu.live

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject

class ViduLiveServer : AutoCloseable {
  /** Every binary message (the PCM) received, in order. */
  val binary = CopyOnWriteArrayList<ByteString>()
  /** Every text message received, in order. */
  val texts = CopyOnWriteArrayList<JSONObject>()
  /** How many first conn_init messages are answered NOT_READY. */
  @Volatile var notReadyTries = 0
  /** Whether conn_init is answered with an ack that failed. close() drops the connection. */
  @Volatile var failAck = false
  private val server = MockWebServer()
  private val path = Regex("/live/v1/external-lives/[^/]+/stream")

  private val listener = object : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
      val message = JSONObject(text)
      texts += message
      when (message.optInt("type")) {
        1 -> webSocket.send(ack())
        5 -> webSocket.close(1000, "hangup")
      }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
      binary += bytes
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      webSocket.close(code, null)
    }
  }

  init {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) =
        if (request.requestUrl?.encodedPath?.matches(path) == true) MockResponse().withWebSocketUpgrade(listener)
        else MockResponse().setResponseCode(404)
    }
    server.start(InetAddress.getLoopbackAddress(), 0)
  }

  /** The address to give AnimaVisionRtcModule.avatarServer. */
  val address get() = "ws://${server.hostName}:${server.port}"

  /** Texts of the given types, in order. */
  fun texts(vararg types: Int) = texts.filter { it.optInt("type") in types }

  private fun ack(): String {
    val body = JSONObject()
    when {
      notReadyTries > 0 -> body.put("success", false).put("error_code", "NOT_READY").also { notReadyTries -= 1 }
      failAck -> body.put("success", false).put("error_code", "INVALID_SECRET")
      else -> body.put("success", true)
    }
    return JSONObject().put("type", 2).put("payload", JSONObject().put("conn_init_ack", body)).toString()
  }

  override fun close() = server.shutdown()
}
