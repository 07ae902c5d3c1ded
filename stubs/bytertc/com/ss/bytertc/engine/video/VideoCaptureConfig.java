/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.video;

public class VideoCaptureConfig {
  public final int width;
  public final int height;
  public final int frameRate;

  public VideoCaptureConfig(int width, int height, int frameRate) {
    this.width = width;
    this.height = height;
    this.frameRate = frameRate;
  }
}
