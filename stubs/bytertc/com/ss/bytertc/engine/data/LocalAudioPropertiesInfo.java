/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.data;

public class LocalAudioPropertiesInfo {
  public AudioPropertiesInfo audioPropertiesInfo;

  public LocalAudioPropertiesInfo(AudioPropertiesInfo audioPropertiesInfo) {
    this.audioPropertiesInfo = audioPropertiesInfo;
  }
}
