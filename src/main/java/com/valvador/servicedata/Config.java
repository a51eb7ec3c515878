package com.valvador.servicedata;

import android.view.View;

/**
 * Holds the fixed system UI flag value used for full screen pages.
 */
public class Config {
    // System UI visibility flags for sticky immersive full screen.
    public static int getScreenMode() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }
}
