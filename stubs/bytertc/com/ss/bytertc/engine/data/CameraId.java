/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.data;

public enum CameraId {
  CAMERA_ID_FRONT,
  CAMERA_ID_BACK
}
