/*
 * Application object that builds one analytics Tracker on first request and hands the same one to
 * every later caller; synchronized stops two concurrent first calls from building two trackers.
 */
package com.valvador.snakesandladderslan;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class SnakesAndLadders extends Application {

  private Tracker tracker;

  public synchronized Tracker getTracker() {
    if (tracker == null) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // Debuggable builds do not dispatch hits.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            analytics.setDryRun(true);
        }
        // The tracker's settings come from the global_tracker XML resource.
        tracker = analytics.newTracker(R.xml.global_tracker);
    }
    return tracker;
  }
}
