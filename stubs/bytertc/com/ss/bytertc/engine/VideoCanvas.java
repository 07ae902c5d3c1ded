/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine;

import android.view.View;

public class VideoCanvas {
  public View renderView;
  public int renderMode;
  public int backgroundColor;
}
