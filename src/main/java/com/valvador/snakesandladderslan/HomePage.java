/*
 * Main menu. Each button either opens another screen or sets playerCount to 1 or 2 and opens the
 * board-size dialog with that count. onCreate creates a sign-in helper, stores it in the shared
 * AppState, and registers a callback whose two methods show or hide the sign-in button and disable
 * or enable Play Online. onResume enables Play Online only when the helper's c() returns true,
 * then logs a screen view. The online flag, cleared in onStart and set when Play Online is chosen,
 * decides whether onStop calls the helper's d().
 */
package com.valvador.snakesandladderslan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valvador.customdialogs.ChooseOnlinePlayingModeDialog;
import com.valvador.customdialogs.GameSizeDialog;

public class HomePage extends Activity {

    /**
     * 1 or 2, passed to the size dialog as PLAYER_MODE.
     */
    private int playerCount;
    /**
     * True only after Play Online is chosen since the last onStart; onStop reads it.
     */
    private boolean online;

    private Tracker tracker;

    private void openGameSizeDialog()
    {
        Intent gameSizeDialog = new Intent(this, GameSizeDialog.class);
        gameSizeDialog.putExtra("PLAYER_MODE", playerCount);
        startActivity(gameSizeDialog);
    }

    public void BtnLanGameClick(View view) {
        Intent intent = new Intent(getApplicationContext(), UserDetailPage.class);
        startActivity(intent);
    }

    public void BtnMoreGameClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=pub:Example Studio"));
        startActivity(intent);
    }

    public void BtnSinglePlayerGameClick(View view) {
        playerCount = 1;
        openGameSizeDialog();
    }

    public void BtnTwoPlayerGameClick(View view) {
        playerCount = 2;
        openGameSizeDialog();
    }

    public void btnExitOnClick(View view) {
        this.finish();
    }
    
    public void btnPlayOnlineClick(View view)
    {
        online = true;
    	Intent chooseOnlineMode = new Intent(getApplicationContext(), ChooseOnlinePlayingModeDialog.class);
        startActivity(chooseOnlineMode);
    }
    
    public void btnSignInClick(View view) {
        AppState.getInstance().getSignInHelper().signIn(this);
    }    
    
    @Override
    protected void onActivityResult(int requestCode, int responseCode,
            Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        AppState.getInstance().getSignInHelper().onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);

        // Obtain the shared Tracker instance.
        SnakesAndLadders application = (SnakesAndLadders) getApplication();
        tracker = application.getTracker();

        // Stored in the AppState singleton so the click handlers and lifecycle methods here reach
        // this same helper instance.
        AppState.getInstance().setSignInHelper(new com.google.b.a.a.a(this, 1));

        // The first method shows the sign-in button, disables Play Online and shows a failure
        // toast; the second hides the button and enables Play Online.
        com.google.b.a.a.a.a_2 callback = new com.google.b.a.a.a.a_2() {
            @Override
            public void a() {
                findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
                findViewById(R.id.btnPlayOnline).setEnabled(false);
                Toast.makeText(getApplicationContext(), "Sign in failed.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void b() {
                findViewById(R.id.sign_in_button).setVisibility(View.GONE);
                findViewById(R.id.btnPlayOnline).setEnabled(true);
            }
        };

        AppState.getInstance().getSignInHelper().a(callback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so the button follows the helper's c() result each time the
        // menu comes back.
        if (AppState.getInstance().getSignInHelper().c()) {
            Button btnPlayOnline = (Button) findViewById(R.id.btnPlayOnline);
            btnPlayOnline.setEnabled(true);
        }
        else {
            Button btnPlayOnline = (Button) findViewById(R.id.btnPlayOnline);
            btnPlayOnline.setEnabled(false);
        }

        // Set screen name.
        tracker.setScreenName("HomePage");

        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared on each start so that only leaving through Play Online skips the branch in
        // onStop.
        online = false;
        com.valvador.startup.StartupTasks.initialize(this);
        com.valvador.startup.StartupTasks.run(this);

        AppState.getInstance().getSignInHelper().a(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the user leaves for the online mode dialog, online is true and d() is not called.
        if (!online && AppState.getInstance().getSignInHelper().c()) {
            AppState.getInstance().getSignInHelper().d();
        }
    }
}
