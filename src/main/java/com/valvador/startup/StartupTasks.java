package com.valvador.startup;

import android.app.Activity;
import android.view.View;

import com.valvador.servicedata.Config;

/**
 * Keeps a page in the full screen mode of Config.getScreenMode().
 */
public class StartupTasks {
    /**
     * The system clears the flags when the user brings the bars back, so they are put back then.
     */
    public static void initialize(Activity page) {
        final View decorView = page.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(Config.getScreenMode());
                }
            }
        });
    }

    public static void run(Activity page) {
        page.getWindow().getDecorView().setSystemUiVisibility(Config.getScreenMode());
    }
}
