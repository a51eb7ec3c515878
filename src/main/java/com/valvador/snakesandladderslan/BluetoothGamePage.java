/*
 * Lets a player host or join a two-player game over Bluetooth. onCreate switches the shared game
 * server to Bluetooth, gives it a handler through listen, registers a receiver for discovery
 * events and starts discovery, asking to enable Bluetooth first if it is off. The receiver fills
 * the device list that the adapter shows. Tapping a device joins as role 2. Hosting asks for
 * discoverability and then starts a server as role 1 behind a wait dialog. On a "Connected" status
 * this side sends its name as a JSON HandshakeMessage, and the peer's message, parsed the same
 * way, launches GamePage with the player order set by role.
 */
package com.valvador.snakesandladderslan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.ralvavel.GameServer.ConnectionType;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class BluetoothGamePage extends Activity
{
	/**
	 * Null on a device without Bluetooth, so the scan handler and onPause check it; the
	 * request-code 1 result is only reached after a non-null adapter asked to be enabled.
	 */
	BluetoothAdapter bluetoothAdapter;
	/**
	 * Devices from the current discovery; the receiver appends to and clears this list, and
	 * deviceAdapter renders the same list object.
	 */
	ArrayList<BluetoothDevice> deviceList;
	
	DeviceListAdapter deviceAdapter;
	Button scanButton;
	Button hostButton;
	ProgressBar progressBar;
	/**
	 * Shown only while hosting; canceling it runs its cancel listener, which stops the servers, so
	 * onPause and the scan-mode branch cancel it rather than only dismiss it.
	 */
	ProgressDialog waitDialog;
	
	String playerName;
	/**
	 * 1 when this device hosts and 2 when it joins; it is sent as playerNumber in the handshake
	 * and picks the player order in startGame.
	 */
	int role;
	
	private Tracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bt_game);
		
        // Obtain the shared Tracker instance.
        SnakesAndLadders application = (SnakesAndLadders) getApplication();
        tracker = application.getTracker();    
        
        // Every later listen, connect and start call goes through this same shared server, so it
        // must be in Bluetooth mode first.
        AppState.getInstance().getGameServer().setConnectionType(ConnectionType.BLUETOOTH);		
        
        scanButton = (Button) findViewById(R.id.btnScanGame);
        hostButton = (Button) findViewById(R.id.btnHostGame);        
        progressBar = (ProgressBar) findViewById(R.id.pbHeaderProgress);
        progressBar.setVisibility(View.INVISIBLE);
        
        playerName = getIntent().getStringExtra("PlayerName");
        TextView lblName = (TextView) findViewById(R.id.lblPlayerName);
        lblName.setText(playerName);
        
        // The handler has to exist before listen is called just below; the field itself is
        // declared after onCreate.
        messageHandler = new Handler() {			
			@Override
			public void handleMessage(Message msg) {
				
				// A message may carry a status, a client message or both, and each key is checked
				// on its own.
				String socketStatus = msg.getData().getString("ConnectionStatus");				
				// Each side sends its own name once connected; the peer's name, arriving as a
				// client message, is what starts the game.
				if(socketStatus != null && socketStatus.equals("Connected")) {
					sendHandshake();
				}
				else if(socketStatus != null && socketStatus.equals("Error")) {
					Toast.makeText(getApplicationContext(), "Error in connection. Please try again." , Toast.LENGTH_LONG).show();
				}
				
				// Client Message
				String clientMsg = msg.getData().getString("ClientMessage");
				if(clientMsg != null && clientMsg.length() != 0)
				{
					handleClientMessage(clientMsg);
				}
			}
		};
		AppState.getInstance().getGameServer().listen(messageHandler);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);        
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
                
        // Registered before discovery starts so that DISCOVERY_STARTED is caught; it is
        // unregistered in onDestroy.
        registerReceiver(bluetoothReceiver, filter);
        
        deviceList = new ArrayList<BluetoothDevice>();
        deviceAdapter = new DeviceListAdapter(this, R.layout.serverlist_row_layout, deviceList);
		
		ListView lv = (ListView) findViewById(R.id.listview);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) 
			{
				BluetoothDevice selectedFromList =(BluetoothDevice) (parent.getItemAtPosition(position));
				// Set before connecting so that the handshake sent on "Connected" carries player
				// number 2.
				role = 2;
			    connectToDevice(selectedFromList);
			}
		});
				
		lv.setAdapter(deviceAdapter);		
		
		enableBluetoothAndScan();
	}

    private Handler messageHandler;
	private void startGame(HandshakeMessage data)
	{
		// Stop broadcasting.
		AppState.getInstance().getGameServer().stopServers();		
		
		Intent i = new Intent(getApplicationContext(), GamePage.class);
		i.putExtra("GameMode", "LanGame");
		i.putExtra("BoardSize", "small");					
		
		// Example: the host "Ann" (role 1) gets "Bob" and sends PlayerOneName Ann, PlayerTwoName
		// Bob and I_Am Server; the joiner "Bob" gets "Ann" and sends the same two names in the
		// same order, with I_Am Client.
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
		// Any non-empty message is taken as the peer's handshake, and its data field is the peer's
		// name.
		HandshakeMessage obj = new Gson().fromJson(msg, HandshakeMessage.class);
		if(obj != null)
		{
			startGame(obj);
		}
		else
		{
			Log.d("BluetoothGamePage","Setting a null socket.");
		}
	}
	
	private void sendHandshake()
	{
		HandshakeMessage message = new HandshakeMessage();
		// The command is always "Name"; the receiver reads only data, and role decides the order.
		message.command = "Name";
		message.data = playerName;
		message.playerNumber = role;
		
		String jsonMessage = new Gson().toJson(message);		
		AppState.getInstance().getGameServer().send(jsonMessage);
	}
	
	public void OnHostServerBtnClick(View v)
	{		
		// Request code 2 is handled by the discoverable branch of onActivityResult.
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);	            
	    startActivityForResult(discoverableIntent, 2);
	}
	
	// onClick handler for "Scan" button
	public void OnMaunualBtScanBtnClick(View v)
	{
		if(bluetoothAdapter != null)
		{
			// Verify if bluetooth is enabled at least
			Boolean bluetoothEnabled = bluetoothAdapter.isEnabled();
			if(bluetoothEnabled)
			{
				// Verify if not already discovering
				Boolean discovering = bluetoothAdapter.isDiscovering();
				if(!discovering)
				{
					// Discovery only starts here; found devices arrive later as ACTION_FOUND
					// broadcasts to bluetoothReceiver.
					bluetoothAdapter.startDiscovery();
				}
			}
		}
	}
	
	// Enable bluetooth and start scanning
	void enableBluetoothAndScan()
	{
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter != null)
		{
			// Verify if bluetooth is enabled at least
			Boolean bluetoothEnabled = bluetoothAdapter.isEnabled();
			if(!bluetoothEnabled)
			{
				Intent btEnable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Request code 1 is handled in onActivityResult, which starts discovery only if
				// the user enabled Bluetooth.
				startActivityForResult(btEnable, 1);
			}
			else
			{
				bluetoothAdapter.startDiscovery();
			}			
		}
	}
	
	// create connection between mobiles
	void connectToDevice(BluetoothDevice device)
	{				
        AppState.getInstance().getGameServer().connectBluetooth(device, bluetoothAdapter);
	}
	
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(BluetoothDevice.ACTION_FOUND.equals(action))
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				// The adapter wraps this same list, so notifying it is enough to show the new row.
				deviceList.add(device);
				deviceAdapter.notifyDataSetChanged();
			}
			else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
			{
				scanButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
				
				// Each scan starts from an empty list, so only devices found by this scan are
				// shown.
				deviceList.clear();
				deviceAdapter.notifyDataSetChanged();
				
			}
			else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				scanButton.setEnabled(true);
				progressBar.setVisibility(View.INVISIBLE);
			}
			else if(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) 
			{
				int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
				// While the device is discoverable, scanning stays disabled. Any other mode, for
				// example when the discoverable period ends, cancels the wait dialog, whose
				// listener stops the servers and re-enables both buttons.
				if (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					scanButton.setEnabled(false);
				}
				else {
					if(waitDialog != null) {
						// cancel runs the cancel listener and dismiss then closes the dialog.
						waitDialog.cancel();
			            waitDialog.dismiss();
					}
				}
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		switch (requestCode) 
		{
			case 2:		
					// For the discoverable request any result but RESULT_CANCELED (0) is the
					// granted duration, so it means the user agreed.
					if(resultCode != RESULT_CANCELED)
					{
						role = 1;
						hostButton.setEnabled(false);
						bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						// The server is started under the fixed name "MyDeviceName" on a freshly
						// fetched default adapter.
						AppState.getInstance().getGameServer().startBluetoothServer("MyDeviceName", bluetoothAdapter);		
						
						waitDialog = new ProgressDialog(this);
						waitDialog.setMessage("Waiting for connection... \n");
						waitDialog.setCanceledOnTouchOutside(false);
						waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) 
							{
								Log.i("BluetoothGamePage", "stoping broadcast.");
								// Stops hosting and lets the user scan or host again.
								AppState.getInstance().getGameServer().stopServers();
								hostButton.setEnabled(true);
								scanButton.setEnabled(true);
							}
						});
						waitDialog.show();					
					}
					
				break;
			case 1:
					// Any other result leaves the list empty until Scan is pressed, and that only
					// scans once Bluetooth is enabled.
					if(resultCode == RESULT_OK) {
						bluetoothAdapter.startDiscovery();
					}
				break;
		}
	}
	
    /**
     * Renders device names; it shares deviceList with the activity, so changes made there show
     * after notifyDataSetChanged.
     */
    private class DeviceListAdapter extends ArrayAdapter {

        private final Context context;
        private final int layoutResId;
        
        ArrayList<BluetoothDevice> devices;

        public DeviceListAdapter(Context context, int layoutResId, List<BluetoothDevice> deviceList) {
            super(context, layoutResId, deviceList);
            this.context = context;
            devices = (ArrayList)deviceList;
            this.layoutResId = layoutResId;
        }
        
        public BluetoothDevice getDeviceAt(int position)
        {
        	return devices.get(position);
        }
        
        @Override
        public Object getItem(int position)
        {
        	// Returns the device itself, so parent.getItemAtPosition in the click listener can be
        	// cast to BluetoothDevice.
        	return getDeviceAt(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {           
            String name = "";
            
    			// Names are URL-decoded as ISO-8859-1, so "My+Phone" shows as "My Phone" and "%41"
    			// shows as "A".
    			try {
    				// A device with no name, or one that fails to decode, leaves name empty and
    				// its row shows an empty name.
    				name = URLDecoder.decode(devices.get(position).getName(), "ISO-8859-1");
    			} catch (Exception e1) {
    				e1.printStackTrace();
    			}

                 // A row is built for every device.
                 LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 convertView = inflater.inflate(layoutResId, parent, false);                 
                           
                 TextView lblName = (TextView) convertView.findViewById(R.id.lblServerName);
                 lblName.setText(name); 
                 
                 return convertView;
        }
    }
    
    @Override
    protected void onDestroy()
    {
    	// Pairs with the registerReceiver call in onCreate.
    	unregisterReceiver(bluetoothReceiver);
    	super.onDestroy();
    }

    @Override
    protected void onPause() 
    {
        if(bluetoothAdapter != null) {
            // Otherwise discovery keeps running on the adapter after this screen is left.
            bluetoothAdapter.cancelDiscovery();
        }
        if(waitDialog != null) {
	        // Canceling also stops hosting through the dialog's cancel listener.
	        waitDialog.cancel();
	        waitDialog.dismiss();
        }
        
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Set screen name.
        tracker.setScreenName("BluetoothGamePage");

        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    	
        super.onResume();
    }         
}
