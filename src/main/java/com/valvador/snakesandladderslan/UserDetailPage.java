/*
 * Screen that asks for a player name, filled in with the device model at start, and opens a
 * Bluetooth or LAN game page with that name passed as the PlayerName extra. The LAN path first
 * needs a connected Wi-Fi network or an active hotspot, or else it shows a dialog and goes no
 * further. Each visit to the screen is sent as a screen view through the app's analytics tracker.
 */
package com.valvador.snakesandladderslan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Method;

public class UserDetailPage extends Activity {

    private Tracker tracker;
    
    /**
     * Returns the text as typed, or an empty string after showing a toast when the field is empty;
     * callers treat an empty result as a reason not to navigate. Text made only of spaces still
     * counts as a name.
     */
    String getPlayerName()
    {
    	String playerName = ""; 
		EditText playerNameText = (EditText)findViewById(R.id.playerNameText);
	    //Check if content is there or not
		if(playerNameText.getText().toString().length() != 0)
		{
			playerName = playerNameText.getText().toString();
		}
		else
		{
			Toast.makeText(getApplicationContext(), "Please enter a player name", Toast.LENGTH_LONG).show();
		}
		
		return playerName;
    }
    
    boolean isHotspotEnabled()
    {
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		boolean isHotspotEnabled = false;

		// isWifiApEnabled is hidden, so it is called through reflection
		try {
			// If the method is missing or the call throws, the catch leaves the result false, so
			// the LAN check then depends on the Wi-Fi state alone.
			final Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
			method.setAccessible(true);
            isHotspotEnabled = (Boolean)method.invoke(wifiManager);
		} catch (Throwable ignored) {
		}
    	return isHotspotEnabled;
    }
    
    public void btnBluetoothGameClick(View view)
    {
		// An empty name means getPlayerName has already warned the user, so no page is started.
		String playerName = getPlayerName();
		//Check if content is there or not
		if(playerName.length() != 0)
		{				
			Intent objIntent = new Intent(getApplicationContext(), BluetoothGamePage.class);
			objIntent.putExtra("PlayerName", playerName);
			startActivity(objIntent);
		}
    }
    
    public void btnLanGameClick(View view)
    {
    	//Check if wifi is on 
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo infoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
    	// Either condition is enough: a connected Wi-Fi network or an active hotspot lets the name
    	// check run.
    	if(!infoWifi.isConnected() && !isHotspotEnabled())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("You need to connect to a WiFi network to use LAN game mode. You can also create a WiFi hotspot to connect to other devices.")
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int id) {
			        	   //do nothing; 
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
    	else
    	{
			String playerName = getPlayerName();
			
			//Check if content is there or not
			if(playerName.length() != 0)
			{
				Intent objIntent = new Intent(getApplicationContext(), LanGamePage.class);
				objIntent.putExtra("PlayerName", playerName);
				startActivity(objIntent);
			}
    	}
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_name);

		// start google analytics
        tracker = ((SnakesAndLadders) getApplication()).getTracker();		 

        // default to device name
        EditText playerNameText = (EditText)findViewById(R.id.playerNameText);
        playerNameText.setText(Build.MODEL);
	}
	
	@Override
	protected void onResume() {
		// The tracker is set in onCreate, which runs before onResume in the activity lifecycle, so
		// it is ready here.
		tracker.setScreenName("PlayerNameMultiplayerScreen");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		super.onResume();
	}
}
