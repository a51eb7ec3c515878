package com.ralvavel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * RFCOMM link that can either accept or connect. Status and received data are sent to the handler
 * as a Bundle with one key: "ConnectionStatus" or "ClientMessage".
 */
public class BluetoothConnection
{
	private final String logTag = "BTChatConnection";
	private android.os.Handler handler;
	
	/**
	 * The server and the client must use this same UUID, or they will not find each other.
	 */
	private UUID appUuid = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a77");
	
    AcceptThread acceptThread;
    ConnectThread connectThread;
    ConnectedThread connectedThread;
    
    public BluetoothConnection()
    {
    	
    }
    
	/**
	 * Client side of the link. If creating the socket throws, socket stays null and run() reports
	 * the error.
	 */
	class ConnectThread extends Thread 
	{
	    final BluetoothSocket socket;
	    final BluetoothDevice device;
	    BluetoothAdapter adapter;
	 
	    public ConnectThread(BluetoothDevice device, BluetoothAdapter adapter) 
	    {
	        // Use a temporary object that is later assigned to socket,
	        // because socket is final
	    	this.adapter = adapter;
	        BluetoothSocket tmp = null;
	        this.device = device;
	 
	        // Get a BluetoothSocket to connect with the given BluetoothDevice
	        try 
	        {
	            // appUuid is the app's UUID, also used by the server code
	            tmp = device.createRfcommSocketToServiceRecord(appUuid);
	        } catch (IOException e) { }
	        socket = tmp;
	    }
	 
	    public void run() 
	    {
	        // Cancel discovery because it will slow down the connection
	        adapter.cancelDiscovery();
	        if (socket == null)
	        {
	        	sendStatus("ConnectionStatus", "Error");
	        	return;
	        }
	 
	        try 
	        {
	            // Connect the device through the socket. This will block
	            // until it succeeds or throws an exception
	            socket.connect();
	        } 
	        catch (IOException connectException) 
	        {
	        	sendStatus("ConnectionStatus", "Error");
	            
	            // Unable to connect; close the socket and get out
	            try 
	            {
	                socket.close();
	            }
	            catch (IOException closeException) { }
	            return;
	        }
	 
	        // On success, ownership of the socket passes to ConnectedThread.
	        manageConnectedSocket(socket);
	    }
	}
    
    public void stopAccepting()
    {
    	if(acceptThread != null)
    	    acceptThread.cancel();
    }
    
    class AcceptThread extends Thread 
    {
        private final BluetoothServerSocket serverSocket;
     
        public AcceptThread(String name, BluetoothAdapter adapter) 
        {
            // Use a temporary object that is later assigned to serverSocket,
            // because serverSocket is final
            BluetoothServerSocket tmp = null;
            try 
            {
                // appUuid is the app's UUID, also used by the client code
                tmp = adapter.listenUsingRfcommWithServiceRecord(name, appUuid);
            } catch (IOException e) { }
            serverSocket = tmp;
        }
     
        /**
         * Blocks on accept. After the first connection the listening socket is closed, so only one
         * peer is ever served. cancel() makes accept throw, and that ends the loop. If listening
         * could not start, the error is reported instead.
         */
        public void run() 
        {
            BluetoothSocket socket = null;
            if (serverSocket == null)
            {
            	sendStatus("ConnectionStatus", "Error");
            	return;
            }
            // Keep listening until exception occurs or a socket is returned
            while (true) 
            {
                try 
                {
                    socket = serverSocket.accept();
                } 
                catch (IOException e) 
                {
                    break;
                }
                // If a connection was accepted
                if (socket != null) 
                {
                    // Do work to manage the connection (in a separate thread)
                    manageConnectedSocket(socket);
                    try 
                    {
						serverSocket.close();
					} 
                    catch (IOException e) {
						e.printStackTrace();
					}
                    break;
                }
            }
        }
     
        /** Will cancel the listening socket, and cause the thread to finish */
        public void cancel() 
        {
            try 
            {
                if (serverSocket != null)
                    serverSocket.close();
            } catch (IOException e) { }
        }
    }
    
    
    public void connect(BluetoothDevice device, BluetoothAdapter adapter)
    {
    	connectThread = new ConnectThread(device, adapter);
    	// The Thread object is wrapped in a new Thread and only its run() is used; the wrapped
    	// object is never started itself.
    	new Thread(connectThread).start();
    }
    
    /**
     * Replaces any earlier connected thread reference. A write after this point goes to the newest
     * socket.
     */
    synchronized void manageConnectedSocket(BluetoothSocket socket)
    {
    	Log.d(logTag, "setSocket being called.");
    	connectedThread = new ConnectedThread(socket);
    	new Thread(connectedThread).start();
    }
    
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inStream;
        private final OutputStream outStream;
     
        public ConnectedThread(BluetoothSocket socket) 
        {
        	this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
     
            // Get the input and output streams, using temp objects because
            // member streams are final
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
                // The status "Connected" is sent only when both streams were obtained.
                sendStatus("ConnectionStatus", "Connected");
            } catch (IOException e) { }
     
            inStream = tmpIn;
            outStream = tmpOut;
        }
     
        public void cancel() 
        {
        	try 
        	{
        		socket.close();
        		
        	}
        	catch (IOException e)
        	{
            }
       	 }
           
        
        public void run() 
        {
            // Each read takes at most 1024 bytes, so a longer message arrives split across several
            // "ClientMessage" events.
            byte[] buffer = new byte[1024];  // buffer store for the stream
            int bytes; // bytes returned from read()
     
            // Keep listening to the InputStream until the peer closes it or an exception occurs
            while (true) 
            {
                try 
                {
                    // Read from the InputStream
                    bytes = inStream.read(buffer);
                    if (bytes == -1)
                        break;
                    // Send the obtained bytes to the handler
                    String dataMessage = new String(buffer, 0, bytes);
                    sendStatus("ClientMessage", dataMessage);
                    
                } catch (IOException e) {
                    break;
                }
            }
            // The link is over, so its socket is closed.
            cancel();
        }
     
        /* Sends data to the remote device */
        public void writeBytes(byte[] data) 
        {
            try 
            {
            	outStream.write(data);
            } 
            catch (IOException e) 
            {
            	sendStatus("ConnectionStatus", "Error");
            }
        }
        
    }
    
    public void setHandler(android.os.Handler handler)
    {
    	this.handler = handler;
    }
    
    /**
     * Writes are dropped when no connection exists yet. Encoding uses the platform default
     * charset, and the reader decodes with the same default.
     */
    public void write(String sendData)
    {
    	if(connectedThread != null)
    	{
    	    connectedThread.writeBytes(sendData.getBytes());
    	}
    }
    
    public void startAccepting(String name, BluetoothAdapter adapter)
    {
    	acceptThread = new AcceptThread(name, adapter);
    	new Thread(acceptThread).start();
    }
    
    
    /**
     * Nothing is reported when no handler has been set.
     */
    void sendStatus(String key, String value)
    {
    	if(handler != null)
    	{
    	    Bundle data = new Bundle();
    	    data.putString(key, value);
    	    Message msg = new Message();
    	    msg.setData(data);
    	    handler.sendMessage(msg);
    	}
    }
    
    public void stop()
    {
    	if(connectedThread != null)
    	{
    		connectedThread.cancel();
    	}
    }
}
