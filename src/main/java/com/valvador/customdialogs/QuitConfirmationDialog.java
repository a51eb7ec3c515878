package com.valvador.customdialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.valvador.snakesandladderslan.R;

/**
 * Asks whether to quit the game; only the yes button returns RESULT_OK.
 */
public class QuitConfirmationDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quit_confirmation_dialog);
    }

    public void btnQuitYes(View v) {
        setResult(RESULT_OK);
        finish();
    }

    public void btnQuitNo(View v) {
        finish();
    }
}
