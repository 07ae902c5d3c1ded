/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.data;

public enum MirrorType {
  MIRROR_TYPE_NONE,
  MIRROR_TYPE_RENDER
}
