/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.data;

public class AudioFormat {
  public final AudioSampleRate sampleRate;
  public final AudioChannel channel;
  public final int samplesPerCall;

  public AudioFormat(AudioSampleRate sampleRate, AudioChannel channel, int samplesPerCall) {
    this.sampleRate = sampleRate;
    this.channel = channel;
    this.samplesPerCall = samplesPerCall;
  }
}
