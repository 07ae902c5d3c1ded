/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.data;

public class RemoteAudioPropertiesInfo {
  public StreamInfo streamInfo;
  public AudioPropertiesInfo audioPropertiesInfo;

  public RemoteAudioPropertiesInfo(StreamInfo streamInfo, AudioPropertiesInfo audioPropertiesInfo) {
    this.streamInfo = streamInfo;
    this.audioPropertiesInfo = audioPropertiesInfo;
  }
}
