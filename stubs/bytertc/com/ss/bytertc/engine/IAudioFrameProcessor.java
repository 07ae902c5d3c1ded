/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.data.StreamInfo;
import com.ss.bytertc.engine.utils.IAudioFrame;

public interface IAudioFrameProcessor {
  int onProcessRecordAudioFrame(IAudioFrame frame);

  int onProcessPlayBackAudioFrame(IAudioFrame frame);

  int onProcessRemoteUserAudioFrame(String roomId, StreamInfo info, IAudioFrame frame);

  int onProcessEarMonitorAudioFrame(IAudioFrame frame);

  int onProcessScreenAudioFrame(IAudioFrame frame);
}
