/*
 * Offers three online modes, each of which opens GamePage with a GameMode extra of Online_Auto,
 * Online_Friend or Online_CheckInvite. All three pass "You" as player one and a "small" board, so
 * only the mode and the player-two label differ.
 */
package com.valvador.customdialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valvador.snakesandladderslan.GamePage;
import com.valvador.snakesandladderslan.R;

public class ChooseOnlinePlayingModeDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_online_playing_mode_dialog);

    }
    /**
     * Labels player two "Stranger" for the automatched opponent.
     */
    public void btnPlayWithStrangers(View v)
    {
        //User is automatched
        Intent openGamePage = new Intent(getApplicationContext(),GamePage.class);
        openGamePage.putExtra("GameMode","Online_Auto");
        openGamePage.putExtra("PlayerOneName","You");
        openGamePage.putExtra("PlayerTwoName","Stranger");
        // Board size is fixed to "small" for every online mode; this dialog offers no large-board
        // choice.
        openGamePage.putExtra("BoardSize","small");
        startActivity(openGamePage);
    }
    public void btnPlayWithFriends(View v)
    {
        //Manually send invites to players
        Intent openGamePage = new Intent(getApplicationContext(),GamePage.class);
        openGamePage.putExtra("GameMode","Online_Friend");
        openGamePage.putExtra("PlayerOneName","You");
        openGamePage.putExtra("PlayerTwoName","Friend");
        openGamePage.putExtra("BoardSize","small");
        startActivity(openGamePage);
    }
    /**
     * Uses the same "Friend" label as btnPlayWithFriends, so only the GameMode value tells
     * GamePage to look for invitations instead of sending them.
     */
    public void btnCheckInvitation(View v)
    {
        //Check for invitation from players
        Intent openGamePage = new Intent(getApplicationContext(),GamePage.class);
        openGamePage.putExtra("GameMode","Online_CheckInvite");
        openGamePage.putExtra("PlayerOneName","You");
        openGamePage.putExtra("PlayerTwoName","Friend");
        openGamePage.putExtra("BoardSize","small");
        startActivity(openGamePage);
    }

}
