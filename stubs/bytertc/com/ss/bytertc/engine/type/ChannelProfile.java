/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.type;

public enum ChannelProfile {
  CHANNEL_PROFILE_CHAT_ROOM
}
