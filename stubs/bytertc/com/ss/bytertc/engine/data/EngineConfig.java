/* Stand-in for the VolcEngine RTC SDK (com.ss.bytertc.engine), which no registry here serves. */
package com.ss.bytertc.engine.data;

import android.content.Context;
import org.json.JSONObject;

public class EngineConfig {
  public Context context;
  public String appID;
  public JSONObject parameters;
}
