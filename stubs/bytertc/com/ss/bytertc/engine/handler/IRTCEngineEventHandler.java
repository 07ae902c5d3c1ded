/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo;
import com.ss.bytertc.engine.data.RemoteAudioPropertiesInfo;
import com.ss.bytertc.engine.data.StreamInfo;
import com.ss.bytertc.engine.data.VideoFrameInfo;

/**
 * The stub engine never calls any of these, so a test must invoke them itself, unlike the SDK.
 */
public abstract class IRTCEngineEventHandler {
  public void onError(int err) {}

  public void onFirstRemoteAudioFrame(String streamId, StreamInfo info) {}

  public void onFirstRemoteVideoFrameRendered(String streamId, StreamInfo info, VideoFrameInfo frameInfo) {}

  public void onLocalAudioPropertiesReport(LocalAudioPropertiesInfo[] audioPropertiesInfos) {}

  public void onRemoteAudioPropertiesReport(RemoteAudioPropertiesInfo[] audioPropertiesInfos, int totalRemoteVolume) {}
}
