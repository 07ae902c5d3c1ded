/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.utils;

import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioSampleRate;
import java.nio.ByteBuffer;

/** A frame of 16-bit little-endian PCM as the engine hands it to observers and processors. */
public class AudioFrame implements IAudioFrame {
  private final ByteBuffer buffer;
  private final AudioSampleRate rate;
  private final AudioChannel channel;

  public AudioFrame(ByteBuffer buffer, AudioSampleRate rate, AudioChannel channel) {
    this.buffer = buffer;
    this.rate = rate;
    this.channel = channel;
  }

  @Override
  public ByteBuffer getDataBuffer() {
    return buffer;
  }

  @Override
  public int data_size() {
    return buffer.remaining();
  }

  @Override
  public AudioSampleRate sample_rate() {
    return rate;
  }

  @Override
  public AudioChannel channel() {
    return channel;
  }
}
