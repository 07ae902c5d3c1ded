/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine;

public class UserInfo {
  public final String uid;
  public final String metaData;

  public UserInfo(String uid, String metaData) {
    this.uid = uid;
    this.metaData = metaData;
  }
}
