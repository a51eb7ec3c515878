/*
 * Chooses the board size for an offline game. onCreate builds a GamePage intent whose player names
 * and mode come from PLAYER_MODE, and each button adds BoardSize to it and starts it.
 */
package com.valvador.customdialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valvador.snakesandladderslan.GamePage;
import com.valvador.snakesandladderslan.R;

public class GameSizeDialog extends Activity {
    private Intent gameIntent=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_size_dialog);
        // A value of 1 gives a game against the computer; any other value, including a missing
        // extra read as 0, gives a two-player game.
        int gameType=getIntent().getIntExtra("PLAYER_MODE",0);

        gameIntent=new Intent(getApplicationContext(),GamePage.class);

        if(gameType==1)
        {
            gameIntent.putExtra("PlayerOneName","You");
            gameIntent.putExtra("PlayerTwoName","Computer");
            gameIntent.putExtra("GameMode","SinglePlayer");
        }
        else
        {
            gameIntent.putExtra("PlayerOneName","Player One");
            gameIntent.putExtra("PlayerTwoName","Player Two");
            gameIntent.putExtra("GameMode","TwoPlayer");
        }
    }
    public void btnStartSmallBoard(View v)
    {
        // putExtra replaces an existing key, so pressing a second button reuses the same intent
        // with the new size.
        gameIntent.putExtra("BoardSize","small");
        startActivity(gameIntent);
    }
    public void btnStartLargeBoard(View v)
    {
        gameIntent.putExtra("BoardSize", "big");
        startActivity(gameIntent);
    }

}
