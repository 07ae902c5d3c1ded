/*
 * Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves.
 * The room accepts every token; after a join it reports stateAfterJoin (none when null) to its
 * handler. A test may set the join's result and that state.
 */
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import java.util.HashSet;
import java.util.Set;

public class RTCRoom {
  public static int joinRoomResult = 0;
  public static Integer stateAfterJoin = 0;

  public final String roomId;
  public IRTCRoomEventHandler handler;
  public String token;
  public UserInfo user;
  public RTCRoomConfig config;
  public boolean joined;
  public boolean destroyed;
  public boolean publishingAudio;
  public boolean publishingVideo;
  public final Set<String> subscribedAudio = new HashSet<>();
  public final Set<String> subscribedVideo = new HashSet<>();

  RTCRoom(String roomId) {
    this.roomId = roomId;
  }

  public int setRTCRoomEventHandler(IRTCRoomEventHandler handler) {
    this.handler = handler;
    return 0;
  }

  public int joinRoom(String token, UserInfo user, boolean userVisibility, RTCRoomConfig config) {
    if (joinRoomResult != 0) return joinRoomResult;
    this.token = token;
    this.user = user;
    this.config = config;
    joined = true;
    // Only audio publishing follows the config here; isAutoPublishVideo and both auto-subscribe
    // flags are ignored, which the SDK honours.
    publishingAudio = config.isAutoPublishAudio;
    // The handler hears this synchronously, before joinRoom returns, unlike the SDK's later
    // callback.
    if (stateAfterJoin != null && handler != null) handler.onRoomStateChanged(roomId, user.uid, stateAfterJoin, "{}");
    return 0;
  }

  public int leaveRoom() {
    joined = false;
    publishingAudio = false;
    publishingVideo = false;
    return 0;
  }

  public void destroy() {
    destroyed = true;
  }

  public int publishStreamAudio(boolean publish) {
    publishingAudio = publish;
    return 0;
  }

  public int publishStreamVideo(boolean publish) {
    publishingVideo = publish;
    return 0;
  }

  public int subscribeStreamAudio(String streamId, boolean subscribe) {
    if (subscribe) subscribedAudio.add(streamId);
    else subscribedAudio.remove(streamId);
    return 0;
  }

  public int subscribeStreamVideo(String streamId, boolean subscribe) {
    if (subscribe) subscribedVideo.add(streamId);
    else subscribedVideo.remove(streamId);
    return 0;
  }
}
