/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.data;

public class AudioPropertiesConfig {
  public final int interval;
  public final boolean enableSpectrum;
  public final boolean enableVad;

  public AudioPropertiesConfig(int interval, boolean enableSpectrum, boolean enableVad) {
    this.interval = interval;
    this.enableSpectrum = enableSpectrum;
    this.enableVad = enableVad;
  }
}
