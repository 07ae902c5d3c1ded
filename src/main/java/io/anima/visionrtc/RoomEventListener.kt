/*
 * Forwards room callbacks to the module. Room state changes, stream publish changes and user
 * departures are posted to module.main as tasks. Binary messages, from one user or the whole room,
 * are passed straight to module.binary.
 */
package io.anima.visionrtc

import com.ss.bytertc.engine.data.StreamInfo
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler

import java.nio.ByteBuffer

class RoomEventListener(private val module: AnimaVisionRtcModule) : IRTCRoomEventHandler() {
    override fun onRoomStateChanged(roomId: String?, uid: String?, state: Int, extraInfo: String?) {
        module.main.post(RoomStateTask(state, module))
    }

    override fun onUserLeave(uid: String?, reason: Int) {
        // When the bot leaves, RTC_AGENT_LEFT is reported at once, before the posted UserLeaveTask
        // removes its streams.
        if(uid == module.bot) {
            module.sendEvent("onFailure", mapOf("code" to "RTC_AGENT_LEFT"))
        }
        module.main.post(UserLeaveTask(uid, module))
    }

    override fun onUserBinaryMessageReceived(uid: String, message: ByteBuffer) {
        module.binary(uid, message)
    }

    override fun onRoomBinaryMessageReceived(uid: String, message: ByteBuffer) {
        module.binary(uid, message)
    }

    override fun onUserPublishStreamVideo(streamId: String?, streamInfo: StreamInfo?, isPublish: Boolean) {
        module.main.post(VideoPublishTask(streamInfo, streamId, module, isPublish))
    }

    override fun onUserPublishStreamAudio(streamId: String?, streamInfo: StreamInfo?, isPublish: Boolean) {
        module.main.post(AudioPublishTask(streamInfo, module, isPublish, streamId))
    }
}
