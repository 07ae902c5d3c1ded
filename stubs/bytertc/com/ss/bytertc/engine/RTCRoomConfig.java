/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.type.ChannelProfile;

/**
 * Carries a room's channel profile, stream id and four final auto publish/subscribe flags.
 */
public class RTCRoomConfig {
  public final ChannelProfile profile;
  public final String streamId;
  public final boolean isAutoPublishAudio;
  public final boolean isAutoPublishVideo;
  public final boolean isAutoSubscribeAudio;
  public final boolean isAutoSubscribeVideo;

  public RTCRoomConfig(ChannelProfile profile, String streamId, boolean isAutoPublishAudio, boolean isAutoPublishVideo,
      boolean isAutoSubscribeAudio, boolean isAutoSubscribeVideo) {
    this.profile = profile;
    this.streamId = streamId;
    this.isAutoPublishAudio = isAutoPublishAudio;
    this.isAutoPublishVideo = isAutoPublishVideo;
    this.isAutoSubscribeAudio = isAutoSubscribeAudio;
    this.isAutoSubscribeVideo = isAutoSubscribeVideo;
  }
}
