/*
 * Shows the end-of-game result: the YOU_WON extra picks either the win icon and text or the lose
 * icon and text. A missing extra counts as a loss.
 */
package com.valvador.customdialogs;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvador.snakesandladderslan.R;

public class RematchDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rematch_dialog);
        boolean isWinner=getIntent().getBooleanExtra("YOU_WON", false);
        ImageView img=(ImageView)findViewById(R.id.imgWinLoseIcon);
        TextView txt=(TextView)findViewById(R.id.txtWinLose);
        // The inner if/else tests only the API level.
        if(isWinner)
        {
            // The getDrawable overload that takes a theme exists only from Lollipop (API 21), so
            // older devices use the one-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                img.setImageDrawable(getResources().getDrawable(R.drawable.win_icon,getTheme()));
                txt.setText(getResources().getString(R.string.you_won));
            }
            else
            {
                img.setImageDrawable(getResources().getDrawable(R.drawable.win_icon));
                txt.setText(getResources().getString(R.string.you_won));
            }
        }
        else
        {
            // The lose icon is loaded with the one-argument getDrawable whatever the API level.
            img.setImageDrawable(getResources().getDrawable(R.drawable.lose_icon));
            txt.setText(getResources().getString(R.string.you_lose));
        }
    }
}
