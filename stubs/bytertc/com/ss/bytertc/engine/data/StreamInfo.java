/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.data;

public class StreamInfo {
  public String userId;
  public boolean isScreen;

  public StreamInfo(String userId, boolean isScreen) {
    this.userId = userId;
    this.isScreen = isScreen;
  }
}
