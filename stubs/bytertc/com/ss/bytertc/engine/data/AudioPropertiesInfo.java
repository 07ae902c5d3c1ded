/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.data;

public class AudioPropertiesInfo {
  public int linearVolume;
  public int nonlinearVolume;

  public AudioPropertiesInfo(int linearVolume, int nonlinearVolume) {
    this.linearVolume = linearVolume;
    this.nonlinearVolume = nonlinearVolume;
  }
}
