/*
 * Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves.
 * The engine keeps what it is told; a test may set the results of the capture starts.
 */
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.data.AudioFrameCallbackMethod;
import com.ss.bytertc.engine.data.AudioProcessorMethod;
import com.ss.bytertc.engine.data.AudioPropertiesConfig;
import com.ss.bytertc.engine.data.AudioRoute;
import com.ss.bytertc.engine.data.CameraId;
import com.ss.bytertc.engine.data.EngineConfig;
import com.ss.bytertc.engine.data.MirrorType;
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler;
import com.ss.bytertc.engine.type.AudioScenarioType;
import com.ss.bytertc.engine.video.VideoCaptureConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTCEngine {
  private static RTCEngine current;
  public static int startAudioCaptureResult = 0;
  public static int startVideoCaptureResult = 0;

  public final EngineConfig config;
  public final IRTCEngineEventHandler handler;
  public RTCRoom room;
  public AudioScenarioType audioScenario;
  public AudioRoute defaultAudioRoute;
  public AudioPropertiesConfig audioPropertiesConfig;
  public VideoCaptureConfig videoCaptureConfig;
  public MirrorType mirrorType;
  public CameraId camera = CameraId.CAMERA_ID_FRONT;
  public boolean audioCapture;
  public boolean videoCapture;
  public boolean audioCaptureMuted;
  public VideoCanvas localCanvas;
  public final Map<String, VideoCanvas> remoteCanvases = new HashMap<>();
  public final Map<String, Integer> playbackVolumes = new HashMap<>();
  public final List<String> keyFrameRequests = new ArrayList<>();
  public IAudioFrameObserver audioFrameObserver;
  public IAudioFrameProcessor audioProcessor;
  public final Map<AudioFrameCallbackMethod, AudioFormat> frameCallbacks = new HashMap<>();
  public final Map<AudioProcessorMethod, AudioFormat> processors = new HashMap<>();

  private RTCEngine(EngineConfig config, IRTCEngineEventHandler handler) {
    this.config = config;
    this.handler = handler;
  }

  /**
   * Unlike the SDK, no native engine is created here; the given config and handler are only
   * stored.
   */
  public static RTCEngine createRTCEngine(EngineConfig config, IRTCEngineEventHandler handler) {
    if (current == null) current = new RTCEngine(config, handler);
    return current;
  }

  /**
   * This only drops the kept instance, while the SDK also releases its native engine.
   */
  public static void destroyRTCEngine() {
    current = null;
  }

  /** The engine that createRTCEngine made and destroyRTCEngine has not dropped, or null. */
  public static RTCEngine current() {
    return current;
  }

  public RTCRoom createRTCRoom(String roomId) {
    room = new RTCRoom(roomId);
    return room;
  }

  public int setAudioScenario(AudioScenarioType scenario) {
    audioScenario = scenario;
    return 0;
  }

  public int setDefaultAudioRoute(AudioRoute route) {
    defaultAudioRoute = route;
    return 0;
  }

  public int enableAudioPropertiesReport(AudioPropertiesConfig config) {
    audioPropertiesConfig = config;
    return 0;
  }

  public int setVideoCaptureConfig(VideoCaptureConfig config) {
    videoCaptureConfig = config;
    return 0;
  }

  public int setLocalVideoMirrorType(MirrorType type) {
    mirrorType = type;
    return 0;
  }

  public int switchCamera(CameraId cameraId) {
    camera = cameraId;
    return 0;
  }

  /**
   * No microphone is opened, unlike the SDK; only the audioCapture flag changes, and it turns true
   * only when startAudioCaptureResult is 0.
   */
  public int startAudioCapture() {
    audioCapture = startAudioCaptureResult == 0;
    return startAudioCaptureResult;
  }

  public int stopAudioCapture() {
    audioCapture = false;
    return 0;
  }

  public int muteAudioCapture(boolean mute) {
    audioCaptureMuted = mute;
    return 0;
  }

  /**
   * No camera is opened, unlike the SDK; videoCapture turns true only when startVideoCaptureResult
   * is 0.
   */
  public int startVideoCapture() {
    videoCapture = startVideoCaptureResult == 0;
    return startVideoCaptureResult;
  }

  public int stopVideoCapture() {
    videoCapture = false;
    return 0;
  }

  /**
   * Unlike the SDK, nothing is ever drawn into a canvas's view here; canvases are only kept.
   */
  public int setLocalVideoCanvas(VideoCanvas canvas) {
    localCanvas = canvas;
    return 0;
  }

  public int setRemoteVideoCanvas(String streamId, VideoCanvas canvas) {
    if (canvas == null) remoteCanvases.remove(streamId);
    else remoteCanvases.put(streamId, canvas);
    return 0;
  }

  public int requestRemoteVideoKeyFrame(String streamId) {
    keyFrameRequests.add(streamId);
    return 0;
  }

  public int setRemoteAudioPlaybackVolume(String streamId, int volume) {
    playbackVolumes.put(streamId, volume);
    return 0;
  }

  /**
   * Unlike the SDK, the stub never hands audio frames to a registered observer or processor; it
   * only records them and the enabled formats.
   */
  public int registerAudioFrameObserver(IAudioFrameObserver observer) {
    audioFrameObserver = observer;
    return 0;
  }

  public int enableAudioFrameCallback(AudioFrameCallbackMethod method, AudioFormat format) {
    frameCallbacks.put(method, format);
    return 0;
  }

  public int disableAudioFrameCallback(AudioFrameCallbackMethod method) {
    frameCallbacks.remove(method);
    return 0;
  }

  public int registerAudioProcessor(IAudioFrameProcessor processor) {
    audioProcessor = processor;
    return 0;
  }

  public int enableAudioProcessor(AudioProcessorMethod method, AudioFormat format) {
    processors.put(method, format);
    return 0;
  }

  public int disableAudioProcessor(AudioProcessorMethod method) {
    processors.remove(method);
    return 0;
  }
}
