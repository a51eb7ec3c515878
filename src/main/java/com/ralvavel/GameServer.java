/*
 * Fronts a game's networking over either Wi-Fi or Bluetooth, forwarding each call to the matching
 * service object it creates. The chosen ConnectionType decides where send and listen go, so
 * setConnectionType should be called before them; while it is unset, both take the Bluetooth
 * branch. Hosting pairs advertising the server name with accepting Wi-Fi connections, and
 * advertising, scanning and the Wi-Fi service all share one fixed port.
 */
package com.ralvavel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.apache.http.conn.util.InetAddressUtils;

public class GameServer {
    
    ConnectionType connectionType;
    BroadcastScheduler advertiser = null;
    ServerController scanner = null;
    WifiService wifiService = new WifiService();
    BluetoothConnection bluetoothService;
    /**
     * Single port handed to the advertiser, the scanner and the Wi-Fi service alike, so both ends
     * must agree on it.
     */
    int port = 57485;
    
    public enum ConnectionType {
        WIFI,
        BLUETOOTH
    }
    
    public GameServer() {
        advertiser = new BroadcastScheduler();
        scanner = new ServerController();
        bluetoothService = new BluetoothConnection();
    }
    
    public void stopWifi() {
        wifiService.stop();
    }
    
    public void connectBluetooth(BluetoothDevice device, BluetoothAdapter adapter) {
        bluetoothService.connect(device, adapter);
    }
    
    public void startScanning(Handler handler) {
        scanner.start(port, handler);
    }
    
    public void setConnectionType(ConnectionType type) {
        connectionType = type;
    }
    
    /**
     * Any type other than WIFI, including null before setConnectionType is called, writes through
     * the Bluetooth connection.
     */
    public void send(String message) {
        if (connectionType == ConnectionType.WIFI) {
            wifiService.send(message);
        }
        else {
            bluetoothService.write(message);
        }
    }
    
    public void startBluetoothServer(String deviceName, BluetoothAdapter adapter) {
        bluetoothService.startAccepting(deviceName, adapter);
    }
    
    /**
     * Advertising starts before accepting, both on the same port; the handler goes to the Wi-Fi
     * service unchanged.
     */
    public void startWifiServer(String serverName, Handler notifyConnectedHandler) {
        advertiser.start(serverName, port);
        
        //  Start the service for accepting connections, so clients can connect to us.
        wifiService.start(port, notifyConnectedHandler);
    }
    
    public void connectWifi(InetAddress address, Handler notifyConnectedHandler) {
        if (wifiService != null) {
            Log.d("GameServer", "Connecting to server.");
            wifiService.connect(address, port, notifyConnectedHandler);
        }
        else {
            Log.d("GameServer", "No service to connect to!");
        }
    }
    
    public void stopScanning() {
        scanner.stop();
    }
    
    public void listen(Handler receiveHandler) {
        if (connectionType == ConnectionType.WIFI) {
            wifiService.listen(receiveHandler);
        }
        else {
            bluetoothService.setHandler(receiveHandler);
        }
    }
    
    /**
     * Stops advertising and Bluetooth accepting only; Wi-Fi accepting and scanning have their own
     * stop methods.
     */
    public void stopServers() {
        advertiser.stop();
        bluetoothService.stopAccepting();
    }
    
    public void disconnect() {
        wifiService.disconnect();
        bluetoothService.stop();
    }
    
    
    public String getLocalIp() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        if(InetAddressUtils.isIPv4Address(sAddr)) {
                            return sAddr;
                        }
                    }
                }
            }
        } catch (Exception ex) { }
        return "";
    }
}
