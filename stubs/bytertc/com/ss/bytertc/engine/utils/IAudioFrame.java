/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.utils;

import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioSampleRate;
import java.nio.ByteBuffer;

public interface IAudioFrame {
  ByteBuffer getDataBuffer();

  int data_size();

  AudioSampleRate sample_rate();

  AudioChannel channel();
}
