// Stand-in for Google Analytics' Tracker: hits are kept in memory, tagged with the current screen.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private String screenName;
    final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Unlike the real Tracker, which dispatches hits to Google Analytics, this stub only stores
     * them in its hits list.
     */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> stored = new HashMap<>(hit);
        stored.put("screen", screenName);
        stored.put("dryRun", Boolean.toString(analytics.dryRun));
        hits.add(stored);
    }
}
