/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.data;

public enum AudioProcessorMethod {
  AUDIO_FRAME_PROCESSOR_PLAYBACK
}
