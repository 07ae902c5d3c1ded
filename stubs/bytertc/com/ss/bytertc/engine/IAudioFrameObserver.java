/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.data.StreamInfo;
import com.ss.bytertc.engine.utils.IAudioFrame;

public interface IAudioFrameObserver {
  void onRecordAudioFrame(IAudioFrame frame);

  void onPlaybackAudioFrame(IAudioFrame frame);

  void onRemoteUserAudioFrame(String streamId, StreamInfo info, IAudioFrame frame);

  void onMixedAudioFrame(IAudioFrame frame);

  void onCaptureMixedAudioFrame(IAudioFrame frame);
}
