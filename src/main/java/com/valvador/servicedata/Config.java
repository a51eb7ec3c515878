package com.valvador.servicedata;

/**
 * Holds the fixed system UI flag value used for full screen pages.
 */
public class Config {
    // System UI visibility flags for sticky immersive full screen.
    public static int getScreenMode() {
        return 5894;
    }
}
