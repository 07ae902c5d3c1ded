/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.data;

public enum AudioChannel {
  AUDIO_CHANNEL_MONO(1),
  AUDIO_CHANNEL_STEREO(2);

  private final int value;

  AudioChannel(int value) {
    this.value = value;
  }

  public int value() {
    return value;
  }
}
