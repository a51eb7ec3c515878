/*
 * Finds, hosts and joins two-player games on the local network. A handler receives bundles from
 * the shared game server: servers to add or remove, a connected client, a connection status and
 * peer messages. Scanning runs between onResume and onPause and fills the server list that the
 * adapter shows. Hosting starts a Wi-Fi server behind a wait dialog. Joining, from the list or by
 * a typed address, sets role 2. Once connected, a side sends a fixed opening string; a side that
 * receives it answers with a JSON handshake, and a received handshake launches GamePage. isHosting
 * decides whether pausing or canceling the dialog disconnects.
 */
package com.valvador.snakesandladderslan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.ralvavel.GameServer.ConnectionType;
import com.ralvavel.ServerInfo;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class LanGamePage extends Activity 
{
	/**
	 * Created in the constructor so the adapter built in onCreate wraps this exact list.
	 */
	ArrayList<ServerInfo> servers;
	ServerListAdapter serverAdapter;	
	String playerName;
	ProgressDialog waitDialog;
	
	/**
	 * 0 until a connection is made, 1 after a client connects to this host, and 2 when joining;
	 * any value other than 1 counts as client in startGame.
	 */
	int role = 0;
	/**
	 * While true, canceling the wait dialog and onPause disconnect; startGame clears it so the
	 * game's connection survives.
	 */
	boolean isHosting;
	
	private Tracker tracker;
	
    public LanGamePage() 
    {    
    	servers = new ArrayList<ServerInfo>();    	
    }
    
    private void sendOpeningMessage()
    {
        // The handler compares incoming text with this exact string and replies with a handshake,
        // so both places must use the same text.
        AppState.getInstance().getGameServer().send("3478kjaldkf3123hj22h3j1k2jh3155j7h334u2o1v");
    }

    private Handler messageHandler;    
    private void connectAsClient(ServerInfo serverInfo)
    {    	
    	role = 2;
    	AppState.getInstance().getGameServer().connectWifi(serverInfo.getAddress(), messageHandler);
    }
    
    /**
     * Runs when this host reports a connected client; role 1 makes this side player one.
     */
    private void connectAsServer(ServerInfo serverInfo)
    {
    	role = 1;
    	AppState.getInstance().getGameServer().connectWifi(serverInfo.getAddress(), messageHandler);
    }
 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lan_game);
		
        // Obtain the shared Tracker instance.
        SnakesAndLadders application = (SnakesAndLadders) getApplication();
        tracker = application.getTracker();
		
		isHosting = true;
        playerName = getIntent().getStringExtra("PlayerName");
        TextView lblName = (TextView) findViewById(R.id.lblPlayerName);
        lblName.setText(playerName);
        
        // The shared server is set to Wi-Fi and its Wi-Fi work stopped before this page installs
        // its handler.
        AppState.getInstance().getGameServer().setConnectionType(ConnectionType.WIFI);
        
        AppState.getInstance().getGameServer().stopWifi();
        // Listen to messages from background thread 
        messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				// ServerInfo to add
				ServerInfo serverToAdd = msg.getData().getParcelable("AddServer");				
				if(serverToAdd != null) {
					addServer(serverToAdd);
				}
				
				// ServerInfo to remove
				ServerInfo serverToRemove = msg.getData().getParcelable("RemoveServer");
				if(serverToRemove != null) {
					removeServer(serverToRemove);
				}
				
				// If we get a connection as server, we get a new socket.
				ServerInfo connectedClient = msg.getData().getParcelable("ConnectedClientSocket");
				if(connectedClient != null)
				{
					connectAsServer(connectedClient);
				}
				
				String socketStatus = msg.getData().getString("ConnectionStatus");				
				if(socketStatus != null && socketStatus.length() != 0) {
					if(socketStatus.equals("Connected"))
						sendOpeningMessage();
				}
				
				// Client Message
				String clientMsg = msg.getData().getString("ClientMessage");
				if(clientMsg != null && clientMsg.length() != 0)
				{
					// If first message sent by client
					if(clientMsg.equals("3478kjaldkf3123hj22h3j1k2jh3155j7h334u2o1v")) {
						sendHandshake();
					}
					else {
						handleClientMessage(clientMsg);
					}
				}
			}
		};
		
		ListView lv = (ListView) findViewById(R.id.listview);		
		serverAdapter = new ServerListAdapter(this, R.layout.serverlist_row_layout, servers);		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) 
			{
				ServerInfo selectedFromList =(ServerInfo) (parent.getItemAtPosition(position));				
				connectAsClient(selectedFromList);
			}
		}); 
		lv.setAdapter(serverAdapter);		
	}

	private void startGame(HandshakeMessage data)
	{		
		// Stop broadcasting.		
		AppState.getInstance().getGameServer().stopServers();
		// Cleared before GamePage starts so that the onPause that follows, and the dialog's cancel
		// listener, do not disconnect.
		isHosting = false;
		
		Intent i = new Intent(getApplicationContext(), GamePage.class);
		i.putExtra("GameMode", "LanGame");
		i.putExtra("BoardSize", "small");					
		
		// Example: host "Ann" with peer "Bob" gives PlayerOneName Ann and PlayerTwoName Bob;
		// joiner "Bob" gives the same order, with I_Am Client.
		if(role == 1) {
			i.putExtra("PlayerOneName", playerName);		
			i.putExtra("PlayerTwoName", data.data);
		}
		else {
			i.putExtra("PlayerOneName", data.data);		
			i.putExtra("PlayerTwoName", playerName);			
		}
		
		i.putExtra("I_Am", (role == 1) ? "Server" : "Client");
		startActivity(i);
	}
	
	private void handleClientMessage(String msg)
	{
		
		// The handshake's data field is taken as the peer's name.
		HandshakeMessage obj = new Gson().fromJson(msg, HandshakeMessage.class);
		if(obj != null)
		{
			startGame(obj);
		}
		else
		{
			Log.d("LanGamePage","Setting a null socket.");
		}
	}
	
	private void sendHandshake()
	{
		HandshakeMessage message = new HandshakeMessage();
		message.command = "Name";
		message.data = playerName;
		// Sent so the peer learns this side's role; startGame here uses its own role, not the
		// peer's.
		message.playerNumber = role;
		
		String jsonMessage = new Gson().toJson(message);		
		AppState.getInstance().getGameServer().send(jsonMessage);
	}
	
	private void addServer(ServerInfo server)
	{
		// Check if already a server with same name in collection
		// if yes return
		for(ServerInfo item : servers)
		{
			if(item.getName().equals(server.getName())) {
				return;
			}
		}
		
		// else add server to list
		servers.add(server);
		serverAdapter.notifyDataSetChanged();
	}
	
	private void removeServer(ServerInfo server)
	{
		// Removes the first entry with the same name; the break is needed because removing inside
		// a for-each and then continuing throws ConcurrentModificationException.
		for(ServerInfo item : servers)
		{
			if(item.getName().equals(server.getName()))
			{
				servers.remove(item);
				serverAdapter.notifyDataSetChanged();
				break;
			}
		}		
	}
	
	public void OnHostServerBtnClick(View v)
	{
	    String userName = "";
		try {
			// Encoded so that "Ann Lee" is announced as "Ann+Lee"; ServerListAdapter decodes it
			// back. If encoding fails, the name sent is empty.
			userName = URLEncoder.encode(playerName, "ISO-8859-1");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}		
		
		// Host the game.
		isHosting = true;
        AppState.getInstance().getGameServer().startWifiServer(userName, messageHandler);		
        
		// Shown in the dialog so the other player can use Connect Manually.
		final String ipAddress = AppState.getInstance().getGameServer().getLocalIp();
		
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage("Waiting for connection... \nYour IP-Address is: " + ipAddress);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				Log.i("LanGamePage", "stoping broadcast.");
				// If we were hosting the game stop.
				if(isHosting) {
					AppState.getInstance().getGameServer().stopServers();
					AppState.getInstance().getGameServer().disconnect();
				}
			}
		});
		waitDialog.show();
	}
	    
	// onClick handler for "Connect Manually" button
	public void OnMaunualConnectBtnClick(View v)
	{
		final EditText input = new EditText(this);
		// A phone keypad makes it easy to type digits and dots.
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Connect Manually")
			 .setMessage("Enter Ip-Address of server.")
			 .setView(input)
			 .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton) { 
					 String address = input.getText().toString();				 					 
					 if(address != null)
					 {
					    // Resolution runs on a background thread because getByName may do a DNS
					    // lookup, and network calls on Android's main thread throw.
					    class ResolveAddressTask extends AsyncTask<String, Object, InetAddress> {
					    	
					    	@Override
					    	protected InetAddress doInBackground(String... params) {
					    		return resolveAddress(params);
					    	}
					    	
					    	@Override
					    	protected void onPostExecute(InetAddress inetAddress) {
					    		// onPostExecute runs on the UI thread, so it can connect and show
					    		// dialogs.
					    		onAddressResolved(inetAddress);
					    	}
					    	
					    	protected InetAddress resolveAddress(String... params) {
					    		String address = params[0];
								InetAddress host = null;
								if (address != null) {
									try {
										host = InetAddress.getByName(address);
									} catch (UnknownHostException e) {
										e.printStackTrace();
									}
								}
								return host;
							}
					    	
					    	protected void onAddressResolved(InetAddress host)
					    	{
					    		if(host != null)
					    		{
							    	// Joining by address uses the same client role as picking a
							    	// server from the list.
							    	role = 2;
							    	AppState.getInstance().getGameServer().connectWifi(host, messageHandler);
					    		}
					    		else
					    		{
					    			AlertDialog.Builder alert = new AlertDialog.Builder(LanGamePage.this);
									alert.setMessage("Invalid ip address.")
							    		.setCancelable(false)
							    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							                   public void onClick(DialogInterface dialog, int id) {
							                   }
							    		});
									 AlertDialog resultError = alert.create();
							    	 resultError.show();
					    		}
					    	}
					    }
					    new ResolveAddressTask().execute(address);
					 }
				 }
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			}).show();								
	}
    
    /**
     * Renders server names; it shares the activity's servers list, so add and remove show after
     * notifyDataSetChanged.
     */
    private class ServerListAdapter extends ArrayAdapter {

        private final Context context;
        private final int layoutResId;
        
        ArrayList<ServerInfo> servers;

        public ServerListAdapter(Context context, int layoutResId, List<ServerInfo> serverInfoList) {
            super(context, layoutResId, serverInfoList);
            this.context = context;
            servers = (ArrayList)serverInfoList;
            this.layoutResId = layoutResId;
        }
        
        public ServerInfo getServerAt(int position)
        {
        	return servers.get(position);
        }
        
        @Override
        public Object getItem(int position)
        {
        	// Returns the ServerInfo itself, so the click listener can cast the item from
        	// getItemAtPosition.
        	return getServerAt(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {           
                 LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 View rowView = inflater.inflate(layoutResId, parent, false);
                              
                 TextView lblServerName = (TextView) rowView.findViewById(R.id.lblServerName);
                 
                 String servername;
    			try {
    				// Reverses the host's URL encoding, so "Ann+Lee" shows as "Ann Lee"; if
    				// decoding fails, the row is blank.
    				servername = URLDecoder.decode(servers.get(position).getName(), "ISO-8859-1");
    			} catch (UnsupportedEncodingException e1) {
    				e1.printStackTrace();
    				servername = "";
    			}

                 lblServerName.setText(servername);                 
                 
                 return rowView;
        }
    }
    
    @Override
    protected void onPause()
    {
    	// Pairs with the startScanning call in onResume, so the list only updates while the page
    	// is visible.
    	AppState.getInstance().getGameServer().stopScanning();
		if(waitDialog != null) {
	        waitDialog.cancel();
	        waitDialog.dismiss();
		}
        // isHosting is true from onCreate, so pausing before a game starts disconnects even if
        // this side never hosted.
        if(isHosting) {
            AppState.getInstance().getGameServer().disconnect();
        }
        
        super.onPause();
    }

    @Override
    protected void onResume() {
    	// Scanning restarts on each resume, with this page's handler receiving the add and remove
    	// messages.
    	AppState.getInstance().getGameServer().startScanning(messageHandler);

        // Set screen name.
        tracker.setScreenName("LANGamePage");

        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    	
        super.onResume();
    }
       
}
