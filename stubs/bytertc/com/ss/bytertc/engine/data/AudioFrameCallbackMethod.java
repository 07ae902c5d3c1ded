/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.data;

public enum AudioFrameCallbackMethod {
  AUDIO_FRAME_CALLBACK_REMOTE_USER
}
