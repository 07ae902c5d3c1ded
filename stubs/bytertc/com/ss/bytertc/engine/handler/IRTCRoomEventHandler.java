/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.data.StreamInfo;
import java.nio.ByteBuffer;

/**
 * The stub room calls only onRoomStateChanged, from joinRoom; a test must invoke the rest, which
 * the SDK raises itself.
 */
public abstract class IRTCRoomEventHandler {
  public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {}

  public void onUserLeave(String uid, int reason) {}

  public void onUserPublishStreamVideo(String streamId, StreamInfo info, boolean isPublish) {}

  public void onUserPublishStreamAudio(String streamId, StreamInfo info, boolean isPublish) {}

  public void onUserBinaryMessageReceived(String uid, ByteBuffer message) {}

  public void onRoomBinaryMessageReceived(String uid, ByteBuffer message) {}
}
